/*
 * Lets the user change their password from a two-field form whose update button is enabled only
 * while both fields are non-empty. Pressing it hides the keyboard, locks the form, spins the
 * button background and posts both values to "users/update". Success shows a toast and finishes
 * the host activity; failure unlocks the form, and a server error is shown with HTTP 403 and 409
 * replaced by fixed messages. It also sets the host's title image, so the host layout must contain
 * an ImageView with id title_image.
 */
package la.pic.fragments;

import android.content.Context;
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
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import la.pic.BaseActivity;
import la.pic.R;
import la.pic.animation.PiclaAnimation;
import la.pic.data.ApiConnector;
import la.pic.data.AppData;
import la.pic.entities.Profile;

import org.apache.http.MethodNotSupportedException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PasswordFragment extends Fragment implements View.OnClickListener, TextWatcher
{
	public static final String TAG = PasswordFragment.class.getSimpleName();

	ImageButton updateButton;
	EditText oldPasswordEdit, newPasswordEdit;
	ImageView updateBackground;
	
	public static PasswordFragment getInstance()
	{		
		return new PasswordFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		if(container == null)
            return null;
		
        View v = inflater.inflate(R.layout.fragment_password, container, false);
        updateButton = (ImageButton)v.findViewById(R.id.update_button);
        oldPasswordEdit = (EditText)v.findViewById(R.id.old_password_edit);
        newPasswordEdit = (EditText)v.findViewById(R.id.new_password_edit);
        updateBackground = (ImageView)v.findViewById(R.id.update_background);
        
        // Both fields share one watcher, so typing in either re-checks the pair.
        oldPasswordEdit.addTextChangedListener(this);
        newPasswordEdit.addTextChangedListener(this);
        
        updateButton.setOnClickListener(this);
        
        ((ImageView)getActivity().findViewById(R.id.title_image)).setImageResource(R.drawable.title_password);
        
        // Run once at creation so the button starts disabled while both fields are empty.
        validate();
        
		return v;
	}

	@Override
	public void onClick(View v)
	{
		// Hide the keyboard upon touching update button
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view in the window supplies a usable token; the old password field is used here.
        imm.hideSoftInputFromWindow(oldPasswordEdit.getWindowToken(), 0);
		
		if(v == updateButton)
			updatePassword();
	}
	
	/**
	 * Locks every input before sending so the request cannot be sent twice while one is pending.
	 */
	private void updatePassword()
	{
		((BaseActivity)getActivity()).showLoadingProgress(true);
		
		updateButton.setEnabled(false);
		oldPasswordEdit.setEnabled(false);
		newPasswordEdit.setEnabled(false);
		PiclaAnimation.Spin(updateBackground);
		
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
		// Values are sent exactly as typed, without trimming.
		data.add(new BasicNameValuePair("OldPassword", oldPasswordEdit.getText().toString()));
		data.add(new BasicNameValuePair("NewPassword", newPasswordEdit.getText().toString()));
		
		try 
		{
			final ApiConnector<Profile> update = new ApiConnector<Profile>("users/update", ApiConnector.HTTP_POST, new Profile());
			update.setAuthHeader(AppData.getUserId(getActivity()));
			update.setMultiPartPostData(data);
			update.executeForResultAsync(new ApiConnector.ConnectorResultListener<Profile>() 
			{
				@Override
				public void OnPostExecute(Profile result, String errorMessage) 
				{
					// Skips all UI work if the fragment was detached before the response arrived.
					if(getActivity() != null)
					{
						((BaseActivity)getActivity()).showLoadingProgress(false);
						
						if(result != null)
						{
							Toast.makeText(getActivity(), "Password updated.", Toast.LENGTH_SHORT).show();
							getActivity().finish();
						}
						else
						{
							// Unlocks the form and stops the spin so the user can correct input
							// and retry.
							updateButton.setEnabled(true);
							oldPasswordEdit.setEnabled(true);
							newPasswordEdit.setEnabled(true);
							updateBackground.clearAnimation();
							Toast.makeText(getActivity(), "Update failed. Please try again.", Toast.LENGTH_LONG).show();
						}
						
						if(errorMessage != null)
						{
							// Only 403 and 409 are replaced; any other code keeps the server's
							// message, e.g. a 500 shows whatever text came back.
							switch(update.getErrorCode())
							{
							case 403:
								errorMessage = "Old password is incorrect";
								break;
							case 409:
								errorMessage = "Username is already in use";
								break;
							}
							
							Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
						}						
					}
				}
			});
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		} 
		catch (MethodNotSupportedException e) 
		{
			e.printStackTrace();
		}
	}
	
	private void validate()
	{
        // Only length is checked, so a field holding just a space counts as filled.
        if(oldPasswordEdit.getText().length() > 0 && 
           newPasswordEdit.getText().length() > 0)
        {
        	updateButton.setEnabled(true);
        	// Background is enabled together with the button so its drawable state matches.
        	updateBackground.setEnabled(true);
        }
        else
        {
        	updateButton.setEnabled(false);
        	updateBackground.setEnabled(false);
        }
	}

	/**
	 * Required by TextWatcher; only afterTextChanged is used.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) 
	{
		// Re-reads both fields, so it does not matter which one changed.
		validate();		
	}
}
