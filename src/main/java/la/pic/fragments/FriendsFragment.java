/*
 * Shows the signed-in user's friends and pending friend requests in one pull-to-refresh expandable
 * list. Each resume and each pull starts two independent GET requests, friends/requests and
 * friends, authenticated with the stored user id. Their results go to the shared
 * FriendRequestAdapter as separate sets. Only the friends request closes the loading indicator and
 * the pull-to-refresh state. Tapping a group opens that user's profile unless the entry is a
 * friend request.
 */
package la.pic.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.util.ArrayList;

import la.pic.BaseActivity;
import la.pic.R;
import la.pic.UserActivity;
import la.pic.adapters.FriendRequestAdapter;
import la.pic.data.ApiConnector;
import la.pic.data.AppData;
import la.pic.entities.User;

public class FriendsFragment extends Fragment implements ExpandableListView.OnGroupClickListener, PullToRefreshBase.OnRefreshListener {

	public static final String TAG = FriendsFragment.class.getSimpleName();
	
    public static FriendsFragment getInstance() {
    	return new FriendsFragment();
    }

	FriendRequestAdapter	friendAdapter;

	ExpandableListView      friendList;

	PullToRefreshExpandableListView friendRefreshView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    if (container == null) {
            return null;
        }
        
		View mainView = inflater.inflate(R.layout.fragment_friends, container, false);

		friendRefreshView = (PullToRefreshExpandableListView) mainView.findViewById(R.id.friend_list);
		friendRefreshView.setOnRefreshListener(this);

		// The adapter and group clicks go on the inner ExpandableListView, while the refresh
		// listener stays on the pull-to-refresh wrapper.
		friendList = friendRefreshView.getRefreshableView();

		friendAdapter = new FriendRequestAdapter(getActivity());

		friendList.setAdapter(friendAdapter);

		friendList.setOnGroupClickListener(this);
		
		ImageView titleImage = (ImageView) getActivity().findViewById(R.id.title_image);
		titleImage.setImageResource(R.drawable.title_friends);
		
		return mainView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Shows the pull indicator programmatically; onRefreshComplete in the friends callback
		// hides it again.
		friendRefreshView.setRefreshing();
		
		UpdateFriendRequests();
		
		UpdateFriends();
	}
	
	private void UpdateFriendRequests() {
		// This request finishes independently of the friends list, so its callback leaves the
		// loading indicator and refresh state alone.
		ApiConnector<User> getFriendRequests = new ApiConnector<User>("friends/requests", ApiConnector.HTTP_GET, new User());
		
		getFriendRequests.setAuthHeader(AppData.getUserId(getActivity()));
		
		getFriendRequests.executeForResultAsync(new ApiConnector.ConnectorListListener<User>() {
			@Override
			public void OnPostExecute(ArrayList<User> result, String errorMessage) {
				// Skips the update when the callback lands after the fragment lost its activity.
				if (getActivity() == null)
					return;
				
				// A null result keeps the requests already in the adapter instead of clearing
				// them.
				if (result != null) {
					friendAdapter.setFriendRequests(result);
				}
				
				if (errorMessage != null) {
					Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void UpdateFriends() {
		((BaseActivity)getActivity()).showLoadingProgress(true);
		
		ApiConnector<User> getFriends = new ApiConnector<User>("friends", ApiConnector.HTTP_GET, new User());

		getFriends.setAuthHeader(AppData.getUserId(getActivity()));
		
		getFriends.executeForResultAsync(new ApiConnector.ConnectorListListener<User>() {
			@Override
			public void OnPostExecute(ArrayList<User> result, String errorMessage) {
				if (getActivity() == null)
					return;
				
				((BaseActivity)getActivity()).showLoadingProgress(false);
				
				// The refresh indicator is closed before the result check, so a failed request
				// clears it too.
				friendRefreshView.onRefreshComplete();
				
				if (result != null) {
					friendAdapter.setFriends(result);
				}
				
				if (errorMessage != null) {
					Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
            int groupPosition, long id) {
    	
    	User user = friendAdapter.getUser(groupPosition);
    	
    	// Friend-request entries do not open a profile; only other users launch UserActivity.
    	if (!user.isFriendRequest()) {
    		UserActivity.Launch(getActivity(), user);
    	}

		// Returning false lets the list keep its default expand or collapse handling for the
		// group.
		return false;
    }
    
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// A pull repeats the same two loads that onResume starts.
		UpdateFriendRequests();
		
		UpdateFriends();
	}
}
