/*
 * Lets the user look for other users: while the search box holds fewer than three characters the
 * list shows suggested friends, otherwise it shows search results for the typed text. Each
 * keystroke goes through afterTextChanged to search, which picks one of the two requests. Both
 * requests share searchUsers, so starting one cancels the other, and showingSuggested stops the
 * suggestion list from being fetched again on every short keystroke. Results replace the adapter's
 * contents, and any server message is shown as a toast.
 */
package la.pic.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import la.pic.BaseActivity;
import la.pic.R;
import la.pic.adapters.UserAdapter;
import la.pic.data.ApiConnector;
import la.pic.data.AppData;
import la.pic.entities.User;

public class FindFriendsFragment extends Fragment implements TextWatcher, View.OnClickListener {

	public static final String TAG = FindFriendsFragment.class.getSimpleName();
	
	public FindFriendsFragment() {
		
	}
	
	public static FindFriendsFragment getInstance() {
		return new FindFriendsFragment();
	}

	ListView resultsList;
	
	UserAdapter resultsAdapter;
	
	ImageButton clearButton;
	
	EditText searchEdit;
	
	View contactsLayout;
	View facebookLayout;
	View twitterLayout;
	
	/**
	 * The single current request, kept so a newer request can cancel it.
	 */
	ApiConnector<User> searchUsers;
	
	/**
	 * True once suggestions have been requested and no search has run since; FindUsers clears it.
	 */
	boolean showingSuggested = false;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container there is nowhere to attach the view, so no layout is built.
		if (container == null) return null;
		
		View layout = inflater.inflate(R.layout.fragment_find_friends, container, false);
		resultsList = (ListView) layout.findViewById(R.id.result_list);
		
		searchEdit = (EditText) layout.findViewById(R.id.search_edit);
		
		clearButton = (ImageButton) layout.findViewById(R.id.clear_button);
		clearButton.setOnClickListener(this);
		
    	View header = inflater.inflate(R.layout.header_search, resultsList, false);
    	
    	contactsLayout = header.findViewById(R.id.contacts_layout);
    	facebookLayout = header.findViewById(R.id.facebook_layout);
    	twitterLayout = header.findViewById(R.id.twitter_layout);
    	
		resultsAdapter = new UserAdapter(getActivity(), R.layout.list_user);
		resultsList.setAdapter(resultsAdapter);
		
		searchEdit.addTextChangedListener(this);
		
		// The list starts with suggestions before anything is typed.
		GetSuggested();
		
    	ImageView titleImage = (ImageView) getActivity().findViewById(R.id.title_image);
    	titleImage.setImageResource(R.drawable.title_find_friends);
		
		return layout;
	}
	
	/**
	 * Three characters are the threshold: "ab" keeps the suggestions, "abc" runs a user search.
	 */
	private void search() {
		if(searchEdit.getText().length() < 3) {
			GetSuggested();
		} else {
			FindUsers();
		}
	}
	
	private void GetSuggested() {
		// Typing "a" and then "ab" sends only one suggestion request, since the flag is already
		// set after the first.
		if(!showingSuggested) {
			if(searchUsers != null) searchUsers.cancel(true);
			// a cancelled search does not stop its loading bars itself
			((BaseActivity) getActivity()).showLoadingProgress(false);
			
			showingSuggested = true;
			
			searchUsers = new ApiConnector<User>("friends/suggested", ApiConnector.HTTP_GET, new User());
			searchUsers.setAuthHeader(AppData.getUserId(getActivity()));
			searchUsers.executeForResultAsync(new ApiConnector.ConnectorListListener<User>() {
				@Override
				public void OnPostExecute(ArrayList<User> result, String message) {
					if(getActivity() != null) {
						if(result != null) {
							// The list is replaced only when a result came back; on a null result
							// the old rows stay.
							resultsAdapter.clear();
							resultsAdapter.isSearch(false);
							for(User user : result) {
								resultsAdapter.add(user);
							}
						}
						if(message != null) {
							Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		}
	}

	private void FindUsers() {
		
		((BaseActivity) getActivity()).showLoadingProgress(true);
		
		if(searchUsers != null) searchUsers.cancel(true);
		// the suggestions are replaced as soon as a search starts, so shorter text asks for them again
		showingSuggested = false;
		
		// The typed text is percent-encoded for the URL, so "jo ann" is sent as "jo%20ann".
		searchUsers = new ApiConnector<User>("users/search?query=" + Uri.encode(searchEdit.getText().toString()), ApiConnector.HTTP_GET, new User());
		searchUsers.setAuthHeader(AppData.getUserId(getActivity()));
		searchUsers.executeForResultAsync(new ApiConnector.ConnectorListListener<User>() {
			@Override
			public void OnPostExecute(ArrayList<User> result, String message) {
				if(getActivity() != null) {
					((BaseActivity) getActivity()).showLoadingProgress(false);
					if(result != null) {
						// isSearch(true) tells the adapter these rows are search results, where
						// GetSuggested passes false.
						resultsAdapter.clear();
						resultsAdapter.isSearch(true);
						for(User user : result) {
							resultsAdapter.add(user);
						}
					}
					if(message != null) {
						Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The clear button is shown only while there is text to clear.
		if(searchEdit.getText().length() > 0) {
			clearButton.setVisibility(View.VISIBLE);
		} else {
			clearButton.setVisibility(View.GONE);
		}
		search();
	}

	@Override
	public void onClick(View v) {
		// Clearing the text fires afterTextChanged, which brings the suggestions back through
		// search.
		searchEdit.setText(null);
		clearButton.setVisibility(View.GONE);
	}
}
