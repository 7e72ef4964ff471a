/*
 * Collects an email address and posts it to the users/reset endpoint so a new password can be
 * issued. Every edit of the email field runs validate through afterTextChanged, which keeps the
 * submit button enabled only while the field holds text. A submit click hides the keyboard, then
 * resetPassword locks both inputs, spins the button background and sends the address as multipart
 * POST data. The asynchronous listener then either finishes the host activity on success or
 * unlocks the inputs and stops the spin so the user can retry.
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
import la.pic.entities.Profile;

import org.apache.http.MethodNotSupportedException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ForgotPasswordFragment extends Fragment implements View.OnClickListener, TextWatcher {
	
	public static final String TAG = ForgotPasswordFragment.class.getSimpleName();
	
    public static ForgotPasswordFragment getInstance() {
    	return new ForgotPasswordFragment();
    }
	
	EditText emailEdit;
	ImageButton submitButton;
	ImageView submitBackground;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // A null container means there is nowhere to attach the layout, so no view is built and
	    // the widget fields stay unset.
	    if (container == null) {
            return null;
        }
        
		View mainView = inflater.inflate(R.layout.fragment_forgot_password, container, false);
		
		submitButton = (ImageButton)mainView.findViewById(R.id.submit_button);
		
		emailEdit = (EditText) mainView.findViewById(R.id.email_edit);
		submitBackground = (ImageView) mainView.findViewById(R.id.submit_background);
		
		emailEdit.addTextChangedListener(this);
		
		submitButton.setOnClickListener(this);
		
		// The title image belongs to the host activity's layout, not this fragment's, so the
		// activity must contain R.id.title_image or this lookup returns null.
		ImageView titleImage = (ImageView) getActivity().findViewById(R.id.title_image);
		titleImage.setImageResource(R.drawable.title_password);
		
		// Runs once up front because the text watcher only fires on later edits, so an empty field
		// starts with submit disabled.
		validate();
		
		return mainView;
	}
	
	@Override
	public void onClick(View view) {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden for any click, before the check for the submit button.
		imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
		if (view == submitButton) {
			resetPassword();
		}
	}
	
	private void resetPassword() {
		((BaseActivity)getActivity()).showLoadingProgress(true);
		
		// Both inputs stay disabled for the whole request, so no second submit can start until the
		// listener re-enables them on failure.
		submitButton.setEnabled(false);
		emailEdit.setEnabled(false);
		
		PiclaAnimation.Spin(submitBackground);
		
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
		
		// The address is sent exactly as typed, without trimming, under the Email field name.
		data.add(new BasicNameValuePair("Email", emailEdit.getText().toString()));
		
		try {
			final ApiConnector<Profile> reset = new ApiConnector<Profile>("users/reset", ApiConnector.HTTP_POST, new Profile());
			
			reset.setMultiPartPostData(data);

			reset.executeForResultAsync(new ApiConnector.ConnectorResultListener<Profile>() {
				@Override
				public void OnPostExecute(Profile result, String errorMessage) {
					// The callback can arrive after the fragment has been detached; getActivity is
					// then null and nothing else is touched.
					if (getActivity() == null)
						return;
					
					((BaseActivity)getActivity()).showLoadingProgress(false);
					
					if (result != null) {
						Toast.makeText(getActivity(), "You will receive your new password shortly.", Toast.LENGTH_LONG).show();
						
						getActivity().finish();
					}
					else {
						submitButton.setEnabled(true);
						emailEdit.setEnabled(true);
						
						submitBackground.clearAnimation();
						
						Toast.makeText(getActivity(), "Reset failed. Please try again.", Toast.LENGTH_LONG).show();
					}
					
					// This check runs after either branch above, and a 409 error code replaces the
					// server message before it is shown.
					if (errorMessage != null) {
						switch(reset.getErrorCode()) {
							case 409:
								errorMessage = "Invalid email address";
								break;
						}
						
						Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
					}
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MethodNotSupportedException e) {
			e.printStackTrace();
		}
	}
	
	private void validate() {
		// Uses the raw length, so a field holding only spaces still enables submit.
		if (emailEdit.getText().length() > 0) {
			submitButton.setEnabled(true);
			submitBackground.setEnabled(true);
		}
		else {
			submitButton.setEnabled(false);
			submitBackground.setEnabled(false);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		validate();
	}
}
