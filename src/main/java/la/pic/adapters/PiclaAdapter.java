/*
 * Binds each Picla poll to a list row showing its two images, title, author, vote counts and an
 * optional first comment, and handles taps on the row and its controls. getView rebuilds all row
 * state from the item on every bind, then attaches a fresh OnRowClickListener that sends votes and
 * dismissals to the server through ApiConnector. Paging runs through OnLastItemListener: binding
 * the last row asks for more, addSet appends the page, and an empty page marks the list complete
 * until clear(). A LocationClient, connected between onStart and onStop, supplies the coordinates
 * sent with a vote.
 */
package la.pic.adapters;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import la.pic.PiclaActivity;
import la.pic.R;
import la.pic.UserActivity;
import la.pic.animation.PiclaAnimation;
import la.pic.data.ApiConnector;
import la.pic.data.AppData;
import la.pic.entities.Comment;
import la.pic.entities.Picla;
import la.pic.widgets.CacheImageView;

import org.apache.http.MethodNotSupportedException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PiclaAdapter extends ArrayAdapter<Picla> implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	
	/**
	 * Called from getView when the last row is bound, so the owner can fetch and addSet the next
	 * page.
	 */
	public interface OnLastItemListener {
		public abstract void OnLastItem();
	}
	
	int _resourceId;
	Fragment _fragment;
	OnLastItemListener _onLastItemListener;
	/**
	 * Set by addSet when an empty page arrives and reset by clear(); while true, no more pages are
	 * requested.
	 */
	boolean _listComplete;
	/**
	 * True only while addSet is adding items, so rows bound during that time don't request another
	 * page.
	 */
	boolean _isAdding;
	/**
	 * When true, any item with a vote is animated out of the list and dropped by updatePiclas.
	 */
	boolean _clearAfterVote;
	/**
	 * The row last tapped to open the detail screen.
	 */
	View _lastClickedView;
	
	LocationClient _locationClient;
	
	/**
	 * textViewResourceId is used as the row layout that getView inflates. The location client is
	 * created here but only connects once onStart is called.
	 */
	public PiclaAdapter(Context context, int textViewResourceId, Fragment fragment, boolean clearAfterVote) {
		super(context, textViewResourceId);
		this._resourceId = textViewResourceId;
		this._fragment = fragment;
		this._clearAfterVote =  clearAfterVote;
		this._locationClient = new LocationClient(context, this, this);
	}

	public void setOnLastItemListener(OnLastItemListener onLastItemListener) {
		this._onLastItemListener = onLastItemListener;
	}
	
	@Override
	public void onConnected(Bundle dataBundle) {
	
	}

	@Override
	public void onDisconnected() {
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	
	}

	/**
	 * Must be called for votes to carry a location, since vote only reads it while the client is
	 * connected.
	 */
	public void onStart() {
		_locationClient.connect();
	}

	public void onStop() {
		_locationClient.disconnect();
	}
	
	/**
	 * Needs at least one item; on an empty adapter the index is -1.
	 */
	public Picla getLastItem() {
		return getItem(getCount() - 1);
	}
	
	/**
	 * Rows are recycled, so every view whose state depends on the item is set again here rather
	 * than only on first inflate.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if(convertView == null) {
			row = LayoutInflater.from(getContext()).inflate(_resourceId, parent, false);
		}
		
		// Stops any animation left running on a recycled row from the item it showed before.
		if(row.getAnimation() != null) {
			row.clearAnimation();
		}
		
		// Makes every direct child visible again so a recycled row doesn't keep views hidden for
		// its earlier item.
		ViewGroup viewGroup = (ViewGroup)row;
		if(viewGroup != null) {
			for(int i = 0; i < viewGroup.getChildCount(); i++) {
				viewGroup.getChildAt(i).setVisibility(View.VISIBLE);
				}
		}
		
		ViewGroup.LayoutParams params = row.getLayoutParams();
		params.height = 0;
		row.setLayoutParams(params);
		
		row.setVisibility(View.VISIBLE);
		
		final Picla item = getItem(position);
		
		final TextView titleText = (TextView)row.findViewById(R.id.title_text);
		TextView usernameText = (TextView)row.findViewById(R.id.username_text);
		CacheImageView avatarImage = (CacheImageView)row.findViewById(R.id.avatar_image);
		CacheImageView pic1Image = (CacheImageView)row.findViewById(R.id.pic_1_image);
		CacheImageView pic2Image = (CacheImageView)row.findViewById(R.id.pic_2_image);
		TextView voteCountText = (TextView)row.findViewById(R.id.vote_count_text);
		ImageView privateIndicatorImage = (ImageView)row.findViewById(R.id.private_indicator_image);
		
		TextView textLeft = (TextView)row.findViewById(R.id.text_left);
		TextView textRight = (TextView)row.findViewById(R.id.text_right);
		
		Button pickerLeft = (Button)row.findViewById(R.id.picker_left);
		Button pickerRight = (Button)row.findViewById(R.id.picker_right);
		
		View commentLayout = row.findViewById(R.id.comment_layout);
		// The comment block needs both a positive count and a loaded first comment; the number
		// shown is the total count, not just the one comment shown.
		if(item.getCommentCount() > 0 && item.getFirstComment() != null) {
			commentLayout.setVisibility(View.VISIBLE);
			
			Comment inlineComment = item.getFirstComment();
			TextView commentUsernameText = (TextView)row.findViewById(R.id.comment_username_text);
			TextView commentMessageText = (TextView)row.findViewById(R.id.comment_message_text);
			CacheImageView commentAvatarImage = (CacheImageView)row.findViewById(R.id.comment_avatar_image);
			TextView commentCountText = (TextView)row.findViewById(R.id.comment_count_text);
		
			commentUsernameText.setText(inlineComment.getUser().getDisplayName());
			commentMessageText.setText(inlineComment.getMessage());
			AppData.loadAvatar(inlineComment.getUser(), commentAvatarImage);
			commentCountText.setText(String.valueOf(item.getCommentCount()));
		} else {
			commentLayout.setVisibility(View.GONE);
		}
		
		if(item.hasVoted()) {
		//If user has voted:
			pickerLeft.setVisibility(View.GONE);
			pickerRight.setVisibility(View.GONE);
			
			textLeft.setVisibility(View.VISIBLE);
			textRight.setVisibility(View.VISIBLE);
			textLeft.setText(item.getVotes1Formatted());
			textRight.setText(item.getVotes2Formatted());
			
			// Choice 1 is the left image, so the right one is faded, and 2 the reverse; any other
			// value leaves both images as the recycled row had them.
			if(item.getUserVote() == 1) {
				PiclaAnimation.ApplyFade(pic2Image);
				PiclaAnimation.RemoveFade(pic1Image);
			} else if(item.getUserVote() == 2) {
				PiclaAnimation.ApplyFade(pic1Image);
				PiclaAnimation.RemoveFade(pic2Image);
			}
		} else {
		//If user hasn't voted:
			pickerLeft.setBackgroundResource(R.drawable.picker);
			pickerRight.setBackgroundResource(R.drawable.picker);
			pickerLeft.setVisibility(View.VISIBLE);
			pickerRight.setVisibility(View.VISIBLE);
			
			textLeft.setVisibility(View.GONE);
			textRight.setVisibility(View.GONE);
			
			PiclaAnimation.RemoveFade(pic1Image);
			PiclaAnimation.RemoveFade(pic2Image);
		}
		
		final View pickerLayout = row.findViewById(R.id.picker_layout);
		titleText.setText(item.getTitle());
		// Shift the pickers down depending on how many lines the title takes
		titleText.post(new Runnable() {
			public void run() {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)pickerLayout.getLayoutParams();
				switch(titleText.getLineCount()) {
					case 1:
						params.topMargin = AppData.convertDPItoPX(getContext(), 186);
						break;
					case 2:
						params.topMargin = AppData.convertDPItoPX(getContext(), 191);
						break;
					case 3:
						params.topMargin = AppData.convertDPItoPX(getContext(), 202);
						break;
				}
				pickerLayout.setLayoutParams(params);
			}
		});
		usernameText.setText(item.getUser().getDisplayName());
		voteCountText.setText(item.getTotalVoteCountFormatted());
		
		privateIndicatorImage.setVisibility(item.isPrivate() ? View.VISIBLE : View.GONE);
		
		View spinner1 = row.findViewById(R.id.loading_1_spinner);
		View spinner2 = row.findViewById(R.id.loading_2_spinner);
		
		AppData.loadAvatar(item.getUser(), avatarImage);
		AppData.loadImage(item.getImage1(), pic1Image, spinner1);
		AppData.loadImage(item.getImage2(), pic2Image, spinner2);
		
		// The new-item animation plays once; clearing the flag stops it from repeating when the
		// row is bound again.
		if(item.isNew()) {
			PiclaAnimation.NewPicla(getContext(), row);
			item.isNew(false);
		}
		
		// With 20 items, binding position 19 calls the listener unless a page is being added or an
		// empty page has already arrived.
		if(_onLastItemListener != null && position == getCount() - 1 && !_isAdding && !_listComplete) {
			_onLastItemListener.OnLastItem();
		}
		
		// Any bound item that already has a vote is animated out when _clearAfterVote is set.
		if(_clearAfterVote && item.getUserVote() > 0) {
			PiclaAnimation.RemovePicla(getContext(), row, this, item.getID());
		}
		
		// A new listener on every bind keeps the stored position and row matched to the item now
		// shown; the tag tells a later vote reply which item the row shows.
		OnRowClickListener rowClickListener = new OnRowClickListener(position, row);
		row.setOnClickListener(rowClickListener);
		row.setTag(item);
		
		return row;
	}
	
	/**
	 * Removes only the first item whose ID matches; if none matches the list is unchanged.
	 */
	public void removePicla(String pollId) {
		for(int i = 0; i < getCount(); i++) {
			Picla picla = getItem(i);
			if(picla.getID().equals(pollId)) {
				remove(picla);
				break;
			}
		}
	}
	
	/**
	 * Merges by position. With 3 items and 5 incoming, indices 0–2 are updated in place if their
	 * IDs match, and incoming items 3 and 4 are appended. An incoming item whose ID differs from
	 * the item at the same index is skipped.
	 */
	public void updatePiclas(ArrayList<Picla> piclas) {

		for(int i = 0; i < piclas.size(); i++) {
			Picla newPicla = piclas.get(i);
			if(i < getCount()) {
				Picla existing = getItem(i);
				if(existing.getID().equals(newPicla.getID())) {
					existing.update(newPicla);
				}
			} else {
				add(newPicla);
			}
		}
		if(_clearAfterVote) {
			// Walks backwards so removing an item doesn't shift the indices still to be visited.
			for(int i = getCount() - 1; i >= 0; i--) {
				if(getItem(i).getUserVote() > 0) {
					remove(getItem(i));
				}
			}
		}
		// In-place changes made through existing.update don't go through add or remove, so an
		// explicit notify is needed to redraw them.
		notifyDataSetChanged();
	}
	
	public void insertSet(final ArrayList<Picla> piclas) {
	}
	
	/**
	 * Resets completion so that reaching the end after a refill asks for pages again.
	 */
	@Override
	public void clear() {
		super.clear();
		_listComplete = false;
	}
	
	/**
	 * A null set is ignored entirely. An empty set marks the list complete, and a non-empty set is
	 * appended in order.
	 */
	public void addSet(ArrayList<Picla> piclas) {
		if(piclas != null) {
			_isAdding = true;
			
			if(piclas.size() == 0) {
				_listComplete = true;
			} else {
				
				// ArrayAdapter.addAll exists only from API 11, so older platforms add the items
				// one at a time.
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					super.addAll(piclas);
				}
				else
				{
					for(Picla picla : piclas) {
						add(picla);
					}
				}
			}
			_isAdding = false;
		}
	}
	
	/**
	 * Captures the row and its position at bind time and registers itself on the row's share,
	 * dismiss, picker and avatar controls; getView also sets it on the row. In a UserActivity
	 * context the author avatar gets no listener, so tapping it does nothing there.
	 */
	class OnRowClickListener implements View.OnClickListener {

		int _position;
		View _view;
		
		Button _pickerLeft;
		Button _pickerRight;
		ImageButton _shareButton;
		ImageButton _dismissButton;
		View avatarImage;

		View commentAvatarImage;
		
		public OnRowClickListener(int position, View view) {
			this._position = position;
			this._view = view;
			
			_pickerLeft = (Button)_view.findViewById(R.id.picker_left);
			_pickerRight = (Button)_view.findViewById(R.id.picker_right);
			_shareButton = (ImageButton)_view.findViewById(R.id.share_button);
			_dismissButton = (ImageButton)_view.findViewById(R.id.dismiss_button);
			avatarImage = _view.findViewById(R.id.avatar_image);
			commentAvatarImage = _view.findViewById(R.id.comment_avatar_image);
			
			if(!(getContext() instanceof UserActivity)) {
				avatarImage.setOnClickListener(this);
			}
			_shareButton.setOnClickListener(this);
			_dismissButton.setOnClickListener(this);
			_pickerLeft.setOnClickListener(this);
			_pickerRight.setOnClickListener(this);
			
			commentAvatarImage.setOnClickListener(this);
		}
		
		@Override
		public void onClick(View view) {

			// A tap on the row body copies every current item into a new list and opens
			// PiclaActivity for a result through the fragment, starting at this row's position.
			if(view == _view) {
				_lastClickedView = _view;
				
				ArrayList<Picla> piclas = new ArrayList<Picla>();
				for(int i = 0; i < getCount(); i++) {
					piclas.add(getItem(i));
				}
				PiclaActivity.LaunchForResult(_fragment, piclas, _position);
			} else if(view == avatarImage) {
				Picla picla = getItem(_position);
				UserActivity.Launch(getContext(), picla.getUser());
			} else if(view == _pickerLeft || view == _pickerRight) {
				// The left picker sends choice 1 and the right sends choice 2.
				vote(view == _pickerLeft ? 1 : 2);
			} else if(view == _shareButton) {
				Picla picla = getItem(_position);
				picla.share(getContext());
			} else if(view == _dismissButton) {
				dismiss();
			} else if(view == commentAvatarImage) {
				Picla picla = getItem(_position);
				// This avatar is visible only when getView found a first comment, so
				// getFirstComment is non-null for a visible tap.
				UserActivity.Launch(getContext(), picla.getFirstComment().getUser());
			}
		}
		
		/**
		 * Updates the item and row right away, before the server replies. The reply then merges
		 * the server's counts through the existing callback.
		 */
		private void vote(int vote) {

			Location location = null;
			
			TextView textLeft = (TextView)_view.findViewById(R.id.text_left);
			TextView textRight = (TextView)_view.findViewById(R.id.text_right);
			
			final Picla picla = getItem(_position);
			picla.setUserVote(vote);
			
			textLeft.setText(picla.getVotes1Formatted());
			textRight.setText(picla.getVotes2Formatted());
			
			textLeft.setVisibility(View.VISIBLE);
			textRight.setVisibility(View.VISIBLE);
			
			// Detaching the picker listeners stops a second tap from sending another vote.
			_pickerLeft.setOnClickListener(null);
			_pickerRight.setOnClickListener(null);
			
			PiclaAnimation.Disappear(_pickerLeft);
			PiclaAnimation.Disappear(_pickerRight);
			
			_pickerLeft.setVisibility(View.GONE);
			_pickerRight.setVisibility(View.GONE);
			
			// Fades the image that was not chosen.
			if(vote == 1) {
				ImageView image = (ImageView)_view.findViewById(R.id.pic_2_image);
				PiclaAnimation.FadeImage(getContext(), image);
			} else if(vote == 2) {
				ImageView image = (ImageView)_view.findViewById(R.id.pic_1_image);
				PiclaAnimation.FadeImage(getContext(), image);
			}
			
			if(_clearAfterVote) {
				PiclaAnimation.RemovePicla(getContext(), _view,  PiclaAdapter.this, picla.getID());
			}
			
			// Without a connected client, location stays null and Latitude and Longitude are left
			// out of the request.
			if(_locationClient.isConnected()) {
				location = _locationClient.getLastLocation();
			}
			
			// POSTs form fields PollId and Choice to "polls", authorised with the stored user id.
			ApiConnector<Picla> castVote = new ApiConnector<Picla>("polls", ApiConnector.HTTP_POST, new Picla());
			castVote.setAuthHeader(AppData.getUserId(getContext()));
			
			ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
			values.add(new BasicNameValuePair("PollId", picla.getID()));
			values.add(new BasicNameValuePair("Choice", String.valueOf(vote)));
			if(location != null) {
				values.add(new BasicNameValuePair("Latitude", String.valueOf(location.getLatitude())));
				values.add(new BasicNameValuePair("Longitude", String.valueOf(location.getLongitude())));
			}
			
			// The row and the local vote are already updated, so an encoding or method error here
			// is only printed, and no request is sent.
			try {
				castVote.setPostData(values);
				castVote.executeForResultAsync(new ApiConnector.ConnectorResultListener<Picla>() {
					@Override
					public void OnPostExecute(Picla result, String errorMessage) {
						// The response may arrive after the adapter's context is gone. In that
						// case nothing is touched. The counts go into the row only while it
						// still shows this picla.
						if(getContext() != null) {
							if(result != null) {
								picla.update(result);
							}
							if(result != null && _view.getTag() == picla) {
								TextView textLeft = (TextView)_view.findViewById(R.id.text_left);
								TextView textRight = (TextView)_view.findViewById(R.id.text_right);
								
								textLeft.setText(picla.getVotes1Formatted());
								textRight.setText(picla.getVotes2Formatted());
							}
							if(errorMessage != null) {
								Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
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
		 * The dismiss animation starts before the "ignore" request is sent, and a server error
		 * only shows a toast.
		 */
		private void dismiss() {

			Picla picla = getItem(_position);

			PiclaAnimation.DismissPicla(getContext(), _view, PiclaAdapter.this, picla.getID());
			
			ApiConnector<Picla> dismissPicla = new ApiConnector<Picla>("ignore", ApiConnector.HTTP_POST, new Picla());
			dismissPicla.setAuthHeader(AppData.getUserId(getContext()));
			
			ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
			values.add(new BasicNameValuePair("PollId", picla.getID()));
			try {
				dismissPicla.setPostData(values);
				dismissPicla.executeForResultAsync(new ApiConnector.ConnectorResultListener<Picla>() {
					@Override
					public void OnPostExecute(Picla result, String errorMessage) {
						if(getContext() != null) {
							if(errorMessage != null) {
								Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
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
}
