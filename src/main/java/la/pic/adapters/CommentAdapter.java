/*
 * Binds comments into list rows, giving each row a background by its place in the list, and opens
 * the author's profile when the avatar or name is tapped. Its add override merges locally posted
 * comments, which have no send date yet, with the copies the server returns.
 */
package la.pic.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import la.pic.R;
import la.pic.UserActivity;
import la.pic.data.AppData;
import la.pic.entities.Comment;
import la.pic.widgets.CacheImageView;

public class CommentAdapter extends ArrayAdapter<Comment> {

    /**
     * Layout id passed to the constructor, inflated for every row that is not recycled.
     */
    int _resourceId;

	public CommentAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
        _resourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if (convertView == null) {
            row = LayoutInflater.from(getContext()).inflate(_resourceId, parent, false);
		}

		Comment item = getItem(position);

        //pick the background by position so the comments look like one block
        View commentView = row.findViewById(R.id.comment_layout);
        // With one comment it gets bg_inset; with three, position 0 gets the top piece, 1 the
        // middle and 2 the bottom.
        if(getCount() == 1) {
            commentView.setBackgroundResource(R.drawable.bg_inset);
        }else {
            if (position == 0) {
                commentView.setBackgroundResource(R.drawable.comment_back_top);
            } else if (position == getCount() - 1) {
                commentView.setBackgroundResource(R.drawable.comment_back_bottom);
            } else {
                commentView.setBackgroundResource(R.drawable.comment_back_middle);
            }
        }

        CacheImageView avatarImage = (CacheImageView) row.findViewById(R.id.avatar_image);
        TextView usernameText = (TextView) row.findViewById(R.id.username_text);
        TextView messageText = (TextView) row.findViewById(R.id.message_text);

        usernameText.setText(item.getUser().getDisplayName());
        messageText.setText(item.getMessage());
        AppData.loadAvatar(item.getUser(), avatarImage);
        // The listener keeps the row position and looks the comment up again when tapped.
        OnRowClickListener clickListener = new OnRowClickListener(position);
        avatarImage.setOnClickListener(clickListener);
        usernameText.setOnClickListener(clickListener);

        return row;
	}

    /**
     * A comment with a send date is dropped if any row has an equal date, and if an unsent row
     * with the same message comes first, that row takes the server's date instead of a new row
     * being added. For example, a local "hi" with no date is later fetched with date D: the local
     * row gets D, and a second fetch of D is then dropped.
     */
    @Override
    public void add(Comment comment) {

        //always add locally added comments
        if(comment.getDateSent() == null){
            super.add(comment);
        }
        //prevent adding duplicates that where on the server
        //and were just added locally
        for(int i = 0; i< getCount(); i++){
            Comment item = getItem(i);
            if(item.getDateSent() != null &&
                    item.getDateSent().equals(comment.getDateSent()))
                return;

            //The comment may also contain the same message but sent at a later time
            //So check to see if the message is the same
            if(item.getDateSent() == null &&
                    item.getMessage().equals(comment.getMessage())){
                item.setDateSent(comment.getDateSent());
                return;
            }
        }
        super.add(comment);
    }

    class OnRowClickListener implements View.OnClickListener{
        private int _position;
        public OnRowClickListener(int position){
            super();
            _position = position;
        }

        @Override
        public void onClick(View view) {
            Comment comment = getItem(_position);
            UserActivity.Launch(getContext(), comment.getUser());
        }
    }
}
