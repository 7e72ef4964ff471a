/*
 * Builds the slide-out navigation menu as an expandable list with navigation buttons in its
 * header, the signed-in user's profile summary in its footer, and the adapter's users and friend
 * requests as its groups. On every resume the footer is filled at once from values stored in
 * AppData, then refreshed from the "me" endpoint, and the friend request list is reloaded from
 * "friends/requests". A button click launches its activity unless the host already is that
 * activity, and always closes the menu through the host, which must be a BaseActivity.
 */
package la.pic.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import la.pic.BaseActivity;
import la.pic.CreateActivity;
import la.pic.FindFriendsActivity;
import la.pic.FriendsActivity;
import la.pic.MainActivity;
import la.pic.PicdActivity;
import la.pic.R;
import la.pic.SettingsActivity;
import la.pic.UserActivity;
import la.pic.adapters.FriendRequestAdapter;
import la.pic.data.ApiConnector;
import la.pic.data.AppData;
import la.pic.entities.Profile;
import la.pic.entities.User;
import la.pic.widgets.CacheImageView;

public class MenuFragment extends Fragment implements View.OnClickListener, ExpandableListView.OnGroupClickListener
{
	public static final String TAG = MenuFragment.class.getSimpleName();
	
	/**
	 * Adapter is filled asynchronously by UpdateFriendRequests and read back by onGroupClick to
	 * map a group position to a User.
	 */
	private ExpandableListView menuList;
	private FriendRequestAdapter menuAdapter;
	
	/**
	 * Header views are matched by reference in onClick, so they must be the same instances that
	 * received this fragment as click listener.
	 */
	Button homeButton, picdButton, createButton, friendsButton, findFriendsButton, settingsButton;
	TextView usernameText, displayNameText, picdText, rebelText, popularText;
	CacheImageView avatarImage;
	View profileLayout;
	
	/**
	 * Takes no arguments, so the fragment carries no state across recreation besides what AppData
	 * holds.
	 */
	public static MenuFragment getInstance()
	{		
		return new MenuFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// A null container means there is no parent to show in, so no view is built and none of
		// the view fields are assigned.
		if(container == null)
            return null;
		
        View v = inflater.inflate(R.layout.fragment_menu, container, false);
        menuList = (ExpandableListView)v.findViewById(R.id.menu_list);
        if(menuList != null)
        {
	        // Inflated against menuList for layout params but not attached, since addHeaderView
	        // and addFooterView do the attaching.
	        View header = inflater.inflate(R.layout.header_menu, menuList, false);
	        View footer = inflater.inflate(R.layout.footer_menu, menuList, false);
	        
	        // Header and footer are added before setAdapter further down; on older Android
	        // releases ListView throws if a header is added after an adapter is set.
	        menuList.addHeaderView(header);
	        menuList.addFooterView(footer);
	        
	        homeButton = (Button)header.findViewById(R.id.home_button);
	        picdButton = (Button)header.findViewById(R.id.picd_button);
	        createButton = (Button)header.findViewById(R.id.create_button);
	        friendsButton = (Button)header.findViewById(R.id.friends_button);
	        findFriendsButton = (Button)header.findViewById(R.id.find_friends_button);
	        settingsButton = (Button)header.findViewById(R.id.settings_button);
	        
	        usernameText = (TextView)footer.findViewById(R.id.username_text);
	        displayNameText = (TextView)footer.findViewById(R.id.display_name_text);
	        popularText = (TextView)footer.findViewById(R.id.popular_text);
	        rebelText = (TextView)footer.findViewById(R.id.rebel_text);
	        picdText = (TextView)footer.findViewById(R.id.picd_text);
	        avatarImage = (CacheImageView)footer.findViewById(R.id.avatar_image);
	        profileLayout = footer.findViewById(R.id.profile_layout);
	        
	        homeButton.setOnClickListener(this);
	        picdButton.setOnClickListener(this);
	        createButton.setOnClickListener(this);
	        friendsButton.setOnClickListener(this);
	        findFriendsButton.setOnClickListener(this);
	        settingsButton.setOnClickListener(this);
	        profileLayout.setOnClickListener(this);
	        
	        // Disables the button for the screen already showing, checked in else-if order so at
	        // most one is disabled; the settings button has no case here, and onClick handles a
	        // same-screen tap by showing it pressed.
	        if(getActivity() instanceof MainActivity)
	        	homeButton.setEnabled(false);
	        else if(getActivity() instanceof CreateActivity)
	        	createButton.setEnabled(false);
	        else if(getActivity() instanceof FriendsActivity)
	        	friendsButton.setEnabled(false);
	        else if(getActivity() instanceof FindFriendsActivity)
	        	findFriendsButton.setEnabled(false);
	        else if(getActivity() instanceof PicdActivity)      	
	        	picdButton.setEnabled(false);
        }
        
        // Adapter starts empty until the friend request call in onResume returns.
        menuAdapter = new FriendRequestAdapter(getActivity());
        menuList.setAdapter(menuAdapter);
        
        menuList.setOnGroupClickListener(this);
		
		return v;
	}
	
	/**
	 * Casts the host, so a host that is not a BaseActivity makes this throw ClassCastException.
	 */
	private void dismissMenu()
	{
		((BaseActivity)getActivity()).dismissMenu();
	}
	
	@Override
	public void onClick(View v) 
	{
		// Each branch launches its activity only from a different host, otherwise just shows the
		// button pressed; the menu is dismissed in both cases.
		if(v == homeButton)
		{
			if(!(getActivity() instanceof MainActivity))
				MainActivity.Launch(getActivity());
			else
				homeButton.setPressed(true);
			dismissMenu();
		}
		else if(v == createButton)
		{
			if(!(getActivity() instanceof CreateActivity))
				CreateActivity.Launch(getActivity());
			else
				createButton.setPressed(true);
			dismissMenu();
		}
		else if(v == friendsButton)
		{
			if(!(getActivity() instanceof FriendsActivity))
				FriendsActivity.Launch(getActivity());
			else
				friendsButton.setPressed(true);
			dismissMenu();
		}
		else if(v == picdButton)
		{
			if(!(getActivity() instanceof PicdActivity))
				PicdActivity.Launch(getActivity());
			else
				picdButton.setPressed(true);
			dismissMenu();
		}
		else if(v == findFriendsButton)
		{
			if(!(getActivity() instanceof FindFriendsActivity))
				FindFriendsActivity.Launch(getActivity());
			else
				findFriendsButton.setPressed(true);
			dismissMenu();
		}
		else if(v == settingsButton)
		{
			if(!(getActivity() instanceof SettingsActivity))
				SettingsActivity.Launch(getActivity());
			else
				settingsButton.setPressed(true);
			dismissMenu();
		}
		else if(v == profileLayout)
		{
			// The profile row always opens the current user's page, even when that page is already
			// the host.
			UserActivity.Launch(getActivity(), AppData.getCurrentUser(getActivity()));
			dismissMenu();
		}
	}
	
	@Override
	public void onResume()
	{
		// Both refreshes run on every resume, so coming back from settings or a profile page shows
		// up-to-date values.
		super.onResume();
		UpdateProfile();
		UpdateFriendRequests();
	}
	
	private void UpdateFriendRequests()
	{
		ApiConnector<User> getFriendRequests = new ApiConnector<User>("friends/requests", ApiConnector.HTTP_GET, new User());
		// Requests are authorised with the user id stored in AppData.
		getFriendRequests.setAuthHeader(AppData.getUserId(getActivity()));
		getFriendRequests.executeForResultAsync(new ApiConnector.ConnectorListListener<User>() 
		{
			@Override
			public void OnPostExecute(ArrayList<User> result, String errorMessage) 
			{
				// getActivity is null once the fragment is detached, so a late response is
				// dropped; a null result keeps the previous list, and an error message is shown
				// independently of the result.
				if(getActivity() != null)
				{
					if(result != null)
						menuAdapter.setFriendRequests(result);
					if(errorMessage != null)
						Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
				}				
			}
		});
	}
	
	/**
	 * Fills the footer in two steps: stored values immediately, then the server's profile once the
	 * async call returns.
	 */
	private void UpdateProfile()
	{
		usernameText.setText(AppData.getUsername(getActivity()));
		displayNameText.setText(AppData.getDisplayName(getActivity()));
		AppData.loadAvatar(AppData.getCurrentProfile(getActivity()), avatarImage);
		picdText.setText(AppData.getTotalVoteCount(getActivity()));
		// Percentages are shown as plain numbers with a sign appended, e.g. 42 becomes "42%".
		rebelText.setText(String.valueOf(AppData.getRebelPercentage(getActivity()))+"%");
		popularText.setText(String.valueOf(AppData.getPopularPercentage(getActivity()))+"%");
		
		ApiConnector<Profile> getProfile = new ApiConnector<Profile>("me", ApiConnector.HTTP_GET, new Profile());
		getProfile.setAuthHeader(AppData.getUserId(getActivity()));
		getProfile.executeForResultAsync(new ApiConnector.ConnectorResultListener<Profile>() 
		{
			@Override
			public void OnPostExecute(Profile result, String errorMessage) 
			{
				if(getActivity() != null)
				{
					if(result != null)
					{
						// Stores the fresh profile first so the next cached fill, here or
						// elsewhere, reads the new values.
						AppData.setProfile(getActivity(), result);
						usernameText.setText(result.getUsername());
						displayNameText.setText(result.getDisplayName());
						AppData.loadAvatar(result, avatarImage);
						picdText.setText(result.getTotalVoteCountFormatted());
						rebelText.setText(String.valueOf(result.getVotesRebelPercentage())+"%");
						popularText.setText(String.valueOf(result.getVotesPopularPercentage())+"%");
					}

					if(errorMessage != null)
						Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
				}				
			}
		});
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) 
	{
		// Friend request entries do not open a profile; returning false leaves expand and collapse
		// to the list's default handling.
		User user = menuAdapter.getUser(groupPosition);
		if(!user.isFriendRequest())
			UserActivity.Launch(getActivity(), user);
		
		return false;
	}
}
