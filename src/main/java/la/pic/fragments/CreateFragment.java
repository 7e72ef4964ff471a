/*
 * Builds a two-choice post (title, two images, public or private) and uploads it. Each picture
 * button opens a slide-in menu for its slot, whose camera, album or yes/no buttons fill image1Path
 * and image2Path. currentImage records which slot's menu is open and so where a new image goes.
 * Every change calls checkSubmit, which enables the create button only when both images, a title
 * and a privacy choice exist. The upload sends these fields as multipart data, adding the last
 * known location when the LocationClient is connected; that client is connected and disconnected
 * in onStart and onStop.
 */
package la.pic.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import la.pic.BaseActivity;
import la.pic.PiclaActivity;
import la.pic.R;
import la.pic.animation.PiclaAnimation;
import la.pic.data.ApiConnector;
import la.pic.data.AppData;
import la.pic.entities.Picla;

import org.apache.http.MethodNotSupportedException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CreateFragment extends Fragment implements View.OnClickListener, TextWatcher, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	public static final String TAG = CreateFragment.class.getSimpleName();
	/**
	 * Stored in image1Path and image2Path by the yes/no button in place of file paths, and sent to
	 * the server unchanged as the image values.
	 */
	public static final String IMAGE_YES = "yes";
	public static final String IMAGE_NO = "no";
	
	/**
	 * Request codes that onActivityResult uses to tell an album pick from a camera capture.
	 */
	public static final int SELECT_PICTURE = 1001;
	public static final int TAKE_PHOTO = 1010;
	
	public CreateFragment(){
		
	}
	
	public static CreateFragment getInstance() {
		return new CreateFragment();
	}
	
	/**
	 * Lets the host activity close an open slot menu first; true means the back press was used
	 * here, false lets the activity handle it.
	 */
	public boolean onBackPressed() {
		if(currentImage != 0) {
			dismissCreateMenu();
			return true;
		} else return false;
	}

	CheckBox publicCheck, privateCheck;
	ImageButton pic1Button; 
	ImageButton pic2Button;
	ImageButton createButton;
	ImageView pic1Overlay;
	ImageView pic2Overlay;
	ImageView createBackground;
	
	EditText titleEdit;
	
	View createMenuLayout;
	View createMenuLeftMarker;
	View createMenuRightMarker;
	
	Button cameraButton;
	Button albumButton;
	Button yesNoButton;
	
	/**
	 * Either a temp image path from showImage or one of the IMAGE_YES/IMAGE_NO markers; null means
	 * the slot is still empty, which keeps submitting off.
	 */
	String image1Path;
	String image2Path;
	
	/**
	 * Set before the camera starts, because the capture result does not give the file back and
	 * onActivityResult reads the photo from this path.
	 */
	String mCurrentPhotoPath;
	
	/**
	 * 0 means no slot menu is open, 1 or 2 means that slot's menu is showing and will receive the
	 * next image.
	 */
	int currentImage = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container there is nowhere to attach the view, so no layout is built.
		if (container == null) return null;
		
		View layout = inflater.inflate(R.layout.fragment_create, container, false);

		publicCheck = (CheckBox) layout.findViewById(R.id.public_check);
		privateCheck = (CheckBox) layout.findViewById(R.id.private_check);
		createButton = (ImageButton) layout.findViewById(R.id.create_button);
		pic1Overlay = (ImageView) layout.findViewById(R.id.pic_1_overlay);
		pic2Overlay = (ImageView) layout.findViewById(R.id.pic_2_overlay);
		
		titleEdit = (EditText) layout.findViewById(R.id.title_edit);
		titleEdit.addTextChangedListener(this);
		
		createMenuLayout = layout.findViewById(R.id.create_menu_layout);
		// Hidden until a picture button is tapped; showCreateMenu and dismissCreateMenu animate it
		// in and out.
		createMenuLayout.setVisibility(View.GONE);
		
		createMenuLeftMarker = layout.findViewById(R.id.create_menu_left_marker);
		createMenuRightMarker = layout.findViewById(R.id.create_menu_right_marker);
		
		publicCheck.setOnClickListener(this);
		privateCheck.setOnClickListener(this);
		createButton.setOnClickListener(this);
		
		createBackground = (ImageView) layout.findViewById(R.id.create_background);
		
		pic1Button = (ImageButton) layout.findViewById(R.id.pic_1_button);
		pic2Button = (ImageButton) layout.findViewById(R.id.pic_2_button);
		pic1Button.setOnClickListener(this);
		pic2Button.setOnClickListener(this);
		
		cameraButton = (Button) layout.findViewById(R.id.camera_button);
		albumButton = (Button) layout.findViewById(R.id.album_button);
		yesNoButton = (Button) layout.findViewById(R.id.yes_no_button);
		
		cameraButton.setOnClickListener(this);
		albumButton.setOnClickListener(this);
		yesNoButton.setOnClickListener(this);
		
		ImageView titleImage = (ImageView) getActivity().findViewById(R.id.title_image);
    	titleImage.setImageResource(R.drawable.title_create);
		
    	// Runs once at start so the overlays and the create button match the empty fields.
    	checkSubmit();
    	
    	// Created here and connected in onStart, which the fragment lifecycle calls after
    	// onCreateView, so connect always has a client.
    	_locationClient = new LocationClient(getActivity(), this, this); 

		return layout;
	}

	@Override
	public void onClick(View view) {
		// Every click first hides the keyboard opened by the title field.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0); 
		
		// The tapped privacy box is disabled so it cannot be unchecked, and the other is
		// re-enabled and unchecked; the disabled box marks the choice that isValid checks.
		if(view == publicCheck) {
			publicCheck.setEnabled(false);
			privateCheck.setEnabled(true);
			privateCheck.setChecked(false);
			
			dismissCreateMenu();
			checkSubmit();
		} else if(view == privateCheck) {
			publicCheck.setEnabled(true);
			privateCheck.setEnabled(false);
			publicCheck.setChecked(false);

			dismissCreateMenu();
			checkSubmit();
		} else if(view == createButton) {
			dismissCreateMenu();
			UploadPicla();
		} else if(view == pic1Button) {
			showCreateMenu(1);
		} else if(view == pic2Button) {
			showCreateMenu(2);
		} else if(view == cameraButton) {
			CapturePhoto();
		} else if(view == albumButton) {
			ImagePicker();
		} else if(view == yesNoButton) {
			// Fills both slots at once; a later photo in one slot leaves the other slot's marker
			// in place, for example image2Path stays "no".
			pic1Button.setImageResource(R.drawable.yes_option);
			pic2Button.setImageResource(R.drawable.no_option);
			image1Path = IMAGE_YES;
			image2Path = IMAGE_NO;
			dismissCreateMenu();
			checkSubmit();
		}
	}

	/**
	 * The photo is written to a new file from AppData.createImageFile; if that file cannot be
	 * made, only a toast is shown and the camera is not started.
	 */
	private void CapturePhoto() {
		try {
			Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			File f = AppData.createImageFile();
			mCurrentPhotoPath = f.getAbsolutePath();
	        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
	        startActivityForResult(takePictureIntent, TAKE_PHOTO);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "Camera failed. Please try again.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens a chooser for any image type; the chosen Uri comes back through onActivityResult.
	 */
	private void ImagePicker() {
		Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
	}
	
	/**
	 * Holds an album pick until onResume loads it; cleared once loading ends or is cancelled, so
	 * the same image is not loaded twice.
	 */
	Uri selectedImage;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed requests are ignored, so the menu stays open and the slots are
		// unchanged.
		if (resultCode == Activity.RESULT_OK) {
            if (requestCode == TAKE_PHOTO) {
            	AppData.galleryAddPic(getActivity(), mCurrentPhotoPath);
            	Bitmap image = AppData.getPic(mCurrentPhotoPath);
            	showImage(image);
            } else if (requestCode == SELECT_PICTURE) {
                // Only stored here; onResume, which runs after this result arrives, starts the
                // decoding in LoadGalleryImage.
                selectedImage = data.getData();
            	
            }
        }
	}
	
	/**
	 * A null bitmap changes nothing. Otherwise the image is saved as the temp file for the open
	 * slot, so it must run while currentImage still names that slot; currentImage 1 fills the
	 * first slot and any other value the second.
	 */
	private void showImage(Bitmap image) {
		if(image != null) {
			String path = AppData.createTempImage(currentImage, image);
	    	if(currentImage == 1) {
	    		image1Path = path;
	    		pic1Button.setImageBitmap(image);
	    	} else {
	    		image2Path = path;
	    		pic2Button.setImageBitmap(image);
	    	}
	    	dismissCreateMenu();
	    	checkSubmit();
		}
	}
	
	/**
	 * Decodes the picked Uri off the main thread while a cancellable progress dialog is shown; the
	 * bitmap is handed to showImage.
	 */
	class LoadGalleryImage extends AsyncTask<Uri, Void, Bitmap> implements DialogInterface.OnCancelListener {

		private ProgressDialog mProgressDialog;
		
		@Override
		protected void onPreExecute() {
			((BaseActivity) getActivity()).showLoadingProgress(true);
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setOnCancelListener(this);
			mProgressDialog.setMessage("Loading image...");
			mProgressDialog.show();
		}
		
		@Override
		protected Bitmap doInBackground(Uri...uris) {
			Uri uri = uris[0];
			Bitmap image = null;
			try {
				 image = AppData.decodeUri(getActivity(), uri);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return image;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// a fragment that left its activity meanwhile has nothing to show the image in
			if (getActivity() == null)
				return;
			((BaseActivity) getActivity()).showLoadingProgress(false);
			mProgressDialog.dismiss();
			// Cleared before showing the result so a later onResume does not start another load.
			selectedImage = null;
	    	if(result != null) {
	    		showImage(result);
	    	}
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling the dialog stops the task and clears the pending Uri, so the picked image
			// is dropped.
			cancel(true);
			((BaseActivity) getActivity()).showLoadingProgress(false);
			selectedImage = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Picks from the album arrive through onActivityResult and are decoded here once the
		// fragment is resumed.
		if(selectedImage != null) {
			new LoadGalleryImage().execute(selectedImage);
		}
	}
	
	/**
	 * Tapping the slot whose menu is open closes it; tapping the other slot switches the markers
	 * and plays that side's slide-in animation without closing first.
	 */
	private void showCreateMenu(int picNumber) {
		if(currentImage == picNumber) {
			dismissCreateMenu();
		} else {
			currentImage = picNumber;
			
			if(picNumber == 1) {
				createMenuLeftMarker.setVisibility(View.VISIBLE);
				createMenuRightMarker.setVisibility(View.INVISIBLE);
				createMenuLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.appear_left));
			} else {
				createMenuLeftMarker.setVisibility(View.INVISIBLE);
				createMenuRightMarker.setVisibility(View.VISIBLE);
				createMenuLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.appear_right));
			}

			createMenuLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Plays the slide-out for the open side and sets the layout to GONE only when the animation
	 * ends; with no open slot nothing happens.
	 */
	private void dismissCreateMenu() {
		
		Animation anim = null;
		
		if(currentImage == 1) {
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.disappear_left);
		} else if(currentImage == 2) {
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.disappear_right);
		}
		
		if(anim != null) {
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Hiding waits until here so the slide-out stays visible while it plays.
					createMenuLayout.setVisibility(View.GONE);
				}
			});
			
			createMenuLayout.startAnimation(anim);
			// Reset right away rather than at animation end, so onBackPressed and showCreateMenu
			// see the menu as closed at once.
			currentImage = 0;
		}
	}
	
	/**
	 * Shows each slot's overlay once its image is set and makes the create button and its
	 * background follow isValid.
	 */
	private void checkSubmit() {
		
		pic1Overlay.setVisibility(image1Path != null ? View.VISIBLE : View.GONE);
		pic2Overlay.setVisibility(image2Path != null ? View.VISIBLE : View.GONE);
		createButton.setEnabled(isValid());
		createBackground.setEnabled(createButton.isEnabled());
	}
	
	/**
	 * The privacy choice counts as made when either check box is disabled, which onClick does to
	 * the box just chosen.
	 */
	private boolean isValid() {
		return image1Path != null && image2Path != null && titleEdit.getText().length() != 0 && (!publicCheck.isEnabled() || !privateCheck.isEnabled());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	/**
	 * Every title edit rechecks validity, so clearing the title turns submitting off.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		checkSubmit();
	}
	
	LocationClient _locationClient; 
	
	/**
	 * Locks all inputs and spins the background while the upload runs; on success the host
	 * activity is replaced by the new post's screen.
	 */
	private void UploadPicla() {
		
		((BaseActivity) getActivity()).showLoadingProgress(true);
		
		createButton.setEnabled(false);
    	titleEdit.setEnabled(false);
    	pic1Button.setEnabled(false);
    	pic2Button.setEnabled(false);
		publicCheck.setEnabled(false);
		privateCheck.setEnabled(false);
		
		// Stopped again by clearAnimation if the upload fails.
		PiclaAnimation.Spin(createBackground);
		
		Location currentLocation = null;
		
		// Get the location
		if(_locationClient.isConnected()) {
			currentLocation = _locationClient.getLastLocation();
		}
		
		ArrayList<NameValuePair> dataset = new ArrayList<NameValuePair>();
		dataset.add(new BasicNameValuePair("Title", titleEdit.getText().toString()));
		dataset.add(new BasicNameValuePair("UserID", AppData.getUserId(getActivity())));
		dataset.add(new BasicNameValuePair("Privacy", privateCheck.isChecked() ? "Private" : "Public"));
		
		// Marker values go up as the literal strings; any other value is sent as a file path for
		// the multipart data.
		if(image1Path.equals(IMAGE_YES)) {
			dataset.add(new BasicNameValuePair("Image1", IMAGE_YES));
		} else {
			dataset.add(new BasicNameValuePair("Image1", new File(image1Path).getPath()));
		}
		
		if(image2Path.equals(IMAGE_NO)) {
			dataset.add(new BasicNameValuePair("Image2", IMAGE_NO));
		} else {
			dataset.add(new BasicNameValuePair("Image2", new File(image2Path).getPath()));
		}
		
		// Latitude and Longitude are sent only when a last location was available.
		if(currentLocation != null) {
			dataset.add(new BasicNameValuePair("Latitude", String.valueOf(currentLocation.getLatitude())));
			dataset.add(new BasicNameValuePair("Longitude", String.valueOf(currentLocation.getLongitude())));
		}
		
		// Posts to the "mypolls" endpoint with the user id as the auth header, and expects a Picla
		// in reply.
		ApiConnector<Picla> submitPicla = new ApiConnector<Picla>("mypolls", ApiConnector.HTTP_POST, new Picla());
		submitPicla.setAuthHeader(AppData.getUserId(getActivity()));
		
		try {
			submitPicla.setMultiPartPostData(dataset);
			
			submitPicla.executeForResultAsync(new ApiConnector.ConnectorResultListener<Picla>() {

				@Override
				public void OnPostExecute(Picla result, String message) {
					// The reply can arrive after the fragment has left its activity, when there is
					// nothing left to update.
					if(getActivity() != null) {
						
						((BaseActivity) getActivity()).showLoadingProgress(false);
						
						// A non-null Picla means the post was created; null means it failed and
						// the form is unlocked for another try.
						if(result != null) {
				    		PiclaActivity.Launch(getActivity(), result);
				    		getActivity().finish();
				    	} else {
				    		createButton.setEnabled(true);
					    	titleEdit.setEnabled(true);
					    	pic1Button.setEnabled(true);
					    	pic2Button.setEnabled(true);
							// Restores the privacy choice: if public was chosen, publicCheck is
							// checked, so publicCheck stays disabled and privateCheck becomes
							// enabled again.
							publicCheck.setEnabled(privateCheck.isChecked());
							privateCheck.setEnabled(publicCheck.isChecked());
							createBackground.clearAnimation();
				    	}
						
						// The server message is shown on success and failure alike.
						if(message != null) {
							Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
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
	
	/**
	 * Connecting here and disconnecting in onStop keeps the location client active only while the
	 * fragment is visible.
	 */
	@Override
	public void onStart() {
		super.onStart();
		_locationClient.connect();
	}
	
	@Override
	public void onStop() {
		_locationClient.disconnect();
		super.onStop();
	}

	/**
	 * No work is done on these callbacks; UploadPicla checks isConnected itself when reading the
	 * location.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}
}
