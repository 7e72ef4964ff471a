/*
 * Drives the home screen: a pull-to-refresh list of Piclas fed either by the polls home feed or,
 * when tag filters are set, by a tag search. HomeFeed and Search each page by sending the publish
 * date of the adapter's last item, and each keeps its own in-flight connector field so only one
 * request of its kind runs at a time. The _tags list decides which source OnLastItem and onRefresh
 * call, and updateTagDisplay rebuilds the removable tag views in the list header from it. A
 * title-bar checkbox opens the search panel, while scrolling down or back closes it. Adapter
 * contents and tags are saved and restored across recreation.
 */
package la.pic.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import la.pic.BaseActivity;
import la.pic.CreateActivity;
import la.pic.PiclaActivity;
import la.pic.R;
import la.pic.UserActivity;
import la.pic.adapters.PiclaAdapter;
import la.pic.animation.PiclaAnimation;
import la.pic.data.ApiConnector;
import la.pic.data.AppData;
import la.pic.entities.Picla;
import la.pic.widgets.CacheImageView;
import la.pic.widgets.FlowLayout;
import la.pic.widgets.SwipeDismissListViewTouchListener;

public class MainFragment extends Fragment implements View.OnClickListener, PiclaAdapter.OnLastItemListener, CompoundButton.OnCheckedChangeListener, AbsListView.OnScrollListener, TextWatcher, PullToRefreshBase.OnRefreshListener {
	
	public static final String TAG = MainFragment.class.getSimpleName();
	
    public static MainFragment getInstance() {
    	return new MainFragment();
    }
	
	private PiclaAdapter piclaAdapter;
	private ListView piclaList;

	private PullToRefreshListView piclaRefreshList;
	
	/**
	 * Non-null while a home feed request is running; HomeFeed skips new page loads while it is
	 * set, and the callback resets it to null.
	 */
	ApiConnector<Picla> getPiclas;
	
	/**
	 * Shown when a load returns nothing and the list holds no items.
	 */
	ImageView	noPiclasImage;
	
	private CacheImageView avatarImage;
	
	// Create Picla access
	CheckBox	searchCheckbox;
	ImageButton	createButton;
	
	View		searchLayout;
	EditText	searchEdit;
	ImageButton	clearButton;
	Button		searchStartButton;
	
	// Tag filters
	ViewGroup	filterViewGroup;
	
	/**
	 * Views currently added to filterViewGroup for _tags, kept so updateTagDisplay removes exactly
	 * those before rebuilding.
	 */
	private ArrayList<View> _tagViews;
	/**
	 * Active search tags in insertion order, each word once; an empty list means the home feed is
	 * shown.
	 */
	private ArrayList<String> _tags;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    if (container == null) {
            return null;
        }
        
		View mainView = inflater.inflate(R.layout.fragment_main, container, false);

		piclaRefreshList = (PullToRefreshListView) mainView.findViewById(R.id.picla_list);
		piclaRefreshList.setOnRefreshListener(this);
		
		piclaList = piclaRefreshList.getRefreshableView();

		piclaRefreshList.setOnScrollListener(this);
		
		new SwipeDismissListViewTouchListener(
                		piclaList,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            public boolean canDismiss(int position) {
                                return true;
                            }
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                // Positions arrive in reverse sorted order, so removing higher
                                // positions first keeps the lower ones pointing at the right
                                // items.
                                for (int position : reverseSortedPositions) {
                                	piclaAdapter.remove(piclaAdapter.getItem(position));
                                }
                                piclaAdapter.notifyDataSetChanged();
                            }
                        });
		
		piclaAdapter = new PiclaAdapter(getActivity(), R.layout.list_picla, this, true);
		
		piclaAdapter.setOnLastItemListener(this);
		
		// Tag filters
		View headerView = inflater.inflate(R.layout.header_filters, piclaList, false);
		
		filterViewGroup = (ViewGroup)headerView.findViewById(R.id.filter_panel);

		// Header and footer are added before setAdapter, which older Android versions require for
		// a ListView.
		piclaList.addHeaderView(headerView);
		
		View footerView= inflater.inflate(R.layout.footer_piclas, piclaList, false);
		piclaList.addFooterView(footerView);
		piclaList.setAdapter(piclaAdapter);
		
		noPiclasImage = (ImageView) mainView.findViewById(R.id.no_piclas_image);

		avatarImage = (CacheImageView) mainView.findViewById(R.id.avatar_image);
		avatarImage.setOnClickListener(this);
		
		// Title		
		searchCheckbox = (CheckBox)getActivity().findViewById(R.id.search_checkbox);
		createButton = (ImageButton)getActivity().findViewById(R.id.create_button);
		
		// The search checkbox and create button live in the activity's title bar; this fragment
		// shows them and takes their listeners.
		searchCheckbox.setVisibility(View.VISIBLE);
		createButton.setVisibility(View.VISIBLE);
		
		searchCheckbox.setOnCheckedChangeListener(this);
		createButton.setOnClickListener(this);
		
		searchLayout = mainView.findViewById(R.id.search_layout);
		// The search panel starts hidden and is expanded or collapsed only through the checkbox.
		searchLayout.setVisibility(View.GONE);
		
		searchEdit = (EditText) mainView.findViewById(R.id.search_edit);
		
		searchEdit.addTextChangedListener(this);
		
		clearButton = (ImageButton) mainView.findViewById(R.id.clear_button);
		clearButton.setOnClickListener(this);
		
		searchStartButton = (Button) mainView.findViewById(R.id.search_start_button);
		searchStartButton.setOnClickListener(this);
		
		// restoreMe uses piclaAdapter, filterViewGroup and searchCheckbox, so it must run after
		// they are set above.
		restoreMe(savedInstanceState);
		
		return mainView;
	}
	
	private void restoreMe(Bundle state) {
		if (state!=null) {
			ArrayList<Picla> piclas = state.getParcelableArrayList(Picla.TAG);
		    piclaAdapter.addSet(piclas);
		    
		    _tags = state.getStringArrayList("TAGS");
		    
		    // Checking the box here opens the search panel through onCheckedChanged, matching the
		    // restored tags.
		    if (_tags.size() > 0) {
				searchCheckbox.setChecked(true);
			}
		}
		else {
		    _tags = new ArrayList<String>();
		}
		
		// Starts empty on every creation; the restored tags get their views here.
		_tagViews = new ArrayList<View>();
		updateTagDisplay();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Copies every adapter item so the list can come back without a network call; restoreMe
		// reads both keys back.
		ArrayList<Picla> piclas = new ArrayList<Picla>();
		for (int i = 0; i < piclaAdapter.getCount(); i++) {
			piclas.add(piclaAdapter.getItem(i));
		}
	    outState.putParcelableArrayList(Picla.TAG, piclas);
	    
	    outState.putStringArrayList("TAGS", _tags);
		
	    super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The avatar and rating position are drawn only when a user id is stored.
		if (AppData.getUserId(getActivity()) != null) {
			AppData.setRatingPosition(getActivity(), avatarImage, AppData.getPopularPercentage(getActivity()));
			
			AppData.loadAvatar(AppData.getCurrentUser(getActivity()), avatarImage);
		}
		
		piclaList.requestFocus();
		
		// A restored or kept list is not reloaded; only an empty list fetches the feed.
		if (piclaAdapter.getCount() == 0) {
			HomeFeed();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		piclaAdapter.onStart();
	}
	
	@Override
	public void onStop() {
		piclaAdapter.onStop();
		
		super.onStop();
	}
	 
	private void HomeFeed() {
		// A request still running for a list that has since been cleared is replaced.
		if (getPiclas != null && piclaAdapter.getCount() == 0) {
			getPiclas.cancel(true);
			getPiclas = null;
		}
		if (getPiclas == null) {
			if (noPiclasImage.getVisibility() == View.VISIBLE) {
				PiclaAnimation.Disappear(noPiclasImage);
			}
	
			String url = "polls";
			
			// With items present this is a next-page request: fewer than 10 items means the first
			// page was already short, so nothing is fetched; with 25 items the 25th item's publish
			// date is sent as e.
			if (piclaAdapter.getCount() > 0) {
				// GET list of Piclas.
				if (piclaAdapter.getCount() < 10)
					return;
				
				Picla picla = piclaAdapter.getLastItem();
				
				url = url + "?e=" + picla.getDatePublished();
			}
			else {
				// GET list of Piclas.
				piclaRefreshList.setRefreshing();
			}
			
			((BaseActivity)getActivity()).showLoadingProgress(true);
	
			// Stored before execution so any call made while the request runs sees it in flight.
			getPiclas = new ApiConnector<Picla>(url, ApiConnector.HTTP_GET, new Picla());
			
			getPiclas.setAuthHeader(AppData.getUserId(getActivity()));
			
			getPiclas.executeForResultAsync(new ApiConnector.ConnectorListListener<Picla>() {
				@Override
				public void OnPostExecute(ArrayList<Picla> result, String errorMessage) {
					// Cleared before the activity check so a detached fragment never blocks later
					// loads.
					getPiclas = null;
					
					piclaRefreshList.onRefreshComplete();
					
					if (getActivity() == null)
						return;
					
					((BaseActivity)getActivity()).showLoadingProgress(false);
					
					// A feed result arriving after tags were set is dropped, since the list now
					// belongs to a search.
					if (result != null && _tags.size() == 0) {
						piclaAdapter.addSet(result);
						
						// The empty image appears only when this page was empty and the list holds
						// nothing.
						if (result.size() == 0 && piclaAdapter.getCount() == 0) {
							PiclaAnimation.Appear(noPiclasImage);
						}
					}
					
					if (errorMessage != null) {
						Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (requestCode == PiclaActivity.PICLA_ACTIVITY_REQUEST) {
		    // Make sure the request was successful
		    if (resultCode == Activity.RESULT_OK) {
		    	ArrayList<Picla> piclas = data.getParcelableArrayListExtra(Picla.TAG);
		    	
		    	piclaAdapter.updatePiclas(piclas);
		    }
		}
	}

	@Override
	public void onClick(View view) {
		if (view == createButton) {
			CreateActivity.Launch(getActivity());
		}
		else if (view == searchStartButton) {
			StartSearch();
		}
		else if (view == clearButton) {
			// Clearing the text also fires afterTextChanged, which hides the clear button as well.
			searchEdit.setText(null);
			clearButton.setVisibility(View.GONE);
		}
		else {
			// The avatar image is the only other view registered here, so this opens the current
			// user's profile.
			UserActivity.Launch(getActivity(), AppData.getCurrentUser(getActivity()));
		}
	}

	/**
	 * LOAD MORE PICLAS
	 * 
	 */
	@Override
	public void OnLastItem() {
		// The source is chosen by the tags so paging continues the same list that is shown.
		if (_tags.size() > 0) {
			Search();
		}
		else {
			// GET list of Piclas.
			HomeFeed();
		}
	}
	
	private void StartSearch() {
		if (searchEdit.getText().toString().trim().length() > 0) {
			// Words are split on runs of spaces and a word already in _tags is not added twice.
			String[] newTags = searchEdit.getText().toString().trim().split(" +");
			
			// With _tags holding dog, typing cat dog cat splits into cat, dog and cat, and only
			// the first cat is added, giving dog, cat.
			for (String newTag : newTags) {
				boolean insert = true;
				
				for (String tag : _tags) {
					if (tag.equals(newTag)) {
						insert = false;
						break;
					}
				}
				
				if (insert)
					_tags.add(newTag);
			}

			searchEdit.setText(null);
			
			// Emptying the list makes the following Search a first-page request without the e
			// parameter.
			piclaAdapter.clear();
			
			updateTagDisplay();
			
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
			
			Search();
		}
	}
	
	private void updateTagDisplay() {
		
		// Remove all entries first
		for (int i = 0; i < _tagViews.size(); i++) {
			filterViewGroup.removeView(_tagViews.get(i));
		}
		
		_tagViews.clear();
		
		// Re-build tag entries
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		for (int i = 0; _tags != null && i < _tags.size(); i++) {
			TextView newView = (TextView) inflater.inflate(R.layout.list_tag, filterViewGroup, false);
			
			String tag = _tags.get(i);
			newView.setText(tag);
			newView.setOnClickListener(new TagClickListener(tag));
			
			// Add to layout
			FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(8,8);
			filterViewGroup.addView(newView, params);
			// Tracked so the next rebuild removes exactly these views and leaves the rest of the
			// header panel in place.
			_tagViews.add(newView);	
		}
	}

	/**
	 * Bound to one tag; a tap removes it, redraws the tag views, empties the list and reloads from
	 * the search, or from the home feed when no tags remain.
	 */
	class TagClickListener implements View.OnClickListener {
		
		String	_tag;
		
		public TagClickListener(String tag) {
			_tag = tag;
		}
		
		@Override
		public void onClick(View view) {
			_tags.remove(_tag);
			
			updateTagDisplay();
			
			piclaAdapter.clear();
			
			if (_tags.size() == 0) {
				HomeFeed();
			}
			else {
				Search();
			}
		}
	}
	
	/**
	 * REFRESH
	 * 
	 * Pull down to refresh the list of piclas
	 */
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// Clearing first turns the next load into a first-page request and lets it cancel any
		// running request of its kind.
		piclaAdapter.clear();
		
		if (_tags != null && _tags.size() > 0) {
			Search();
		}
		else {
			HomeFeed();
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	/**
	 * First visible row recorded after the search panel opens; -1 means no row has been recorded
	 * yet.
	 */
	int firstVisible = -1;
	
	@Override
	public void onScroll(AbsListView view,
            int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
		if (searchCheckbox.isChecked()) {
			if (firstVisible == -1) {
				firstVisible = firstVisibleItem;
			}
			else {
				// Only a move downward closes the panel: opened with row 3 recorded, a scroll
				// report showing row 4 unchecks it, while row 2 leaves it open.
				if (firstVisible < firstVisibleItem) {
					searchCheckbox.setChecked(false);
					firstVisible = -1;
				}
			}
		}
	}
	
	/**
	 * In-flight search connector, guarded and reset exactly like getPiclas.
	 */
	ApiConnector<Picla> searchPiclas;
	
	private void Search() {
		// Same replacing and in-flight guard as HomeFeed, using searchPiclas.
		if (searchPiclas != null && piclaAdapter.getCount() == 0) {
			searchPiclas.cancel(true);
			searchPiclas = null;
		}
		if (searchPiclas == null) {
			// Without tags there is nothing to search, so the call does nothing.
			if (_tags == null || _tags.size() == 0)
				return;
			
			if (noPiclasImage.getVisibility() == View.VISIBLE) {
				PiclaAnimation.Disappear(noPiclasImage);
			}
			
			StringBuilder tagBuilder = new StringBuilder();
			
			for (String tag : _tags) {
				if (tagBuilder.length() > 0) {
					tagBuilder.append(",");
				}
				
				tagBuilder.append(tag);
			}
			
			// Tags are joined with commas and encoded as one value, so cat and dog give
			// search?tags=cat%2Cdog.
			String url = "search?tags=" + Uri.encode(tagBuilder.toString());
			
			if (piclaAdapter.getCount() > 0) {
				// GET list of Piclas.
				if (piclaAdapter.getCount() < 10)
					return;
				
				Picla picla = piclaAdapter.getLastItem();
				
				// Later pages append the last item's publish date with an ampersand, since the URL
				// already carries a query.
				url = url + "&e=" + picla.getDatePublished();
			}
			else {
				// GET list of Piclas.
				piclaRefreshList.setRefreshing();
			}
			
			((BaseActivity)getActivity()).showLoadingProgress(true);
			
			searchPiclas = new ApiConnector<Picla>(url, ApiConnector.HTTP_GET, new Picla());
			
			searchPiclas.setAuthHeader(AppData.getUserId(getActivity()));
			
			searchPiclas.executeForResultAsync(new ApiConnector.ConnectorListListener<Picla>() {
				@Override
				public void OnPostExecute(ArrayList<Picla> result, String errorMessage) {
					searchPiclas = null;
					
					piclaRefreshList.onRefreshComplete();
					
					if (getActivity() == null)
						return;
					
					((BaseActivity)getActivity()).showLoadingProgress(false);
					
					if (result != null) {
						// A search result arriving after all tags were removed is dropped, because
						// the list has returned to the home feed.
						if (_tags.size() > 0) {
							piclaAdapter.addSet(result);
							
							if (result.size() == 0 && piclaAdapter.getCount() == 0) {
								PiclaAnimation.Appear(noPiclasImage);
							}
							else if (noPiclasImage.getVisibility() == View.VISIBLE) {
								PiclaAnimation.Disappear(noPiclasImage);
							}
						}
					}
					
					if (errorMessage != null) {
						Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if (isChecked) {
			piclaList.requestFocus();
			
			searchEdit.requestFocus();
			// an opened panel records its scroll position anew
			firstVisible = -1;
			PiclaAnimation.Expand(searchLayout, 59);
		}
		else {
			PiclaAnimation.Collapse(searchLayout);
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (searchEdit.getText().length() > 0) {
			clearButton.setVisibility(View.VISIBLE);
		}
		else {
			clearButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns true only when the press closed an open search panel; false means this fragment did
	 * not handle it.
	 */
	public boolean onBackPressed() {
		boolean finished = false;
		
		if (searchCheckbox.isChecked()) {
			searchCheckbox.setChecked(false);
			finished = true;
		}
		
		return finished;
	}
}
