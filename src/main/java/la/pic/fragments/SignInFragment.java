/*
 * Sign-in form whose button is enabled only while both the username and password fields hold text.
 * Tapping it posts both values to the "users" endpoint. A Profile reply is stored and the main
 * activity is launched on top. On failure the inputs are unlocked and the user is told. The
 * "forgot password" text opens its own activity.
 */
package la.pic.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import la.pic.BaseActivity;
import la.pic.ForgotPasswordActivity;
import la.pic.MainActivity;
import la.pic.R;
import la.pic.animation.PiclaAnimation;
import la.pic.data.ApiConnector;
import la.pic.data.AppData;
import la.pic.entities.Profile;

import org.apache.http.MethodNotSupportedException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SignInFragment extends Fragment implements View.OnClickListener, TextWatcher
{
	public final static String TAG = SignInFragment.class.getSimpleName();
	
	ImageButton signInButton;
	EditText usernameEdit;
	EditText passwordEdit;
	ImageView signInBackground;
	TextView forgotPasswordText;

	
	public static SignInFragment getInstance()
	{
		return new SignInFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (container == null) 
		{
			return null;
		}
		
		View view = inflater.inflate(R.layout.fragment_sign_in, container, false);
		
		signInButton = (ImageButton)view.findViewById(R.id.sign_in_button);
		usernameEdit = (EditText)view.findViewById(R.id.username_edit);
		passwordEdit = (EditText)view.findViewById(R.id.password_edit);
		signInBackground = (ImageView) view.findViewById(R.id.sign_in_background);
		usernameEdit.addTextChangedListener(this);
		passwordEdit.addTextChangedListener(this);
		signInButton.setOnClickListener(this);
		
		forgotPasswordText = (TextView)view.findViewById(R.id.forgot_password_text);
		forgotPasswordText.setOnClickListener(this);

		// The title image belongs to the host activity's layout, so it is found through
		// getActivity, not through this view.
		ImageView titleImage = (ImageView)getActivity().findViewById(R.id.title_image);
		titleImage.setImageResource(R.drawable.title_signin);
		
		// Sets the initial button state. Both fields start empty, so the button starts disabled.
		validate();
    	
		return view;
	}

	@Override
	public void onClick(View view) 
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
			      Activity.INPUT_METHOD_SERVICE);
		// Hides the keyboard for either clickable view before acting.
		imm.hideSoftInputFromWindow(usernameEdit.getWindowToken(), 0);
		
		if (view == signInButton)
		{
			signIn();
		}
		else if (view == forgotPasswordText)
		{
			ForgotPasswordActivity.Launch(getActivity());
		}
	}
	
	/**
	 * Locks the form and spins the background until the reply arrives.
	 */
	private void signIn()
	{
		((BaseActivity)getActivity()).showLoadingProgress(true);
		signInButton.setEnabled(false);
		usernameEdit.setEnabled(false);
		passwordEdit.setEnabled(false);

		PiclaAnimation.Spin(signInBackground);
		
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
		// Values are sent exactly as typed, without trimming.
		data.add(new BasicNameValuePair("Username", usernameEdit.getText().toString()));
		data.add(new BasicNameValuePair("Password", passwordEdit.getText().toString()));
		
		try 
		{
			ApiConnector<Profile> signIn = new ApiConnector<Profile>("users", ApiConnector.HTTP_POST, new Profile());
			signIn.setPostData(data);
			signIn.executeForResultAsync(new ApiConnector.ConnectorResultListener<Profile>()
			{
				@Override
				public void OnPostExecute(Profile result, String errorMessage) 
				{
					// the screen may have been left or rebuilt before the reply
					if (getActivity() == null)
						return;
					((BaseActivity)getActivity()).showLoadingProgress(false);
					if (result != null)
					{
						// On success the inputs stay disabled and the spin keeps running while the
						// main activity is launched.
						AppData.setProfile(getActivity(), result);
						MainActivity.LaunchOnTop(getActivity());
					}
					else
					{
						signInButton.setEnabled(true);
						usernameEdit.setEnabled(true);
						passwordEdit.setEnabled(true);
						signInBackground.clearAnimation();
						
						// Every null result is reported as invalid credentials, whatever the
						// cause. Any connector message follows in a second toast.
						Toast.makeText(getActivity(), "Invalid username/password", Toast.LENGTH_LONG).show();
					}
					
					if (errorMessage != null)
					{
						Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
					}
				}
			});
		} 
		catch (UnsupportedEncodingException e) 
		{
			// Request-setup exceptions are only logged.
			e.printStackTrace();
		}
		catch (MethodNotSupportedException e) 
		{
			e.printStackTrace();
		}
	}
	
	private void validate()
	{
		// Raw length counts whitespace, so a single space in each field enables the button.
		if (usernameEdit.getText().length() > 0 && passwordEdit.getText().length() > 0)
		{
			signInButton.setEnabled(true);
			signInBackground.setEnabled(true);
		}
		else
		{
			signInButton.setEnabled(false);
			signInBackground.setEnabled(false);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	{
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		
	}

	@Override
	public void afterTextChanged(Editable s) 
	{
		// Both fields share this watcher, so an edit to either one re-checks the pair.
		validate();		
	}	
}
