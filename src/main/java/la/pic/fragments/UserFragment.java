/*
 * Shows a user's profile: a header with avatar, names, picla count and the block, report and
 * friend actions, above a pull-to-refresh list of that user's piclas that loads in pages of ten.
 * loadUserDetails redraws the header from _user; each action first changes _user's flags, redraws,
 * then sends its request, showing only errors. getUserPiclas is the single loader, reached from
 * onResume, the adapter's last-item callback, pull-to-refresh and a successful unblock, and the
 * getUserPiclas field keeps a second request from starting while one is running. Changed piclas
 * returned from PiclaActivity are merged in through onActivityResult.
 */
package la.pic.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import la.pic.BaseActivity;
import la.pic.PiclaActivity;
import la.pic.R;
import la.pic.adapters.PiclaAdapter;
import la.pic.animation.PiclaAnimation;
import la.pic.data.ApiConnector;
import la.pic.data.AppData;
import la.pic.entities.Picla;
import la.pic.entities.User;
import la.pic.widgets.CacheImageView;

public class UserFragment extends Fragment implements View.OnClickListener, PiclaAdapter.OnLastItemListener,
        PullToRefreshBase.OnRefreshListener {
    public static final String TAG = UserFragment.class.getSimpleName();

    /**
     * The request in flight, or null; its callback sets it back to null, which lets the next page
     * be requested.
     */
    private ApiConnector<Picla> getUserPiclas;
    User _user;
    /**
     * Whether the action panel is expanded; toggleSettings flips it.
     */
    boolean showSettings;

    PullToRefreshListView piclaRefreshList;
    ListView piclaList;
    PiclaAdapter piclaAdapter;
    CacheImageView avatarImage;
    TextView usernameText, displayNameText;
    TextView piclaCountText;
    Button blockButton;
    Button reportButton;
    Button addFriendButton;
    Button friendButton;
    ImageButton settingsButton;

    View actionLayout;

    View ratingLayout;
    ImageView yourRatingImage;
    ImageView theirRatingImage;

    public static UserFragment getInstance(User user) {
        final UserFragment fragment = new UserFragment();
        // The user is kept only in this field, not in the arguments, so a fragment the system
        // recreates has a null _user and both loadUserDetails and getUserPiclas then do nothing.
        fragment._user = user;
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View layout = null;
        if (container != null) {
            layout = inflater.inflate(R.layout.fragment_user, container, false);
            piclaRefreshList = (PullToRefreshListView) layout.findViewById(R.id.picla_list);
            piclaRefreshList.setOnRefreshListener(this);

            piclaList = piclaRefreshList.getRefreshableView();

            // Footer and header are added before setAdapter; older Android versions require header
            // views to be added before the adapter is set.
            piclaList.addFooterView(inflater.inflate(R.layout.footer_piclas, piclaList, false));

            final View header = inflater.inflate(R.layout.header_user, piclaList, false);
            actionLayout = header.findViewById(R.id.action_layout);
            ratingLayout = header.findViewById(R.id.rating_layout);

            avatarImage = (CacheImageView) header.findViewById(R.id.avatar_image);
            usernameText = (TextView) header.findViewById(R.id.username_text);
            displayNameText = (TextView) header.findViewById(R.id.display_name_text);
            piclaCountText = (TextView) header.findViewById(R.id.picla_count_text);
            settingsButton = (ImageButton) header.findViewById(R.id.settings_button);
            settingsButton.setOnClickListener(this);
            blockButton = (Button) header.findViewById(R.id.block_button);
            reportButton = (Button) header.findViewById(R.id.report_button);
            addFriendButton = (Button) header.findViewById(R.id.add_friend_button);
            friendButton = (Button) header.findViewById(R.id.friend_button);

            blockButton.setOnClickListener(this);
            reportButton.setOnClickListener(this);
            addFriendButton.setOnClickListener(this);
            friendButton.setOnClickListener(this);

            yourRatingImage = (ImageView) header.findViewById(R.id.your_rating_image);
            theirRatingImage = (ImageView) header.findViewById(R.id.their_rating_image);

            piclaList.addHeaderView(header);

            piclaAdapter = new PiclaAdapter(getActivity(), R.layout.list_picla, this, false);
            // The adapter's last-item callback drives loading of further pages through OnLastItem.
            piclaAdapter.setOnLastItemListener(this);
            piclaList.setAdapter(piclaAdapter);

            AppData.overrideFonts(piclaCountText);

            // The header fills at once; the list waits for onResume.
            loadUserDetails();
        }
        return layout;
    }

    private void loadUserDetails() {
        if (_user != null) {
            usernameText.setText(_user.getUsername());
            displayNameText.setText(_user.getDisplayName());
            AppData.loadAvatar(_user, avatarImage);
            piclaCountText.setText(String.valueOf(_user.getPiclasTotal()));

            if (_user.isBlocked()) {
                blockButton.setText("UNBLOCK");
            } else {
                blockButton.setText("BLOCK");
            }

            // The report button is only ever disabled here, so once reported it stays disabled for
            // this view.
            if (_user.isReported()) {
                reportButton.setEnabled(false);
            }

            // A non-friend other than yourself gets the add-friend button and no ratings; a
            // friend, or your own profile even if not flagged as a friend, gets the rating layout.
            if (!_user.isFriend()
                    && !_user.getUsername().equals(AppData.getUsername(getActivity()))) {
                addFriendButton.setVisibility(View.VISIBLE);
                ratingLayout.setVisibility(View.GONE);
                yourRatingImage.setVisibility(View.GONE);
                theirRatingImage.setVisibility(View.GONE);
                
                friendButton.setText(R.string.add_friend_button);
                friendButton.setBackgroundResource(R.drawable.button_aqua);
            } else {
                addFriendButton.setVisibility(View.GONE);
                ratingLayout.setVisibility(View.VISIBLE);
                
                friendButton.setText("UN FRIEND");
                friendButton.setBackgroundResource(R.drawable.button_dark);

                // Your avatar is placed at your popularity percentage, theirs at their own; on
                // your own profile their image and the settings button are hidden.
                AppData.loadAvatar(AppData.getCurrentUser(getActivity()), yourRatingImage);
                AppData.setRatingPosition(getActivity(), yourRatingImage,
                        AppData.getPopularPercentage(getActivity()));
                if (_user.getUsername().equals(AppData.getUsername(getActivity()))) {
                    theirRatingImage.setVisibility(View.GONE);
                    settingsButton.setVisibility(View.INVISIBLE);
                } else {
                    AppData.loadAvatar(_user, theirRatingImage);
                    AppData.setRatingPosition(getActivity(), theirRatingImage,
                            _user.getVotesPopularPercentage());
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume; with items listed it loads the next page only when the count is a
        // multiple of 10, so 20 items fetch a third page while 14 do nothing.
        getUserPiclas();
    }

    /**
     * Get a list of the user's piclas from the server
     */
    private void getUserPiclas() {
        // A request still running for a list that has since been cleared is replaced.
        if (getUserPiclas != null && piclaAdapter.getCount() == 0) {
            // A request started before the list was cleared is cancelled and dropped so a fresh
            // first-page request can take its place.
            getUserPiclas.cancel(true);
            getUserPiclas = null;
        }
        if (getUserPiclas == null && _user != null) {
            String url = "users/" + _user.getUsernameEncoded();
            // Paging: a count that is not a whole number of 10-item pages means the last page was
            // already reached. For example, 7 or 13 items return at once, while 10 items request
            // the next page starting from the last item's publish date.
            if (piclaAdapter.getCount() > 0) {
                if (piclaAdapter.getCount() % 10 != 0)
                    return;
                final Picla picla = piclaAdapter.getLastItem();
                // The e parameter carries the publish date of the last listed picla, so the server
                // continues after it.
                url += "?e=" + picla.getDatePublished();
            } else {
                // The refresh spinner shows only for a first-page load.
                piclaRefreshList.setRefreshing();
            }
            ((BaseActivity) getActivity()).showLoadingProgress(true);

            getUserPiclas = new ApiConnector<Picla>(url, ApiConnector.HTTP_GET, new Picla());
            getUserPiclas.setAuthHeader(AppData.getUserId(getActivity()));

            getUserPiclas.executeForResultAsync(new ApiConnector.ConnectorListListener<Picla>() {
                @Override
                public void OnPostExecute(final ArrayList<Picla> result, final String errorMessage) {
                    // Runs whatever the outcome; clearing the field lets the next page be
                    // requested even after a failure.
                    piclaRefreshList.onRefreshComplete();
                    getUserPiclas = null;
                    if (getActivity() != null) {
                        ((BaseActivity) getActivity()).showLoadingProgress(false);
                        // a page that was loading when the user was blocked stays out
                        if (result != null && !_user.isBlocked()) {
                            piclaAdapter.addSet(result);
                            // The count is taken from the author of the first returned picla
                            // rather than from _user.
                            if (result.size() > 0) {
                                final Picla first = result.get(0);
                                piclaCountText.setText(String.valueOf(first.getUser()
                                        .getPiclasTotal()));
                            }
                        }
                        // The error toast is independent of the result, so a page can be added and
                        // an error shown together.
                        if (errorMessage != null)
                            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if (view == settingsButton) {
            toggleSettings();
        } else if (view == addFriendButton) {
            addFriend();
        } else if (view == friendButton) {
            // The friend button toggles on the current flag: unfriend a friend, otherwise send a
            // request.
            if (_user.isFriend())
                unFriend();
            else
                addFriend();
        } else if (view == blockButton) {
            if (_user.isBlocked())
                unblockUser();
            else
                blockUser();
        } else if (view == reportButton) {
            reportUser();
        }
    }

    /**
     * Report the user to the server
     */
    private void reportUser() {
        Toast.makeText(getActivity(), "User reported", Toast.LENGTH_SHORT).show();
        
        // The flag is set before the request, so the header changes at once; a server error only
        // shows a toast and the flag is not restored.
        _user.isReported(true);
        loadUserDetails(); // update the options on the page
        
        ApiConnector<User> report = new ApiConnector<User>(
                "report/" + _user.getUsernameEncoded(), ApiConnector.HTTP_POST, new User());
        report.setAuthHeader(AppData.getUserId(getActivity()));
        
        report.executeForResultAsync(new ApiConnector.ConnectorResultListener<User>() {
            @Override
            public void OnPostExecute(final User result, final String errorMessage) {
                if (errorMessage != null && getActivity() != null)
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Block the user from showing their piclas
     */
    private void blockUser() {
        Toast.makeText(getActivity(), "User blocked", Toast.LENGTH_SHORT).show();
        
        // Marking the user blocked also makes a page still in flight be dropped in getUserPiclas's
        // callback.
        _user.isBlocked(true);
        loadUserDetails(); // update the options on the page
        
        piclaAdapter.clear(); // this user is blocked; don't show their piclas
        
        ApiConnector<User> block = new ApiConnector<User>(
                "block/" + _user.getUsernameEncoded(), ApiConnector.HTTP_POST, new User());
        block.setAuthHeader(AppData.getUserId(getActivity()));
        
        block.executeForResultAsync(new ApiConnector.ConnectorResultListener<User>() {
            @Override
            public void OnPostExecute(final User result, final String errorMessage) {
                if (errorMessage != null && getActivity() != null)
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Remove the block on the user
     */
    private void unblockUser() {
        Toast.makeText(getActivity(), "User unblocked", Toast.LENGTH_SHORT).show();
        
        _user.isBlocked(false);
        loadUserDetails(); // update the options on the page
        piclaAdapter.clear(); // their piclas load again from the first page
        
        ApiConnector<User> unblock = new ApiConnector<User>(
                "block/" + _user.getUsernameEncoded(), ApiConnector.HTTP_DELETE, new User());
        unblock.setAuthHeader(AppData.getUserId(getActivity()));
        
        unblock.executeForResultAsync(new ApiConnector.ConnectorResultListener<User>() {
            @Override
            public void OnPostExecute(final User result, final String errorMessage) {
            	if (getActivity() != null) {
            		// Piclas reload only when the server returned a result; the list was cleared
            		// above, so loading starts from the first page.
            		if (result != null) {
            			if (getActivity() != null)
            				getUserPiclas();
            		}
            		if (errorMessage != null) {
            			Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            		}
            	}
            }
        });
    }

    /**
     * Add the user to your friends on the server
     */
    private void addFriend() {
        // Both friend buttons are disabled while the request is sent; nothing in this class
        // enables them again or sets the friend flag.
        addFriendButton.setEnabled(false);
        friendButton.setEnabled(false);
        Toast.makeText(getActivity(), "Friend request sent!", Toast.LENGTH_SHORT).show();
        
        ApiConnector<User> friendRequest = new ApiConnector<User>(
                "friends/" + _user.getUsernameEncoded(), ApiConnector.HTTP_POST, new User());
        friendRequest.setAuthHeader(AppData.getUserId(getActivity()));

        friendRequest.executeForResultAsync(new ApiConnector.ConnectorResultListener<User>() {
            @Override
            public void OnPostExecute(final User result, final String errorMessage) {
                if (errorMessage != null && getActivity() != null)
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Remove the user from your friends on the server
     */
    private void unFriend() {
        Toast.makeText(getActivity(), "Friend Removed", Toast.LENGTH_SHORT).show();
        
        // Clearing the flag and redrawing brings back the add-friend button and hides the ratings.
        _user.isFriend(false);
        loadUserDetails(); // update the options on the page
        
        ApiConnector<User> unfriend = new ApiConnector<User>(
                "friends/" + _user.getUsernameEncoded(), ApiConnector.HTTP_DELETE, new User());
        unfriend.setAuthHeader(AppData.getUserId(getActivity()));

        unfriend.executeForResultAsync(new ApiConnector.ConnectorResultListener<User>() {
            @Override
            public void OnPostExecute(final User result, final String errorMessage) {
                if (errorMessage != null && getActivity() != null)
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
    
    /**
     * Show or hide the settings options at the top of the page
     */
    private void toggleSettings() {
        // Each tap alternates between collapsing and expanding the action panel, switching the
        // settings icon to match.
        if (showSettings) {
            PiclaAnimation.Collapse(actionLayout);

            settingsButton.setImageResource(R.drawable.button_settings);
            showSettings = false;
        } else {
            PiclaAnimation.Expand(actionLayout, 54);

            settingsButton.setImageResource(R.drawable.button_settings_down);
            showSettings = true;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	// Only successful results of the picla activity request are handled; the returned piclas
    	// are handed to the adapter to update the listed entries.
    	if (requestCode == PiclaActivity.PICLA_ACTIVITY_REQUEST && resultCode == Activity.RESULT_OK) {
    		final ArrayList<Picla> piclas = data.getParcelableArrayListExtra(Picla.TAG);
            piclaAdapter.updatePiclas(piclas);
    	}
    }
    
    @Override
    public void OnLastItem() {
        // Called by the adapter when the last item is reached; the paging rule in getUserPiclas
        // decides whether anything loads.
        getUserPiclas();
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // Clearing the list makes the next request start from the newest page, in place of any
        // request still in flight.
        piclaAdapter.clear();
        getUserPiclas();
    }
}
