/*
 * Lets the signed-in user edit their display name, email, avatar and auto-accept-friends flag, and
 * offers sign-out and password change. On view creation the fields are filled from AppData, and
 * the update button is enabled only while both text fields hold non-blank text. A new avatar comes
 * from the camera, which writes to a file whose path is kept, or from a gallery pick, whose Uri is
 * stored in onActivityResult and decoded by LoadGalleryImage when the fragment next resumes. Both
 * routes end in showAvatar, which writes the temp image that saveChanges uploads with the other
 * fields. A returned Profile is stored through AppData.
 */
package la.pic.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import la.pic.BaseActivity;
import la.pic.PasswordActivity;
import la.pic.R;
import la.pic.SplashActivity;
import la.pic.animation.PiclaAnimation;
import la.pic.data.ApiConnector;
import la.pic.data.AppData;
import la.pic.entities.Profile;

import org.apache.http.MethodNotSupportedException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SettingsFragment extends Fragment implements View.OnClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener
{
	public final static String TAG = SettingsFragment.class.getSimpleName();
	/**
	 * Request codes that onActivityResult uses to tell a camera result from a gallery result.
	 */
	public static final int SELECT_PICTURE = 1001;
	public static final int TAKE_PHOTO = 1010;	
	
	Button signOutButton;
	ImageButton avatarButton;
	View avatarMenuLayout;
	EditText displayNameEdit;
	EditText emailEdit;
	Button changePasswordButton;
	Button cameraButton;
	Button albumButton;
	ImageView updateBackground;
	ImageButton updateButton;
	CheckBox autoAcceptCheckbox;
	
	/**
	 * Non-null means a picked image still waits to be decoded in onResume. It is cleared when
	 * LoadGalleryImage finishes or is cancelled.
	 */
	Uri selectedImage;
	/**
	 * Stays null until showAvatar writes a temp image. Only then does saveChanges add an "Image"
	 * part.
	 */
	String imagePath;
	/**
	 * Set before the camera is launched and read back in onActivityResult, because the camera
	 * result intent is not used to find the photo.
	 */
	String mCurrentPhotoPath;
	
	public static SettingsFragment getInstance()
	{
		return new SettingsFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With no container there is nothing to attach to, so no view is built and none of the
		// fields below are assigned.
		if (container == null) 
		{
			return null;
		}
		
		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		
		signOutButton = (Button)view.findViewById(R.id.sign_out_button);
		signOutButton.setOnClickListener(this);

		avatarButton = (ImageButton)view.findViewById(R.id.avatar_button);
		avatarButton.setOnClickListener(this);
		avatarMenuLayout = view.findViewById(R.id.avatar_menu_layout);
		// The camera/album menu starts hidden. showAvatarMenu toggles it.
		avatarMenuLayout.setVisibility(View.GONE);
		
		displayNameEdit = (EditText)view.findViewById(R.id.display_name_edit);
		emailEdit = (EditText)view.findViewById(R.id.email_edit);
		// One watcher serves both fields, so any edit to either one re-runs validate.
		displayNameEdit.addTextChangedListener(this);
		emailEdit.addTextChangedListener(this);
		
		changePasswordButton = (Button)view.findViewById(R.id.change_password_button);
		changePasswordButton.setOnClickListener(this);
		
		cameraButton = (Button)view.findViewById(R.id.camera_button);
		albumButton = (Button)view.findViewById(R.id.album_button);
		cameraButton.setOnClickListener(this);
		albumButton.setOnClickListener(this);	
		
		updateBackground = (ImageView)view.findViewById(R.id.update_background);
		updateButton = (ImageButton)view.findViewById(R.id.update_button);
		updateButton.setOnClickListener(this);
		
		// The title image is part of the host activity's layout, not this fragment's view, so it
		// is looked up through getActivity.
		ImageView titleImage = (ImageView)getActivity().findViewById(R.id.title_image);
		titleImage.setImageResource(R.drawable.title_settings);
		
		autoAcceptCheckbox = (CheckBox)view.findViewById(R.id.auto_accept_checkbox);
		
		loadProfile();
		
		validate();
		
    	
		return view;
	}
	
	private void loadProfile()
	{
		// The listener is detached so that restoring a stored true value does not open the
		// confirmation dialog. It is attached again at the end.
		autoAcceptCheckbox.setOnCheckedChangeListener(null);
		displayNameEdit.setText(AppData.getDisplayName(getActivity()));
		emailEdit.setText(AppData.getEmail(getActivity()));
		autoAcceptCheckbox.setChecked(AppData.getAutoAccept(getActivity()));
		// Loads the current user's stored avatar straight into the avatar button.
		AppData.loadAvatar(AppData.getCurrentUser(getActivity()), avatarButton);
		autoAcceptCheckbox.setOnCheckedChangeListener(this);
	}
	
	/**
	 * The camera writes the full photo to a new file, and its path is kept for onActivityResult.
	 * If the file cannot be created, the camera is not launched, the avatar is unchanged and the
	 * user is told.
	 */
	private void CapturePhoto() 
	{
		try {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File f = AppData.createImageFile();
			mCurrentPhotoPath = f.getAbsolutePath();
			// EXTRA_OUTPUT directs the camera to the prepared file, which is why the TAKE_PHOTO
			// branch reads mCurrentPhotoPath instead of the result intent.
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
			startActivityForResult(takePictureIntent, TAKE_PHOTO);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "Camera failed. Please try again.", Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * Opens a chooser for any image type. The result arrives in onActivityResult under
	 * SELECT_PICTURE.
	 */
	private void ImagePicker() 
	{
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) 
	{
		// Cancelled or failed results are ignored and the current avatar stays as it is.
		if (responseCode == Activity.RESULT_OK) 
		{
			if (requestCode == TAKE_PHOTO) 
			{
				// The photo is registered with the gallery, then decoded from the kept path and
				// shown immediately on the main thread.
				AppData.galleryAddPic(getActivity(), mCurrentPhotoPath);
				Bitmap image = AppData.getPic(mCurrentPhotoPath);	
				showAvatar(image);
			}
			else if (requestCode == SELECT_PICTURE)
			{
				// Only the Uri is kept here. onResume hands it to LoadGalleryImage so that
				// decoding runs off the main thread.
				selectedImage = intent.getData();		

			}
		}
	}
	
	/**
	 * The full bitmap is written to a temp image whose path saveChanges sends, and only a cropped
	 * copy is displayed. The source is recycled last, after both uses, so callers must not touch
	 * the bitmap after this returns.
	 */
	private void showAvatar(Bitmap image)
	{
		imagePath = AppData.createTempImage(0, image);
		Bitmap croppedImage = AppData.getCroppedBitmap(image);
		avatarButton.setImageBitmap(croppedImage);
		dismissAvatarMenu();
		validate();
		image.recycle();		
	}	 
	
	/**
	 * Only switching the flag on asks for confirmation. "Enable" has no listener, so it just
	 * closes the dialog and leaves the box checked. "Cancel" unchecks the box, which calls this
	 * method again with false and does nothing. The flag is only sent to the server by
	 * saveChanges.
	 */
	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) 
	{
		if (isChecked)
		{
			new AlertDialog.Builder(getActivity())
					.setTitle("Auto Accept Friends")
					.setMessage("Enabling this feature will allow any Picla user to become your friend without you needing to accept it. Are you sure you want to enable this feature?")
					.setPositiveButton("Enable", null)
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which) 
						{
							autoAcceptCheckbox.setChecked(false);
						}
					}).show();
		}
	}	
	
	@Override
	public void onResume() 
	{		
		super.onResume();
		
		// A gallery pick stored by onActivityResult is decoded here.
		if (selectedImage != null)
		{
			new LoadGalleryImage().execute(selectedImage);
		}
	}

	private void showAvatarMenu()
	{
		// A second tap on the avatar closes the menu instead of reopening it.
		if (avatarMenuLayout.getVisibility() == View.VISIBLE)
		{
			dismissAvatarMenu();
		}
		else
		{
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.appear_right);
			avatarMenuLayout.startAnimation(animation);
			avatarMenuLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private void dismissAvatarMenu()
	{
		if (avatarMenuLayout.getVisibility() == View.VISIBLE)
		{
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.disappear_right);
			// The slide-out is only played when the animation resource loads.
			if (animation != null)
			{
				animation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation) 
					{
						
					}
	
					@Override
					public void onAnimationEnd(Animation animation) 
					{
						// The view is hidden only after the slide-out ends, so the animation stays
						// visible. Calling the method while the menu is already hidden does
						// nothing.
						avatarMenuLayout.setVisibility(View.GONE);						
					}
	
					@Override
					public void onAnimationRepeat(Animation animation) 
					{						
					}					
				});
				
				avatarMenuLayout.startAnimation(animation);
			}
		}
	}
	
	/**
	 * Both fields must hold text after trimming. For example, a display name of "  " counts as
	 * empty and disables the button. The background image is enabled or disabled with the button.
	 */
	private void validate()
	{
		boolean enabled = true;
		
		enabled = enabled && displayNameEdit.getText().toString().trim().length() > 0;
		enabled = enabled && emailEdit.getText().toString().trim().length() > 0;

		updateButton.setEnabled(enabled);
		updateBackground.setEnabled(enabled);
	}

	@Override
	public void onClick(View view) 
	{
		// The keyboard is hidden on every click, whichever view was tapped.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
			      Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(displayNameEdit.getWindowToken(), 0);
		
		if (view == avatarButton)
		{
			showAvatarMenu();
		}
		else if (view == cameraButton)
		{
			CapturePhoto();
		}
		else if (view == albumButton)
		{
			ImagePicker();
		}
		else if (view == signOutButton)
		{
			// The stored profile is cleared and the splash screen started. Finishing this activity
			// keeps Back from returning to the signed-out settings screen.
			AppData.setProfile(getActivity(), null);
			SplashActivity.Launch(getActivity());
			getActivity().finish();
		}
		else if (view == changePasswordButton)
		{
			PasswordActivity.Launch(getActivity());
		}
		else if (view == updateButton)
		{
			saveChanges();
		}
	}
	
	/**
	 * Locks the main inputs and spins the update background while the request runs. The reply
	 * listener restores them.
	 */
	private void saveChanges()
	{
		((BaseActivity)getActivity()).showLoadingProgress(true);
		PiclaAnimation.Spin(updateBackground);
		
		displayNameEdit.setEnabled(false);
		emailEdit.setEnabled(false);
		avatarButton.setEnabled(false);
		signOutButton.setEnabled(false);		
		updateButton.setEnabled(false);
		
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
		// Text values are sent trimmed. AutoAccept goes as "true" or "false", and Image carries
		// the temp file's path.
		data.add(new BasicNameValuePair("DisplayName", displayNameEdit.getText().toString().trim()));		
		data.add(new BasicNameValuePair("Email", emailEdit.getText().toString().trim()));
		
		if (imagePath != null)
		{
			data.add(new BasicNameValuePair("Image", new File(imagePath).getPath()));
		}
		
		data.add(new BasicNameValuePair("AutoAccept", String.valueOf(autoAcceptCheckbox.isChecked())));
		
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
					// The reply may come after the fragment has left its activity. In that case
					// nothing is touched.
					if (getActivity() != null)
					{
						((BaseActivity)getActivity()).showLoadingProgress(false);
						displayNameEdit.setEnabled(true);
						emailEdit.setEnabled(true);
						avatarButton.setEnabled(true);
						signOutButton.setEnabled(true);
						// Stops the spin started by PiclaAnimation.Spin in saveChanges.
						updateBackground.clearAnimation();
						
						updateButton.setEnabled(true);
						
						// On success the returned profile replaces the stored one, so loadProfile
						// shows the new values next time.
						if (result != null)
						{
							Toast.makeText(getActivity(), "Successfully Updated!", Toast.LENGTH_SHORT).show();
							AppData.setProfile(getActivity(), result);
						}
						else
						{
							Toast.makeText(getActivity(), "Update failed. Please try again.", Toast.LENGTH_LONG).show();
						}
						
						// The error toast is shown in addition to the success or failure toast. A
						// 403 or 409 code gets a fixed text, for example 409 shows "Username is
						// already in use". Any other code shows the connector's message unchanged.
						if (errorMessage != null)
						{
							switch (update.getErrorCode()) 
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
			// Request-setup exceptions are only logged.
			e.printStackTrace();
		}
		catch (MethodNotSupportedException e) 
		{
			e.printStackTrace();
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
		// Runs after every edit to either field, keeping the update button in step with the text.
		validate();	
	}
	
	
	/**
	 * Decodes a picked image off the main thread behind a cancellable progress dialog, then passes
	 * the bitmap to showAvatar.
	 */
	class LoadGalleryImage extends AsyncTask<Uri, Void, Bitmap> implements DialogInterface.OnCancelListener 
	{

		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() 
		{
			((BaseActivity)getActivity()).showLoadingProgress(true);
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setOnCancelListener(this);
			// Let the user know that the image is loading
			mProgressDialog.setMessage("Loading image...");
			mProgressDialog.show();
		}

		@Override
		protected Bitmap doInBackground(Uri... uris) 
		{
			// decodes the picked image from its uri
			Uri uri = uris[0];
			Bitmap image;
			try 
			{
				// Any exception becomes a null result, so onPostExecute keeps the old avatar.
				image = AppData.decodeUri(getActivity(), uri);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				image = null;
			}

			return image;
		}

		@Override
		protected void onPostExecute(Bitmap result) 
		{
			// a fragment that left its activity meanwhile has nothing to show the avatar in
			if (getActivity() == null)
				return;
			((BaseActivity)getActivity()).showLoadingProgress(false);
			mProgressDialog.dismiss();
			// Cleared so that the next onResume does not decode the same pick again.
			selectedImage = null;
			if (result != null) {
				showAvatar(result);
			}	
			
		}

		@Override
		public void onCancel(DialogInterface dialogInterface) 
		{
			// After cancel, AsyncTask does not call onPostExecute, so this method clears the
			// loading state and the pending Uri itself.
			cancel(true);
			((BaseActivity)getActivity()).showLoadingProgress(false);
			selectedImage = null;
		}
	}
}
