/*
 * Shows the user's voted polls in a paged pull-to-refresh list, and narrows them to polls matching
 * typed tags. The tag list `_tags` decides which loader runs: `PicdFeed` when it is empty,
 * `Search` when it has tags. Pull-to-refresh, reaching the last item and removing a tag all route
 * to one of the two loaders. Each loader reads the adapter count to choose between a first page
 * and a next page keyed on the last item, and keeps its running request in a field so overlapping
 * loads are skipped or replaced. Loaded items and tags are saved in the instance state and
 * restored when the view is rebuilt.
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

/**
 * A fragment showing the user's voted piclas, with search by tags
 */
public class PicdFragment extends Fragment implements View.OnClickListener, PiclaAdapter.OnLastItemListener, TextWatcher, CompoundButton.OnCheckedChangeListener, PullToRefreshBase.OnRefreshListener, AbsListView.OnScrollListener {

    public static final String TAG = PicdFragment.class.getSimpleName();

    // user's avatar image on the top bar
    CacheImageView avatarImage;

    /**
     * Faded out at the start of every load and shown again when a load ends with no results and an
     * empty list.
     */
    ImageView noPiclasImage;

    // list of piclas to scroll
    private PiclaAdapter piclaAdapter;
    /**
     * Pull-to-refresh wrapper whose inner refreshable view is `piclaList`.
     */
    private PullToRefreshListView piclaRefreshList;

    private ListView piclaList;

    // checkbox on the top bar: if checked, search menu is open
    CheckBox searchCheckbox;
    EditText searchEdit;
    /**
     * Starts hidden and is expanded or collapsed by the top-bar search checkbox.
     */
    View searchLayout;
    Button searchStartButton;

    /**
     * Lives in the list header and holds one tag view per entry in `_tags`.
     */
    ViewGroup filterViewGroup;
    /**
     * Visible only while the search box holds text, as kept by `afterTextChanged`.
     */
    ImageButton clearButton;

    ImageButton createButton;

    // keeps a list of tags used to filter piclas
    private ArrayList<String> _tags;
    /**
     * Tracks the views this class added, so `updateTagDisplay` removes only those and leaves any
     * other children of the filter panel.
     */
    private ArrayList<View> _tagViews;  // UI representation

    // website connect objects
    ApiConnector<Picla> getPiclas;
    /**
     * Each connector field is non-null only while its request runs, and is reset in the request's
     * callback; the loaders use it to avoid starting a second request.
     */
    ApiConnector<Picla> searchPiclas;

    /**
     * -1 means no scroll position has been recorded since the search panel was opened.
     */
    int firstVisible = -1;

    public static PicdFragment getInstance() {
        return new PicdFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a parent container no view is built and the fragment has no UI.
        if (container == null)
            return null;

        View rootView = inflater.inflate(R.layout.fragment_picd, container, false);

        piclaRefreshList = (PullToRefreshListView)rootView.findViewById(R.id.picla_list);
        piclaRefreshList.setOnRefreshListener(this);
        piclaList = piclaRefreshList.getRefreshableView();
        piclaRefreshList.setOnScrollListener(this);

        piclaAdapter = new PiclaAdapter(getActivity(), R.layout.list_picla, this, false);
        // Reaching the end of the list calls `OnLastItem`, which loads the next page.
        piclaAdapter.setOnLastItemListener(this);

        // put tag filter panel above poll list
        View headerView = inflater.inflate(R.layout.header_filters, piclaList, false);
        filterViewGroup = (ViewGroup)headerView.findViewById(R.id.filter_panel);
        // The header and footer are added before `setAdapter`, which `ListView` requires on older
        // platform versions.
        piclaList.addHeaderView(headerView);
        View footerView = inflater.inflate(R.layout.footer_piclas, piclaList, false);
        piclaList.addFooterView(footerView);

        piclaList.setAdapter(piclaAdapter);

        noPiclasImage = (ImageView)rootView.findViewById(R.id.no_piclas_image);

        avatarImage = (CacheImageView)rootView.findViewById(R.id.avatar_image);
        avatarImage.setOnClickListener(this);

        // The checkbox and create button belong to the activity's top bar, so they are made
        // visible and rebound to this fragment each time its view is created.
        searchCheckbox = (CheckBox)getActivity().findViewById(R.id.search_checkbox);
        createButton = (ImageButton)getActivity().findViewById(R.id.create_button);
        searchCheckbox.setVisibility(View.VISIBLE);
        createButton.setVisibility(View.VISIBLE);

        searchCheckbox.setOnCheckedChangeListener(this);
        createButton.setOnClickListener(this);

        searchLayout = rootView.findViewById(R.id.search_layout);
        searchLayout.setVisibility(View.GONE);

        searchEdit = (EditText)rootView.findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(this);

        clearButton = (ImageButton)rootView.findViewById(R.id.clear_button);
        clearButton.setOnClickListener(this);

        searchStartButton = (Button)rootView.findViewById(R.id.search_start_button);
        searchStartButton.setOnClickListener(this);

        ImageView titleImage = (ImageView)getActivity().findViewById(R.id.title_image);
        titleImage.setImageResource(R.drawable.title_picd);

        // Must run after the adapter and views exist, because it fills the adapter, rebuilds the
        // tag views and may check the search checkbox, which expands `searchLayout`.
        restoreMe(savedInstanceState);

        return rootView;
    }

    /**
     * With saved state it refills the adapter and restores the tags, opening the search panel if
     * any tags were saved; without saved state it starts with no tags. The tag view list is always
     * new, because old views belonged to the previous view.
     */
    private void restoreMe(Bundle state) {
        if (state != null) {
            ArrayList<Picla> piclas = state.getParcelableArrayList(Picla.TAG);
            piclaAdapter.addSet(piclas);

            _tags = state.getStringArrayList("TAGS");
            if (_tags.size() > 0)
                searchCheckbox.setChecked(true);
        }
        else {
            _tags = new ArrayList<String>();
        }

        _tagViews = new ArrayList<View>();
        // the restored tags get their views again
        updateTagDisplay();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every adapter item is copied, so the whole list survives recreation and `onResume` then
        // skips reloading because the count is non-zero.
        ArrayList<Picla> piclas = new ArrayList<Picla>();
        for (int piclaCount = 0; piclaCount < piclaAdapter.getCount(); piclaCount++)
            piclas.add(piclaAdapter.getItem(piclaCount));

        outState.putParcelableArrayList(Picla.TAG, piclas);
        outState.putStringArrayList("TAGS", _tags);

        super.onSaveInstanceState(outState);
    }

    /**
     * Refresh list of voted pollasters
     */
    @Override
    public void onResume() {
        super.onResume();

        // The avatar and rating position are set only when a current user exists.
        if (AppData.getCurrentUser(getActivity()) != null) {
            AppData.setRatingPosition(getActivity(), avatarImage, AppData.getPopularPercentage(getActivity()));
            AppData.loadAvatar(AppData.getCurrentUser(getActivity()), avatarImage);
        }

        // Loads only into an empty list, so a restored or already loaded list is kept on return.
        if (piclaAdapter.getCount() == 0)
            PicdFeed();
    }

    /**
     * Retrieves list of picda pollasters
     */
    private void PicdFeed() {
        // A request still running for a list that has since been cleared is replaced.
        if (getPiclas != null && piclaAdapter.getCount() == 0) {
            getPiclas.cancel(true);
            getPiclas = null;
        }
        // A request already running for a non-empty list is left alone, so hitting the end
        // repeatedly starts no duplicates.
        if (getPiclas != null)
            return;

        if (noPiclasImage.getVisibility() == View.VISIBLE)
            PiclaAnimation.Disappear(noPiclasImage);

        String url = "mypolls/picd";

        // A non-empty list means this call asks for the next page.
        if (piclaAdapter.getCount() > 0) {
            // a short list means there is nothing more to load
            if (piclaAdapter.getCount() < 10)
                return;

            // The next page is requested with the vote date of the last shown item as `e`.
            Picla lastPicla = piclaAdapter.getLastItem();
            url += "?e=" + lastPicla.getDateVoted();
        }
        else {
            // On a first page the pull-to-refresh spinner is shown.
            piclaRefreshList.setRefreshing();
        }

        // show loading progress
        ((BaseActivity)getActivity()).showLoadingProgress(true);

        // start request
        getPiclas = new ApiConnector<Picla>(url, ApiConnector.HTTP_GET, new Picla());
        getPiclas.setAuthHeader(AppData.getUserId(getActivity()));
        getPiclas.executeForResultAsync(new ApiConnector.ConnectorListListener<Picla>() {
            @Override
            public void OnPostExecute(ArrayList<Picla> result, String error) {
                // Cleared before anything else, so later loads can start even if the fragment has
                // been detached.
                getPiclas = null;
                piclaRefreshList.onRefreshComplete();

                // After detaching there is no activity for the progress indicator or the toast.
                if (getActivity() == null)
                    return;

                ((BaseActivity)getActivity()).showLoadingProgress(false);
                // Results are dropped if tags were added while this feed request was running,
                // since the list then belongs to search.
                if (result != null && _tags.size() == 0) {
                    piclaAdapter.addSet(result);

                    if (result.size() == 0 && piclaAdapter.getCount() == 0)
                        PiclaAnimation.Appear(noPiclasImage);
                }
                // The error is shown whether or not results also arrived.
                if (error != null)
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Search for picdaster
     */
    private void StartSearch() {
        // Blank or whitespace-only input is ignored.
        if (searchEdit.getText().toString().trim().length() > 0) {
            // Splits on runs of spaces: "cat  dog cat" gives cat, dog, cat. The loop below adds
            // cat and dog, and skips the second cat because the first was already added to
            // `_tags`.
            String[] newTags = searchEdit.getText().toString().trim().split(" +");

            // add new tags unless they already exist
            for (String newTag: newTags) {
                boolean found = false;
                for (String tag : _tags) {
                    if (tag.equals(newTag)) {
                        found = true;
                        break;
                    }
                }
                if (found == false)
                    _tags.add(newTag);
            }

            // clear search box
            searchEdit.setText(null);

            // reset results list
            piclaAdapter.clear();

            // Clearing first makes `Search` fetch a first page and replace any search still
            // running for the old list.
            updateTagDisplay();

            // hide the keyboard after search
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

            Search();
        }
    }

    /**
     * Rebuilds the tag views in the filter panel
     */
    private void updateTagDisplay() {
        // Only views added by earlier calls are removed.
        for (int count = 0; count < _tagViews.size(); count++)
            filterViewGroup.removeView(_tagViews.get(count));

        _tagViews.clear();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        for (int count = 0; _tags != null && count < _tags.size(); count++) {
            TextView newView = (TextView)inflater.inflate(R.layout.list_tag, filterViewGroup, false);
            String tag = _tags.get(count);
            newView.setText(tag);
            // Each tag view gets its own listener holding its tag text.
            newView.setOnClickListener(new TagClickListener(tag));

            FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(8, 8);
            filterViewGroup.addView(newView, lp);
            _tagViews.add(newView);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // Emptying the list makes the chosen loader fetch a first page and replace a request still
        // running.
        piclaAdapter.clear();

        if (_tags != null && _tags.size() > 0)
            Search();
        else
            PicdFeed();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Scrolling matters here only while the search panel is open.
        if (searchCheckbox.isChecked() == false)
            return;

        // The first scroll after opening records the top item. Scrolling down past it closes the
        // panel, for example from top item 3 to 4, while scrolling up does not.
        if (firstVisible == -1)
            firstVisible = firstVisibleItem;
        else if (firstVisible < firstVisibleItem) {
            searchCheckbox.setChecked(false);
            firstVisible = -1;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Searches for picdasters
     */
    private void Search() {
        // as in PicdFeed, a request for a cleared list is replaced
        if (searchPiclas != null && piclaAdapter.getCount() == 0) {
            searchPiclas.cancel(true);
            searchPiclas = null;
        }
        // Without tags there is nothing to search for.
        if (searchPiclas != null || _tags == null || _tags.size() == 0)
            return;

        if (noPiclasImage.getVisibility() == View.VISIBLE)
            PiclaAnimation.Disappear(noPiclasImage);

        // Tags are joined with commas, so cat and dog become "cat,dog", which `Uri.encode` turns
        // into "cat%2Cdog" in the query.
        StringBuilder builder = new StringBuilder();
        for (String tag: _tags) {
            if (builder.length() > 0)
                builder.append(",");
            builder.append(tag);
        }

        String url = "search/picd?tags=" + Uri.encode(builder.toString());

        if (piclaAdapter.getCount() > 0) {
            // a short list means there is nothing more to load
            if (piclaAdapter.getCount() < 10)
                return;

            Picla lastPicla = piclaAdapter.getLastItem();
            // Search pages are keyed on the last item's publish date, unlike the feed, which uses
            // the vote date.
            url += "&e=" + lastPicla.getDatePublished();
        }
        else
            piclaRefreshList.setRefreshing();

        ((BaseActivity)getActivity()).showLoadingProgress(true);

        // start request
        searchPiclas = new ApiConnector<Picla>(url, ApiConnector.HTTP_GET, new Picla());
        searchPiclas.setAuthHeader(AppData.getUserId(getActivity()));
        searchPiclas.executeForResultAsync(new ApiConnector.ConnectorListListener<Picla>() {
            @Override
            public void OnPostExecute(ArrayList<Picla> result, String error) {
                // Cleared before anything else, so later searches can start even if the fragment
                // has been detached.
                searchPiclas = null;
                piclaRefreshList.onRefreshComplete();
                if (getActivity() == null)
                    return;

                ((BaseActivity)getActivity()).showLoadingProgress(false);
                // Results are added only while tags remain; with none left the list shows the feed.
                if (result != null && _tags.size() > 0) {
                    piclaAdapter.addSet(result);
                    if (result.size() == 0 && piclaAdapter.getCount() == 0)
                        PiclaAnimation.Appear(noPiclasImage);
                }
                if (error != null)
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * When `PiclaActivity` returns OK, the polls it sends back are merged into the list by
     * `updatePiclas`.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == PiclaActivity.PICLA_ACTIVITY_REQUEST && resultCode == Activity.RESULT_OK) {
            ArrayList<Picla> piclas = data.getParcelableArrayListExtra(Picla.TAG);
            piclaAdapter.updatePiclas(piclas);
        }
    }

    @Override
    public void onClick(View view) {
        // `avatarImage` is the only other view registered with this listener, so the last branch
        // opens the current user's profile.
        if (view == createButton)
            CreateActivity.Launch(getActivity());
        else if (view == searchStartButton)
            StartSearch();
        else if (view == clearButton) {
            // Clearing the text also triggers `afterTextChanged`, which hides the button.
            searchEdit.setText(null);
            clearButton.setVisibility(View.GONE);
        }
        else
            UserActivity.Launch(getActivity(), AppData.getCurrentUser(getActivity()));
    }

    @Override
    public void OnLastItem() {
        if (_tags.size() > 0)
            Search();
        else
            PicdFeed();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            piclaList.requestFocus();
            searchEdit.requestFocus();
            firstVisible = -1; // an opened panel records its scroll position anew
            PiclaAnimation.Expand(searchLayout, 59);
        }
        else {
            PiclaAnimation.Collapse(searchLayout);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable editable) {
        // Text presence alone decides the clear button's visibility.
        if (searchEdit.getText().length() > 0)
            clearButton.setVisibility(View.VISIBLE);
        else
            clearButton.setVisibility(View.GONE);
    }

    /**
     * Returns true when the back press was used to close the search panel; false leaves it for the
     * caller.
     */
    public boolean onBackPressed() {
        boolean handled = false;

        if (searchCheckbox.isChecked()) {
            handled = true;
            searchCheckbox.setChecked(false);
        }

        return handled;
    }

    /**
     * Removes the tag from the list on click and reloads the list
     */
    class TagClickListener implements View.OnClickListener {
        String _tag;

        public TagClickListener(String tag) {
            _tag = tag;
        }

        @Override
        public void onClick(View view) {
            // `StartSearch` never adds a duplicate tag, so this removes the clicked tag entirely.
            _tags.remove(_tag);
            updateTagDisplay();
            piclaAdapter.clear();

            // Removing the last tag falls back to the voted feed.
            if (_tags.size() == 0)
                PicdFeed();
            else
                Search();
        }
    }
}
