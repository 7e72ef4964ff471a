/*
 * Lets a user sign up: four text fields and an optional avatar go into a multipart POST to the
 * users/register endpoint, and a success stores the returned profile and opens the main screen.
 * Every edit re-runs validate, which enables the register button only while all four fields hold
 * text. The avatar comes either from the camera, handled directly in onActivityResult, or from the
 * gallery, whose Uri is kept until onResume hands it to LoadGalleryImage for background decoding.
 * Both paths end in showAvatar, which saves a temporary copy whose path register later attaches to
 * the request.
 */
package la.pic.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.TextAppearanceSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import la.pic.BaseActivity;
import la.pic.MainActivity;
import la.pic.R;
import la.pic.animation.PiclaAnimation;
import la.pic.data.ApiConnector;
import la.pic.data.AppData;
import la.pic.entities.Profile;

import org.apache.http.MethodNotSupportedException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegisterFragment extends Fragment implements View.OnClickListener, TextWatcher {

	public static final String TAG = RegisterFragment.class.getSimpleName();

	ImageButton avatarButton;
	View avatarMenuLayout;
	ImageButton registerButton;
	EditText usernameEdit;
	EditText displayNameEdit;
	EditText emailEdit;
	EditText passwordEdit;
	Button cameraButton;
	Button albumButton;
	ImageView registerBackground;
	TextView termsText;
	/**
	 * Gallery Uri waiting to be decoded. It is set in onActivityResult and cleared once
	 * LoadGalleryImage finishes or is cancelled, so onResume starts one load per pick.
	 */
	Uri selectedImage;
	/**
	 * Path of the temporary avatar file written by showAvatar. It stays null until an avatar is
	 * chosen, and while it is null register sends no Image field.
	 */
	String imagePath;

	public static RegisterFragment getInstance() {
		return new RegisterFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no parent container there is nowhere to attach the layout, so no view is created.
		if (container == null) return null;
		final View layout = inflater.inflate(R.layout.fragment_register, container, false);

		registerButton = (ImageButton) layout.findViewById(R.id.register_button);
		avatarButton = (ImageButton) layout.findViewById(R.id.avatar_button);
		registerButton.setOnClickListener(this);
		avatarButton.setOnClickListener(this);
		registerBackground = (ImageView)layout.findViewById(R.id.register_background);
		avatarMenuLayout = layout.findViewById(R.id.avatar_menu_layout);
		avatarMenuLayout.setVisibility(View.GONE);
		
		usernameEdit = (EditText)layout.findViewById(R.id.username_edit);
		displayNameEdit = (EditText)layout.findViewById(R.id.display_name_edit);
		emailEdit = (EditText)layout.findViewById(R.id.email_edit);
		passwordEdit = (EditText)layout.findViewById(R.id.password_edit);
		usernameEdit.addTextChangedListener(this);
		displayNameEdit.addTextChangedListener(this);
		emailEdit.addTextChangedListener(this);
		passwordEdit.addTextChangedListener(this);
		
		cameraButton = (Button)layout.findViewById(R.id.camera_button);
		albumButton = (Button)layout.findViewById(R.id.album_button);
		cameraButton.setOnClickListener(this);
		albumButton.setOnClickListener(this);
		
		termsText = (TextView)layout.findViewById(R.id.terms_text);
		
		// The link styles and targets below are applied to fixed character ranges of this string
		// resource. Rewording the string means moving these offsets too, or the links land on the
		// wrong words or run past the end of the text.
		SpannableString ssTerms = new SpannableString(getString(R.string.terms_and_conditions));
		
		ssTerms.setSpan(new TextAppearanceSpan(getActivity(), R.style.TextLink), 75, 89, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssTerms.setSpan(new URLSpan("http://www.photoapp.example/privacy"), 75, 89, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssTerms.setSpan(new TextAppearanceSpan(getActivity(), R.style.TextLink), 94, 110, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssTerms.setSpan(new URLSpan("http://www.photoapp.example/terms"), 94, 110, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		termsText.setText(ssTerms);
		termsText.setMovementMethod(LinkMovementMethod.getInstance());
		
		((ImageView)getActivity().findViewById(R.id.title_image)).setImageResource(R.drawable.title_register);
		
		// Runs once before any typing so the register button starts disabled while the fields are
		// empty.
		validate();
		
		return layout;
	}

	/**
	 * Set by CapturePhoto before the camera opens and read back in onActivityResult, because the
	 * camera writes to this file rather than returning the image in the result Intent.
	 */
	String mCurrentPhotoPath;
	public static final int SELECT_PICTURE = 1001;
	public static final int TAKE_PHOTO = 1010;

	// Handle Image
	private void CapturePhoto() {
		try {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera is given this file as EXTRA_OUTPUT, so the full-size photo is written
			// there.
			File f = AppData.createImageFile();
			mCurrentPhotoPath = f.getAbsolutePath();
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
			startActivityForResult(takePictureIntent, TAKE_PHOTO);

		} catch (IOException e) {
			// If the file cannot be created, the camera is not launched and the user is told.
			e.printStackTrace();
			Toast.makeText(getActivity(), "Camera failed. Please try again.", Toast.LENGTH_LONG).show();
		}
	}

	private void ImagePicker() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// The chooser lets the user pick any app that returns image content, and its result
		// arrives with SELECT_PICTURE.
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		// Cancelled picks and photos are ignored, leaving any earlier avatar and imagePath in
		// place.
		if (responseCode == Activity.RESULT_OK) {
			if (requestCode == TAKE_PHOTO) {
				// Adds the photo to the media gallery, then decodes it from the same path for the
				// avatar.
				AppData.galleryAddPic(getActivity(), mCurrentPhotoPath);
				Bitmap image = AppData.getPic(mCurrentPhotoPath);
				showAvatar(image);
			}
			else if (requestCode == SELECT_PICTURE) {
				// The picked image is loaded in onResume
				selectedImage = data.getData();
			}
		}
	}
	
	private void showAvatar(Bitmap image) {
		// The full image is saved to a temp file first, because imagePath is what register sends.
		// The button only shows a cropped copy.
		imagePath = AppData.createTempImage(0, image);
		Bitmap cropped = AppData.getCroppedBitmap(image);
		avatarButton.setImageBitmap(cropped);
		dismissAvatarMenu();
		validate();
		// Recycled last, after both the temp file and the cropped copy have been made from it,
		// since a recycled bitmap cannot be read again.
		image.recycle();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A picked Uri is decoded here, off the main thread, once the fragment is back on screen.
		if (selectedImage != null) {
			new LoadGalleryImage().execute(selectedImage);
		}
	}

	/**
	 * Decodes one Uri in the background while a cancelable progress dialog is shown. Cancelling
	 * the dialog cancels the task and clears selectedImage.
	 */
	class LoadGalleryImage extends AsyncTask<Uri, Void, Bitmap> implements DialogInterface.OnCancelListener {

		private ProgressDialog mProgressDialog;

		/* Before Load Data */
		@Override
		protected void onPreExecute() {
			((BaseActivity)getActivity()).showLoadingProgress(true);
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setOnCancelListener(LoadGalleryImage.this);
			mProgressDialog.setMessage("Loading image...");
			mProgressDialog.show();
		}

		/* While Load Data */
		@Override
		protected Bitmap doInBackground(Uri... uris) {
			Uri uri = uris[0];
			Bitmap image = null;
			// A decode failure is only logged and yields null, and onPostExecute then leaves the
			// avatar unchanged.
			try {
				image = AppData.decodeUri(getActivity(), uri);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return image;
		}

		/* After Load Data */
		@Override
		protected void onPostExecute(Bitmap result) {
			// a fragment that left its activity meanwhile has nothing to show the avatar in
			if (getActivity() == null)
				return;
			((BaseActivity)getActivity()).showLoadingProgress(false);
			mProgressDialog.dismiss();
			// Cleared so a later onResume does not load the same image again.
			selectedImage = null;
			if (result != null) {
				showAvatar(result);
			}
		}

		/* Close Progress Dialog Function */
		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
			((BaseActivity)getActivity()).showLoadingProgress(false);
			selectedImage = null;
		}
	}

	/* Fragment Methods */

	private void showAvatarMenu() {

		// The avatar button toggles the menu, so a second tap hides it.
		if (avatarMenuLayout.getVisibility() == View.VISIBLE) {
			dismissAvatarMenu();
		}
		else {

			// Slide Animation
			Animation appear = AnimationUtils.loadAnimation(getActivity(), R.anim.appear_right);
			avatarMenuLayout.startAnimation(appear);

			avatarMenuLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private void dismissAvatarMenu() {
		// Only a visible menu is animated out, so repeated calls do nothing extra.
		if (avatarMenuLayout.getVisibility() == View.VISIBLE) {
			Animation disappear = AnimationUtils.loadAnimation(getActivity(), R.anim.disappear_right);
			if (disappear != null) {
				disappear.setAnimationListener(new Animation.AnimationListener(){

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The menu is hidden only after the slide ends, so the animation can be
						// seen.
						avatarMenuLayout.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});

				avatarMenuLayout.startAnimation(disappear);
			}
		}
	}
	
	private void validate() {
		// For example, a username of three spaces trims to empty and keeps the button off. A
		// password of three spaces counts, because the password is trimmed neither here nor in
		// register.
		boolean isReady = true;
		isReady &= (usernameEdit.getText().toString().trim().length() > 0);
		isReady &= (displayNameEdit.getText().toString().trim().length() > 0);
		isReady &= (emailEdit.getText().toString().trim().length() > 0);
		isReady &= (passwordEdit.getText().length() > 0);

		registerButton.setEnabled(isReady);
		registerBackground.setEnabled(isReady);
	}
	
	@Override
	public void onClick(View v) {
		
		// Every click first hides the keyboard. The username field's window token stands for the
		// whole window.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(usernameEdit.getWindowToken(), 0);

		if (v == registerButton) {
			register();
			// Closes the avatar menu if it was left open when registering starts.
			dismissAvatarMenu();
		}
		else if (v == avatarButton) {
			showAvatarMenu();
		}
		else if (v == cameraButton) {
			CapturePhoto();
		}
		else if (v == albumButton) {
			ImagePicker();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Called after each change in any of the four fields, because the fragment is registered
		// as the watcher on all of them.
		validate();
	}
	
	private void register() {
		
		((BaseActivity)getActivity()).showLoadingProgress(true);
		PiclaAnimation.Spin(registerBackground);
		// Inputs are locked while the request runs, so the data sent cannot change and a second
		// registration cannot start. They are unlocked only on a failed response.
		registerButton.setEnabled(false);
		usernameEdit.setEnabled(false);
		displayNameEdit.setEnabled(false);
		emailEdit.setEnabled(false);
		passwordEdit.setEnabled(false);
		avatarButton.setEnabled(false);
		
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("Username", usernameEdit.getText().toString().trim()));
		data.add(new BasicNameValuePair("DisplayName", displayNameEdit.getText().toString().trim()));
		data.add(new BasicNameValuePair("Email", emailEdit.getText().toString().trim()));
		data.add(new BasicNameValuePair("Password", passwordEdit.getText().toString()));

		if (imagePath != null) {
			// The Image entry holds the path of the temp file written by showAvatar.
			data.add(new BasicNameValuePair("Image", new File(imagePath).getPath()));
		}

		try {
			final ApiConnector<Profile> registration = new ApiConnector<Profile>("users/register", ApiConnector.HTTP_POST, new Profile());
			registration.setMultiPartPostData(data);
			registration.executeForResultAsync(new ApiConnector.ConnectorResultListener<Profile>() {

				@Override
				public void OnPostExecute(Profile response, String errorMessage) {
					// The reply may arrive after the fragment has left its activity. Without an
					// activity nothing is shown or launched.
					if (getActivity() != null) {
						((BaseActivity)getActivity()).showLoadingProgress(false);
						
						if (response != null) {
							Toast.makeText(getActivity(), "Successfully Registered!", Toast.LENGTH_SHORT).show();
							AppData.setProfile(getActivity(), response);
							MainActivity.LaunchOnTop(getActivity());
						}
						else {
							// On failure the form is unlocked and the spinning background stopped,
							// so the user can correct the data and retry.
							registerButton.setEnabled(true);
							usernameEdit.setEnabled(true);
							displayNameEdit.setEnabled(true);
							emailEdit.setEnabled(true);
							passwordEdit.setEnabled(true);
							avatarButton.setEnabled(true);
							registerBackground.clearAnimation();
							
							// The generic message is shown only when no error text came back.
							// Otherwise the block below shows the error.
							if (errorMessage == null) {
								Toast.makeText(getActivity(), "Registration failed. Please try again.", Toast.LENGTH_LONG).show();
							}
						}
						
						if (errorMessage != null) {
							// Known conflict codes replace the server text. For example, a 409
							// shows "Username is already in use" and a 403 shows the email
							// message, while any other code shows errorMessage as received.
							switch (registration.getErrorCode()) {
								case 403:
									errorMessage = "Email address is already in use";
								break;
								case 409:
									errorMessage = "Username is already in use";
									break;
								default:
							}
							
							Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MethodNotSupportedException e) {
			e.printStackTrace();
		}
	}
}
