/*
 * Shows one picla, a title over two images to pick between, as the header of a comment list, and
 * lets the user vote, comment, report, share or dismiss it. Views are bound in onCreateView, but
 * details and comments load only once the fragment is active, either at creation or later through
 * setActive. Server calls go through ApiConnector asynchronously, and replies carrying a Picla are
 * passed to setPicla, which merges them into _picla, redraws with loadPiclaDetails and forwards
 * them to the hosting PiclaActivity. A LocationClient, connected from onStart to onStop, supplies
 * an optional position for votes.
 */
package la.pic.fragments;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import la.pic.BaseActivity;
import la.pic.PiclaActivity;
import la.pic.R;
import la.pic.UserActivity;
import la.pic.adapters.CommentAdapter;
import la.pic.animation.PiclaAnimation;
import la.pic.data.ApiConnector;
import la.pic.data.AppData;
import la.pic.dialogs.ConfirmationDialog;
import la.pic.entities.Comment;
import la.pic.entities.Picla;
import la.pic.widgets.CacheImageView;

import org.apache.http.MethodNotSupportedException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PiclaFragment extends Fragment implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	public static final String TAG = PiclaFragment.class.getSimpleName();

	/**
	 * Set through setActive; while false, onCreateView binds the views but loads no data and
	 * leaves the report button without this fragment as its listener.
	 */
	boolean _active;
	/**
	 * Replaced from the arguments in onCreateView; later server replies are merged into this same
	 * object by setPicla rather than replacing it.
	 */
	Picla _picla;
	ListView commentList;
	EditText commentEdit;
	TextView piclaTitleText, piclaUsernameText, textLeft, textRight, piclaVoteCountText;
	CacheImageView piclaAvatarImage, commentAvatarImage;
	ImageView piclaImage1, piclaImage2;
	Button pickerLeftButton, pickerRightButton;
	ImageButton reportButton, shareButton, dismissButton;
	View privateIndicator;
	View spinner1;
	View spinner2;
	View pickerLayout;
	
	CommentAdapter commentAdapter;
	LocationClient _locationClient;
	
	public static PiclaFragment getInstance(Picla picla) {
		PiclaFragment pf = new PiclaFragment();
		pf._picla = picla;
		// kept in the arguments too, which a fragment that the system recreates gets back
		Bundle args = new Bundle();
		args.putParcelable(Picla.TAG, picla);
		pf.setArguments(args);
		return pf;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container nothing is inflated and null is returned, so the view fields stay
		// null.
		if (container == null)
            return null;
		// Reading from the arguments makes the picla available again after the system recreates
		// the fragment, when the field set in getInstance is gone.
		_picla = getArguments().getParcelable(Picla.TAG);
		
		View v = inflater.inflate(R.layout.fragment_picla, container, false);
		
		commentList = (ListView) v.findViewById(R.id.comment_list);
		View headerView = inflater.inflate(R.layout.list_picla, commentList, false);

		piclaAvatarImage = (CacheImageView) headerView.findViewById(R.id.avatar_image);
		piclaTitleText = (TextView) headerView.findViewById(R.id.title_text);
		piclaUsernameText = (TextView) headerView.findViewById(R.id.username_text);
		piclaImage1 = (ImageView) headerView.findViewById(R.id.pic_1_image);
		piclaImage2 = (ImageView) headerView.findViewById(R.id.pic_2_image);
		pickerLeftButton = (Button) headerView.findViewById(R.id.picker_left);
		pickerRightButton = (Button) headerView.findViewById(R.id.picker_right);
		piclaVoteCountText = (TextView) headerView.findViewById(R.id.vote_count_text);
		textLeft = (TextView) headerView.findViewById(R.id.text_left);
		textRight = (TextView) headerView.findViewById(R.id.text_right);
		spinner1 = headerView.findViewById(R.id.loading_1_spinner);
		spinner2 = headerView.findViewById(R.id.loading_2_spinner);
		dismissButton = (ImageButton) headerView.findViewById(R.id.dismiss_button);
		shareButton = (ImageButton) headerView.findViewById(R.id.share_button);
		privateIndicator = headerView.findViewById(R.id.private_indicator_image);
		pickerLayout = headerView.findViewById(R.id.picker_layout);
		// Looked up in the activity, not the header, so it may be null when the activity layout
		// lacks it.
		reportButton = (ImageButton) getActivity().findViewById(R.id.report_button);
		
		View footerView = inflater.inflate(R.layout.footer_comment, commentList, false);
		commentAvatarImage = (CacheImageView) footerView.findViewById(R.id.avatar_image);
		commentEdit = (EditText) footerView.findViewById(R.id.comment_edit);

		commentEdit.setOnEditorActionListener(this);
		
		piclaAvatarImage.setOnClickListener(this);
        // the activity's layout may not contain a report button
        // (the pages share it, so only the active page takes its clicks; setActive passes it on)
        if(reportButton != null && _active){
		    reportButton.setOnClickListener(this);
        }
		shareButton.setOnClickListener(this);
		dismissButton.setOnClickListener(this);
		
		// Header and footer are added before setAdapter, so the picla and the comment box scroll
		// with the comments as the list's first and last rows.
		commentList.addHeaderView(headerView);
		commentList.addFooterView(footerView);
		commentAdapter = new CommentAdapter(getActivity(), R.layout.list_comment);
		commentList.setAdapter(commentAdapter);
		// Four lines matches the highest case in the margin switch inside loadPiclaDetails.
		piclaTitleText.setMaxLines(4);
		
		if (_active) {
			loadPiclaDetails();
			GetComments();	
		}

		// Created here, before onStart calls connect on it; this fragment receives both the
		// connection callbacks and the failure callback.
		_locationClient = new LocationClient(getActivity(), this, this);

		return v;
	}
	
	/**
	 * A non-null piclaTitleText shows onCreateView has already run; before that only the flag is
	 * stored and onCreateView does the loading itself.
	 */
	public void setActive(boolean active) {
		_active = active;
		if (active && piclaTitleText != null) {
			if (reportButton != null)
				reportButton.setOnClickListener(this);
			loadPiclaDetails();
			GetComments();
		}
	}
	
	/**
	 * The toast appears before the request is sent; the reply's Picla is ignored and only an error
	 * message is shown, and only while the fragment is still attached.
	 */
	private void reportPicla() {
		Toast.makeText(getActivity(), "Picla reported", Toast.LENGTH_SHORT).show();
		
		ApiConnector<Picla> report = new ApiConnector<Picla>("report/" + _picla.getID(), ApiConnector.HTTP_POST, new Picla());
		report.setAuthHeader(AppData.getUserId(getActivity()));
		
		report.executeForResultAsync(new ApiConnector.ConnectorResultListener<Picla>() {
			@Override
			public void OnPostExecute(Picla result, String errorMessage) {
				if ((errorMessage != null) && (getActivity() != null))
					Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	private void loadPiclaDetails() {
		if (_picla != null) {
			// An empty title means the header has not been filled yet, so avatar, images and title
			// load once; the vote area and comments below are refreshed on every call.
			if (piclaTitleText.getText().length() == 0) {
				piclaTitleText.setText(_picla.getTitle());
				piclaUsernameText.setText(_picla.getUser().getDisplayName());
				
				AppData.loadAvatar(_picla.getUser(), piclaAvatarImage);
				AppData.loadImage(_picla.getImage1(), piclaImage1, spinner1);
				AppData.loadImage(_picla.getImage2(), piclaImage2, spinner2);
				privateIndicator.setVisibility(_picla.isPrivate() ? View.VISIBLE : View.GONE);
				AppData.loadAvatar(AppData.getCurrentUser(getActivity()), commentAvatarImage);
				
				piclaTitleText.setText(_picla.getTitle());
				// Posted so it runs after layout, when the title's line count is known; before
				// that getLineCount has no laid-out text to count.
				piclaTitleText.post(new Runnable(){
					@Override
					public void run() {
						
						final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) pickerLayout.getLayoutParams();
						
						// The picker is pushed down by the title height: a two-line title gives a
						// 191 dp top margin converted to pixels, and a count outside 1 to 4 leaves
						// the margin as it was.
						switch(piclaTitleText.getLineCount()){
						case 1:
							params.topMargin=AppData.convertDPItoPX(getActivity(), 186);
							break;
						case 2:
							params.topMargin=AppData.convertDPItoPX(getActivity(), 191);
							break;
						case 3:
							params.topMargin=AppData.convertDPItoPX(getActivity(), 206);
							break;
						case 4:
							params.topMargin=AppData.convertDPItoPX(getActivity(), 221);
							break;
						}
						
						pickerLayout.setLayoutParams(params);
					}
				
				});
				
				// A vote already cast dims the image that was not chosen: vote 1 fades image 2 and
				// vote 2 fades image 1; below Honeycomb no fade is applied.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					if (_picla.getUserVote() == 1) {
						PiclaAnimation.ApplyFade(piclaImage2);
					}
					else if (_picla.getUserVote() == 2) {
						PiclaAnimation.ApplyFade(piclaImage1);
					}
				}
				
				// The report button is hidden on the user's own picla; any exception here, such as
				// from a null reportButton, is ignored and visibility stays unchanged.
				try{
					if(AppData.getCurrentUser(getActivity()).getUsername().equals(_picla.getUser().getUsername())){
						reportButton.setVisibility(View.GONE);
					}
					else{
						reportButton.setVisibility(View.VISIBLE);
					}
				}catch(Exception e){
					
				}
			}
			
			// After voting, the two counts replace the picker buttons and the buttons lose their
			// listener, so a second vote cannot be cast from this view.
			if (_picla.hasVoted()) {
				textLeft.setText(_picla.getVotes1Formatted());
				textRight.setText(_picla.getVotes2Formatted());

				textLeft.setVisibility(View.VISIBLE);
				textRight.setVisibility(View.VISIBLE);
				pickerLeftButton.setVisibility(View.GONE);
				pickerRightButton.setVisibility(View.GONE);
				pickerLeftButton.setOnClickListener(null);
				pickerRightButton.setOnClickListener(null);
				
			}
			else {
				pickerLeftButton.setOnClickListener(this);
				pickerRightButton.setOnClickListener(this);
				
				pickerLeftButton.setVisibility(View.VISIBLE);
				pickerRightButton.setVisibility(View.VISIBLE);
				textLeft.setVisibility(View.GONE);
				textRight.setVisibility(View.GONE);
			}

			piclaVoteCountText.setText(_picla.getTotalVoteCountFormatted());

			// Every comment held by _picla is appended to the adapter each time this runs.
			for (Comment comment : _picla.getComments()) {
				commentAdapter.add(comment);
			}
		}		
	}

	@Override
	public void onClick(View view) {
		// Buttons are matched by identity, so the report button only reaches here if setActive or
		// onCreateView made this fragment its listener.
		if (view == pickerLeftButton) {
			CastVote(1);
		}
		else if (view == pickerRightButton) {
			CastVote(2);
		}
		else if (view == piclaAvatarImage) {
			UserActivity.Launch(getActivity(), _picla.getUser());
		}
		else if (view == reportButton) {
			ConfirmationDialog.Show(getActivity().getSupportFragmentManager(), this);
		}
		else if (view.getId() == R.id.ok_button) {
			reportPicla();
		}
		else if (view == shareButton) {
			_picla.share(getActivity());
		}
		else if (view == dismissButton) {
			dismissPicla();
		}
	}

	/**
	 * These TextWatcher callbacks do nothing; commentEdit registers only the editor action
	 * listener.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {}
	
	/**
	 * The activity moves to the next picla before the ignore request is sent, so the user does not
	 * wait for the server; the hosting activity must be a PiclaActivity.
	 */
	private void dismissPicla() {
		((PiclaActivity)getActivity()).nextPicla();
		
		ApiConnector<Picla> dismissPicla = new ApiConnector<Picla>("ignore", ApiConnector.HTTP_POST, new Picla());
		dismissPicla.setAuthHeader(AppData.getUserId(getActivity()));
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("PollId", _picla.getID()));
		
		try {
			dismissPicla.setPostData(nvp);
			dismissPicla.executeForResultAsync(new ApiConnector.ConnectorResultListener<Picla>() {
				@Override
				public void OnPostExecute(Picla result, String errorMessage) {
					if ((getActivity() != null) && (errorMessage != null)) {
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
	
	/** Cast vote for picla 
	 * 
	 * @param choice 1 for the left image, 2 for the right image
	 */
	private void CastVote(int choice) {
		// The unchosen image fades: choosing 1 fades image 2.
		if (choice == 1)
			PiclaAnimation.FadeImage(getActivity(), piclaImage2);
		else
			PiclaAnimation.FadeImage(getActivity(), piclaImage1);
			
		// The vote is applied to the local picla and redrawn right away, so counts switch in
		// before the server replies.
		_picla.setUserVote(choice);
		setPicla(_picla);
		
		PiclaAnimation.Disappear(pickerLeftButton);
		PiclaAnimation.Disappear(pickerRightButton);
		
		// A location is sent only when the client is connected and has a last fix; otherwise the
		// request carries just PollId and Choice.
		Location loc = null;
		if (_locationClient.isConnected())
			loc = _locationClient.getLastLocation();
		ApiConnector<Picla> castVote = new ApiConnector<Picla>("polls", ApiConnector.HTTP_POST, new Picla());
		castVote.setAuthHeader(AppData.getUserId(getActivity()));
		
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("PollId", _picla.getID()));
		nvp.add(new BasicNameValuePair("Choice", String.valueOf(choice)));
		if (loc != null) {
			nvp.add(new BasicNameValuePair("Latitude", String.valueOf(loc.getLatitude())));
			nvp.add(new BasicNameValuePair("Longitude", String.valueOf(loc.getLongitude())));
		}
		try {
			castVote.setPostData(nvp);				
			castVote.executeForResultAsync(new ApiConnector.ConnectorResultListener<Picla>() {
				@Override
				public void OnPostExecute(Picla result, String errorMessage) {
					// The server's Picla replaces the local guess only on success; on error the
					// optimistic vote stays on screen and the message is shown.
					if (result != null && errorMessage == null)
						setPicla(result);
					if (errorMessage != null && getActivity() != null)
						Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MethodNotSupportedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the full picla, comments included, and shows the activity's loading indicator until
	 * the reply; the hosting activity must be a BaseActivity.
	 */
	private void GetComments() {
		((BaseActivity)getActivity()).showLoadingProgress(true);
		
		ApiConnector<Picla> pollRequest = new ApiConnector<Picla>("polls/" + _picla.getID(), ApiConnector.HTTP_GET, new Picla());
		pollRequest.setAuthHeader(AppData.getUserId(getActivity()));
		
		pollRequest.executeForResultAsync(new ApiConnector.ConnectorResultListener<Picla>() {
			@Override
			public void OnPostExecute(Picla result, String errorMessage) {
				// A reply arriving after detach is dropped entirely, including hiding the
				// indicator.
				if (getActivity() != null) {
					((BaseActivity)getActivity()).showLoadingProgress(false);
					
					if ((result != null))
						setPicla(result);
					if (errorMessage != null)
						Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	/**
	 * The comment is added to the list and the box cleared before sending, so it appears at once;
	 * the server reply then goes through setPicla.
	 */
	private void SubmitComment() {
		String message = commentEdit.getText().toString().trim();
		commentAdapter.add(new Comment(message, AppData.getCurrentUser(getActivity())));
		commentEdit.setText(null);
		
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("PollId", _picla.getID()));
		nvp.add(new BasicNameValuePair("Message", message));
		
		ApiConnector<Picla> submitComment = new ApiConnector<Picla>("comments", ApiConnector.HTTP_POST, new Picla());
		submitComment.setAuthHeader(AppData.getUserId(getActivity()));
		
		try {
			submitComment.setPostData(nvp);				
			submitComment.executeForResultAsync(new ApiConnector.ConnectorResultListener<Picla>() {
				@Override
				public void OnPostExecute(Picla result, String errorMessage) {
					if ((result != null))
						setPicla(result);
					if (errorMessage != null && getActivity() != null)
						Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MethodNotSupportedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Merges the reply into the existing _picla so the object stays the same, then redraws and
	 * notifies the activity only while attached.
	 */
	private void setPicla(Picla picla) {
		_picla.update(picla);
		
		if (getActivity() != null) {
			loadPiclaDetails();
			((PiclaActivity)getActivity()).updatePicla(picla);
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionID, KeyEvent keyEvent) {
		boolean handled = false;
	    // Only the keyboard's send action is handled: an empty box sends nothing, but the keyboard
	    // is hidden either way and true consumes the action.
	    if (actionID == EditorInfo.IME_ACTION_SEND) {
	    	if (commentEdit.getText().length() > 0) {
	    		SubmitComment();
	    	}
	    	
	        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);

	        handled = true;
	    }
	    
	    return handled;
	}


	@Override
	public void onStart() {
        // Connecting here and disconnecting in onStop keeps the location client active only while
        // the fragment is started, which is when CastVote checks isConnected.
        super.onStart();
        // Connect the client.
        _locationClient.connect();
    }

	@Override
	public void onStop() {
		// Disconnected before the superclass call, the reverse of the order used in onStart.
		_locationClient.disconnect();
		super.onStop();
	}

	/**
	 * The location callbacks are empty; the client is only queried at vote time.
	 */
	@Override
	public void onDisconnected() {}

	@Override
	public void onConnected(Bundle bundle) {}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {}
}
