/*
 * Shows one picla as a page: title, author, avatar, its two images, and either the vote pickers or
 * the vote totals, with share and report actions. getInstance puts the picla in the arguments;
 * onCreateView reads it back and binds the views, but fills them only when the page is already
 * active, otherwise setActive fills them once the page becomes current. A pick records the vote on
 * the picla, fades the image that was not chosen and redraws, so the totals replace the pickers.
 * Report opens a confirmation dialog, and a click on its OK button comes back through onClick to
 * post the report.
 */
package la.pic.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import la.pic.R;
import la.pic.UserActivity;
import la.pic.animation.PiclaAnimation;
import la.pic.data.ApiConnector;
import la.pic.data.AppData;
import la.pic.dialogs.ConfirmationDialog;
import la.pic.entities.Picla;
import la.pic.widgets.CacheImageView;

public class SplashPiclaFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = SplashPiclaFragment.class.getSimpleName();
    /**
     * Replaced in onCreateView by the copy read from the arguments, so the picla given to
     * getInstance is used only until the view is built.
     */
    Picla _picla;
    /**
     * True while this page is the current one; it gates loading the details and taking clicks from
     * the shared report button.
     */
    boolean _active;

    CacheImageView piclaAvatarImage;
    ImageView piclaImage1, piclaImage2;
    TextView piclaTitleText, piclaUsernameText, piclaVoteCountText;
    Button pickerLeftButton, pickerRightButton;
    TextView textLeft, textRight;

    View spinner1, spinner2;

    ImageButton shareButton;
    ImageButton reportButton;

    /**
     * The picla is kept in a plain field, and in the arguments bundle for a fragment that the
     * system recreates.
     */
    public static SplashPiclaFragment getInstance(Picla picla) {
        final SplashPiclaFragment fragment = new SplashPiclaFragment();
        fragment._picla = picla;
        Bundle args = new Bundle();
        args.putParcelable(Picla.TAG, picla);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // With no container, null is returned and every view field stays null, which is why
        // setActive checks piclaTitleText before loading anything.
        View layout = null;
        if (container != null) {
            _picla = getArguments().getParcelable(Picla.TAG);
            layout = inflater.inflate(R.layout.list_picla, container, false);

            piclaAvatarImage = (CacheImageView) layout.findViewById(R.id.avatar_image);
            piclaTitleText = (TextView) layout.findViewById(R.id.title_text);
            piclaUsernameText = (TextView) layout.findViewById(R.id.username_text);
            piclaImage1 = (ImageView) layout.findViewById(R.id.pic_1_image);
            piclaImage2 = (ImageView) layout.findViewById(R.id.pic_2_image);
            pickerLeftButton = (Button) layout.findViewById(R.id.picker_left);
            pickerRightButton = (Button) layout.findViewById(R.id.picker_right);
            piclaVoteCountText = (TextView) layout.findViewById(R.id.vote_count_text);
            textLeft = (TextView) layout.findViewById(R.id.text_left);
            textRight = (TextView) layout.findViewById(R.id.text_right);
            spinner1 = layout.findViewById(R.id.loading_1_spinner);
            spinner2 = layout.findViewById(R.id.loading_2_spinner);
            shareButton = (ImageButton) layout.findViewById(R.id.share_button);
            // The private marker in the shared list_picla layout is always hidden on this page.
            layout.findViewById(R.id.private_indicator_image).setVisibility(View.GONE);

            // The report button is looked up in the activity's views, not this layout, so it may
            // be absent. That is why the null check below is needed. The pages share it, so only
            // the active page takes its clicks; setActive passes it on.
            reportButton = (ImageButton) getActivity().findViewById(R.id.report_button);

            piclaAvatarImage.setOnClickListener(this);
            if (reportButton != null && _active)
                reportButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);
            piclaTitleText.setMaxLines(4);

            // Details load here only if setActive(true) came before the view was built; otherwise
            // setActive loads them later.
            if (_active) {
                loadPiclaDetails();
            }
        }
        return layout;
    }

    public void setActive(boolean active) {
        _active = active;
        // A null title view means the view is not built yet; because _active is already stored,
        // onCreateView will load the details when it runs.
        if (active && piclaTitleText != null) {
            if (reportButton != null)
                reportButton.setOnClickListener(this);
            loadPiclaDetails();
        }
    }
    
    /**
     * Report the picla to the server
     */
    private void reportPicla() {
        // The toast appears before the request finishes; afterwards only a failure produces a
        // further message.
        Toast.makeText(getActivity(), "Picla reported", Toast.LENGTH_SHORT).show();
        
        ApiConnector<Picla> report = new ApiConnector<Picla>(
                "report/" + _picla.getID(), ApiConnector.HTTP_POST, new Picla());
        report.setAuthHeader(AppData.getUserId(getActivity()));
        
        report.executeForResultAsync(new ApiConnector.ConnectorResultListener<Picla>() {
            @Override
            public void OnPostExecute(final Picla result, final String errorMessage) {
                // The fragment may be detached by the time the async result arrives, so there may
                // be no activity to show a toast on.
                if (errorMessage != null && getActivity() != null)
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void loadPiclaDetails() {
        if (_picla != null) {
            // An empty title text marks the text and images as not yet loaded, so repeated calls
            // (each setActive(true), each vote) refresh only the vote area below; a picla whose
            // title is empty reloads everything each time.
            if (piclaTitleText.getText().length() == 0) {
                piclaTitleText.setText(_picla.getTitle());
                piclaUsernameText.setText(_picla.getUser().getUsername());
                AppData.loadAvatar(_picla.getUser(), piclaAvatarImage);
                AppData.loadImage(_picla.getImage1(), piclaImage1, spinner1);
                AppData.loadImage(_picla.getImage2(), piclaImage2, spinner2);

                // Fading needs API 11 (Honeycomb) or later; a stored vote of 1 fades the right
                // image, 2 fades the left, and any other value leaves both as they are.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					if (_picla.getUserVote() == 1) {
						PiclaAnimation.ApplyFade(piclaImage2);
					} else if (_picla.getUserVote() == 2) {
						PiclaAnimation.ApplyFade(piclaImage1);
					}

				}
                
                try { // the current user or the report button may be unavailable
	                if (AppData.getCurrentUser(getActivity()).getUsername().equals(_picla.getUser().getUsername()))
	                    reportButton.setVisibility(View.GONE);
	                else
	                    reportButton.setVisibility(View.VISIBLE);
                }
                catch(Exception ex) {
                    
                }
            }

			// Once voted, the totals show and the pickers are hidden with their listeners removed,
			// so a second pick cannot be cast; otherwise the reverse holds.
			if (_picla.hasVoted()) {
				textLeft.setText(_picla.getVotes1Formatted());
				textRight.setText(_picla.getVotes2Formatted());
				textLeft.setVisibility(View.VISIBLE);
				textRight.setVisibility(View.VISIBLE);
				pickerLeftButton.setVisibility(View.GONE);
				pickerRightButton.setVisibility(View.GONE);

				pickerLeftButton.setOnClickListener(null);
				pickerRightButton.setOnClickListener(null);
			} else {
				pickerLeftButton.setOnClickListener(this);
				pickerRightButton.setOnClickListener(this);
				pickerLeftButton.setVisibility(View.VISIBLE);
				pickerRightButton.setVisibility(View.VISIBLE);
				textLeft.setVisibility(View.GONE);
				textRight.setVisibility(View.GONE);
			}

            piclaVoteCountText.setText(_picla.getTotalVoteCountFormatted());
        }
    }

    @Override
	public void onClick(View view) {
        if (view == pickerLeftButton) {
            CastVote(1);
        } else if (view == pickerRightButton) {
            CastVote(2);
        } else if (view == piclaAvatarImage) {
            UserActivity.Launch(getActivity(), _picla.getUser());
        } else if (view == reportButton) {
            ConfirmationDialog.Show(getActivity().getSupportFragmentManager(), this);
        } else if (view.getId() == R.id.ok_button) {
            reportPicla();
        } else if (view == shareButton) {
            _picla.share(getActivity());
        }
    }

    /**
     * Cast a vote for the picla
     * @param vote 1 for the left image, 2 for the right image
     */
    private void CastVote(final int vote) {
    	// 1 fades the right image (piclaImage2); any other value, including 2, fades the left one.
    	if (vote == 1) {
            PiclaAnimation.FadeImage(getActivity(), piclaImage2);
        } else {
        	PiclaAnimation.FadeImage(getActivity(), piclaImage1);
        }
		_picla.setUserVote(vote);
        // Feeds the changed picla back through update and redraws, so the vote area is recomputed
        // from it.
        setPicla(_picla);
        
        PiclaAnimation.Disappear(pickerLeftButton);
        PiclaAnimation.Disappear(pickerRightButton);
    }

    private void setPicla(final Picla picla) {
        _picla.update(picla);
        // A detached fragment skips the redraw, since loadPiclaDetails uses the views and the
        // activity.
        if (getActivity() != null)
            loadPiclaDetails();
    }

    @Override
	public void onStart() {
		super.onStart();

	}

    @Override
    public void onStop() {
        super.onStop();
    }
    
}
