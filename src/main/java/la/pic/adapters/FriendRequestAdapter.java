/*
 * Shows pending friend requests followed by friends in one expandable list, where each group row
 * is a user and a user flagged as a request has one child row holding accept and decline buttons.
 * Group positions index the requests list first and then the friends list. Accept and decline
 * change the user's flags and redraw at once, then send a POST or DELETE for that username and
 * restore the flags if the server returns no result.
 */
package la.pic.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import la.pic.R;
import la.pic.UserActivity;
import la.pic.data.ApiConnector;
import la.pic.data.AppData;
import la.pic.entities.User;
import la.pic.widgets.CacheImageView;

public class FriendRequestAdapter extends BaseExpandableListAdapter {

    /**
     * Requests come first in group order; setFriendRequests replaces this reference with the
     * caller's list.
     */
    private ArrayList<User> _friendRequests;
    private ArrayList<User> _friends;
    /**
     * Used for inflating rows, launching profiles, reading the stored user id and showing toasts.
     */
    Context context;

    public FriendRequestAdapter(Context context){
        super();
        this.context = context;
        _friendRequests = new ArrayList<>();
        _friends = new ArrayList<>();
    }

    @Override
    public int getGroupCount() {
        // Every user in either list is one group, so the count is the sum of both sizes.
        return _friendRequests.size() + _friends.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // Children follow the user's flag rather than which list holds it, so accepting or
        // declining clears the flag and the expanded buttons vanish while the user keeps the same
        // position.
        User user = (User) getGroup(groupPosition);

        return user.isFriendRequest() ? 1 : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // With 2 requests and 3 friends, position 1 is the second request and position 3 is
        // _friends.get(1).
        return groupPosition < _friendRequests.size() ?
                _friendRequests.get(groupPosition) :
                _friends.get(groupPosition - _friendRequests.size());
    }

    public User getUser(int groupPosition){
        return (User) getGroup(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // No child data object exists; the child row only carries the buttons and uses the group
        // position.
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group and child id is 0; hasStableIds returning false tells the list not to rely
        // on them.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int position, boolean isExpanded, View convertView, ViewGroup parent) {

        View row = convertView;

        if (convertView == null) {
            row = LayoutInflater.from(context).inflate(R.layout.list_user, parent, false);
        }

        User item = getUser(position);

        TextView usernameText = (TextView) row.findViewById(R.id.username_text);
        TextView displayNameText = (TextView) row.findViewById(R.id.display_name_text);
        CacheImageView avatarImage = (CacheImageView) row.findViewById(R.id.avatar_image);
        TextView titleText = (TextView) row.findViewById(R.id.title_text);

        usernameText.setText(item.getUsername());
        displayNameText.setText(item.getDisplayName());
        // In a group row only the avatar is wired to the listener, which opens that user's
        // profile.
        ActionClickListener actionClickListener = new ActionClickListener(position, row);
        avatarImage.setOnClickListener(actionClickListener);

        AppData.loadAvatar(item, avatarImage);

        // The headings follow the two lists, not the flags that accept and decline change, so with
        // no requests the list opens under the friends heading.
        if(position == 0){
            titleText.setText(_friendRequests.isEmpty() ? R.string.heading_friends : R.string.heading_friend_requests);
            titleText.setVisibility(View.VISIBLE);
        }else {
            // The friends heading also goes above the first friend after the requests. Other
            // rows set GONE, since a recycled row may still show a heading.
            if(position == _friendRequests.size()){
                titleText.setText(R.string.heading_friends);
                titleText.setVisibility(View.VISIBLE);
            }else{
                titleText.setVisibility(View.GONE);
            }
        }

        return row;
    }

    @Override
    public View getChildView(int position, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View row = convertView;

        if (convertView == null) {
            row = LayoutInflater.from(context).inflate(R.layout.expand_friend_request, parent, false);
        }

        // The listener gets the group position, so the buttons act on the user of the expanded
        // group.
        ActionClickListener actionClickListener = new ActionClickListener(position, row);
        View acceptButton =  row.findViewById(R.id.accept_button);
        View declineButton = row.findViewById(R.id.decline_button);

        acceptButton.setOnClickListener(actionClickListener);
        declineButton.setOnClickListener(actionClickListener);

        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Keeps the given list as is and redraws; friend positions shift by the new size.
     */
    public void setFriendRequests(ArrayList<User> friendRequests){
        _friendRequests = friendRequests;
        notifyDataSetChanged();
    }

    public void setFriends(ArrayList<User> friends){
        _friends = friends;
        notifyDataSetChanged();
    }

    /**
     * Dispatches a click by comparing the clicked view with the avatar and buttons it found in its
     * own row by id; a view absent from that row is null and never matches.
     */
    private class ActionClickListener implements View.OnClickListener{

        private int _position;
        private View _userView;
        private View _acceptView;
        private View _declineView;
        private View _rowView;

        public ActionClickListener(int position, View rowView){
            _position = position;
            _rowView = rowView;
            _userView = rowView.findViewById(R.id.avatar_image);
            _acceptView = rowView.findViewById(R.id.accept_button);
            _declineView = rowView.findViewById(R.id.decline_button);
        }

        @Override
        public void onClick(View view) {
            if(view == _userView){
                ShowUserProfile();
            }
            if(view == _acceptView){
                AcceptFriendRequest();
            }

            if(view == _declineView){
                DeclineFriendRequest();
            }
        }

        private void ShowUserProfile(){
            User user = getUser(_position);
            UserActivity.Launch(context, user);
        }

        /**
         * Marks the user as a friend and no longer a request before sending the POST, so the
         * buttons disappear at once; a null result puts both flags back and asks the user to
         * retry.
         */
        private void AcceptFriendRequest(){
            final User user = getUser(_position);
            user.isFriend(true);
            user.isFriendRequest(false);
            notifyDataSetChanged();

            // The request goes to friends/ plus the encoded username, with an empty User as body
            // and the stored user id as auth header.
            ApiConnector<User> acceptRequest = new ApiConnector<>("friends/" + user.getUsernameEncoded(), ApiConnector.HTTP_POST, new User());
            acceptRequest.setAuthHeader(AppData.getUserId(context));
            acceptRequest.executeForResultAsync(new ApiConnector.ConnectorResultListener<User>() {
                @Override
                public void OnPostExecute(User result, String errorMessage) {
                    // An error message is shown in its own toast, so a null result with a message
                    // gives two toasts.
                    if (context != null) {
                        if (result == null) {
                            user.isFriend(false);
                            user.isFriendRequest(true);
                            notifyDataSetChanged();
                            Toast.makeText(context, "Accept failed, try again", Toast.LENGTH_LONG).show();
                        }
                        if(errorMessage != null){
                            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }

        /**
         * Decline clears only the request flag and sends a DELETE; isFriend is left unchanged, and
         * a null result restores the request flag.
         */
        private void DeclineFriendRequest(){
            final User user = getUser(_position);
            user.isFriendRequest(false);
            notifyDataSetChanged();

            ApiConnector<User> declineRequest = new ApiConnector<>("friends/" + user.getUsernameEncoded(), ApiConnector.HTTP_DELETE, new User());
            declineRequest.setAuthHeader(AppData.getUserId(context));
            declineRequest.executeForResultAsync(new ApiConnector.ConnectorResultListener<User>() {
                @Override
                public void OnPostExecute(User result, String errorMessage) {

                    if (context != null) {
                        if (result == null) {
                            user.isFriendRequest(true);
                            notifyDataSetChanged();
                            Toast.makeText(context, "Decline failed, try again", Toast.LENGTH_LONG).show();
                        }
                        if(errorMessage != null){
                            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    }

}
