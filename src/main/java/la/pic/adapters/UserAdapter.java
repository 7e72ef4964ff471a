/*
 * Binds User entries to list rows with username, display name, avatar and an add-friend button,
 * and shows a section header on the first row only. Tapping a row opens that user's profile
 * through UserActivity. Tapping add-friend disables the button and sends a friend request through
 * ApiConnector, reporting only errors.
 */
package la.pic.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import la.pic.R;
import la.pic.UserActivity;
import la.pic.data.ApiConnector;
import la.pic.data.AppData;
import la.pic.entities.User;
import la.pic.widgets.CacheImageView;

public class UserAdapter extends ArrayAdapter<User> {
	
	int _resourceId;
	/**
	 * Chooses the first row's header: "RESULTS" when true, "SUGGESTED" otherwise.
	 */
	boolean _isSearch;
	
	public UserAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this._resourceId = textViewResourceId;
	}

	public void isSearch(boolean value) {
		_isSearch = value;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		
		if(row == null) {
			row = LayoutInflater.from(getContext()).inflate(_resourceId, parent, false);
		}
		
		User item = getItem(position);
		
		TextView usernameText = (TextView)row.findViewById(R.id.username_text);
		TextView displayNameText = (TextView)row.findViewById(R.id.display_name_text);
		CacheImageView avatarImage = (CacheImageView)row.findViewById(R.id.avatar_image);
		Button addFriendButton = (Button)row.findViewById(R.id.add_friend_button);
		TextView titleText = (TextView)row.findViewById(R.id.title_text);
		
		// Only position 0 shows the header; other rows hide it because a recycled row may have
		// shown it.
		if(position == 0) {
			if(_isSearch) {
				titleText.setText("RESULTS");
			} else {
				titleText.setText("SUGGESTED");
			}
			titleText.setVisibility(View.VISIBLE);
		} else {
			titleText.setVisibility(View.GONE);
		}
		
		// Friends and users with a pending request get no add button.
		if(item.isFriend() || item.isFriendRequest()) {
			addFriendButton.setVisibility(View.GONE);
		} else {
			addFriendButton.setVisibility(View.VISIBLE);
			// Re-enabled because the row may be recycled from one whose button was disabled by an
			// earlier tap.
			addFriendButton.setEnabled(true);
			// A new listener on each bind keeps the stored position matched to the user now shown.
			addFriendButton.setOnClickListener(new AddFriendClickListener(position));
		}
		
		usernameText.setText(item.getUsername());
		displayNameText.setText(item.getDisplayName());
		
		AppData.loadAvatar(item, avatarImage);
		
		row.setOnClickListener(new RowClickListener(position));
		
		return row;
	}
	
	class AddFriendClickListener implements View.OnClickListener {
		
		int position;
		
		public AddFriendClickListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View view) {
			// The button is disabled and the confirmation toast shows at once, before the server
			// replies; the request POSTs to "friends/" plus the username.
			User user = getItem(position);
			view.setEnabled(false);
			Toast.makeText(getContext(), "Friend request sent!", Toast.LENGTH_SHORT).show();
			ApiConnector<User> friendRequest = new ApiConnector<User>("friends/" + user.getUsername(), ApiConnector.HTTP_POST, new User());
	    	friendRequest.setAuthHeader(AppData.getUserId(getContext()));
			friendRequest.executeForResultAsync(new ApiConnector.ConnectorResultListener<User>() {
				@Override
				public void OnPostExecute(User result, String errorMessage) {
					// Only errors are reported. The toast is skipped if the adapter's context is
					// gone by the time the reply arrives.
					if(errorMessage != null) {
						if(getContext() != null) {
							Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		}
	}
	
	/**
	 * Opens the profile of the user at the position stored when the row was bound.
	 */
	class RowClickListener implements View.OnClickListener {
		
		int position;
		
		public RowClickListener(int position) {
			this.position = position;
		}
		@Override
		public void onClick(View view) {
			User user = getItem(position);
			UserActivity.Launch(getContext(), user);
		}
	}
}
