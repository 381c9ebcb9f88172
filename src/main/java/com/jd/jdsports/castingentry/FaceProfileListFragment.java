/*
 * Shows a grid of profile entries fetched through the shared FeedManager singleton, which holds
 * the current filter, query, sort, direction and tag. The fragment writes those settings into
 * FeedManager and calls load with itself as the callback. Results come back in onVoteResult, which
 * reads the items and total count from FeedManager and either replaces the grid adapter or extends
 * it when paging. Scrolling to the end pages in more results, and the sort spinner resets and
 * reloads the feed. The region button opens FaceRegionsFragment, whose onStatusChanged call marks
 * a refresh that onResume carries out. Tapping an entry fetches its details, and onProfilesLoaded
 * then opens ProfileDetailFragment.
 */
package com.jd.jdsports.castingentry;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.app.sdk.error.ApiResult;
import com.app.sdk.campaign.callback.ProfileCallback;
import com.app.sdk.campaign.callback.VoteCallback;
import com.d.a.feed.Entry;
import com.d.a.feed.FeedManager;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.facebook.adapters.ProfileListAdapter;
import com.jd.jdsports.facebook.callbacks.StatusCallback;
import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.womens.R;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class FaceProfileListFragment extends Fragment implements ProfileCallback, VoteCallback, StatusCallback {

  /**
   * Set in onCreate to the most recently created instance. An item click passes the clicked
   * fragment itself to fetchDetails.
   */
  private static FaceProfileListFragment instance;

  protected View rootView;
  protected GridView gridView;
  protected CustomButton regionButton;
  protected Spinner sortSpinner;

  private ArrayAdapter<String> sortAdapter;
  private String[] sortOptions;

  private ProfileListAdapter adapter;
  private List<Entry> profiles;

  private ScreenChangeListener listener;

  private FragmentManager fragmentManager;
  private FragmentActivity activity;

  protected LinearLayout loaderContainer;

  /**
   * True while a feed request is outstanding; it blocks scroll paging and spinner reloads, and
   * onVoteResult clears it.
   */
  private boolean loading = false;
  /**
   * Tells onVoteResult to notify the existing adapter instead of building a new one; only loadMore
   * sets it.
   */
  private boolean appending = false;
  private boolean allLoaded = false;
  /**
   * Total count reported by FeedManager after the last successful load, shown by updateSummary.
   */
  private int totalCount = 0;
  /**
   * Set by searchProfiles so the next onResume does not start its own reload over the search.
   */
  private boolean searching = false;
  private boolean sortChanged = false;
  /**
   * Set in onCreateView when profiles from an earlier load are still held, so onResume skips its
   * first-load request.
   */
  private boolean hasProfiles = false;
  /**
   * Set by onStatusChanged after a region is chosen; onResume then reloads the feed sorted by
   * latest.
   */
  private boolean pendingRefresh = false;

  private CustomTextView summaryText;

  /**
   * Returns the instance last set in onCreate, or null if none has been created yet.
   */
  public static FaceProfileListFragment getInstance() {
    return instance;
  }

  // Called en route to being created or when a new fragment instance is being created
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // This makes sure that the container activity has implemented
    // the callback interface. If not, it throws an exception
    try {
      // Screen changes are reported to the host activity, so it must implement
      // ScreenChangeListener.
      listener = (ScreenChangeListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnFragmentUpdatedListener");
    }
  }

  // Called to do initial creation of a fragment
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    instance = this;
    setHasOptionsMenu(true);
  }

  // Android calls this when it's time to "inflate" or create your fragment's view hierarchy,
  // and attach it to the given parent View.
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    activity = getActivity();
    fragmentManager = activity.getSupportFragmentManager();

    rootView = inflater.inflate(R.layout.fragment_face_jd_profile_list, container, false);

    gridView = (GridView) rootView.findViewById(R.id.face_jd_profile_list_gridview);

    // The column count comes from a resource, so it can differ per device configuration.
    int columns = getResources().getInteger(R.integer.face_jd_profile_list_columns);
    gridView.setNumColumns(columns);

    summaryText = (CustomTextView) rootView.findViewById(R.id.face_jd_profile_list_summary_results);

    regionButton = (CustomButton) rootView.findViewById(R.id.face_jd_profile_list_filter_region_button);
    regionButton.setOnClickListener(filterClickListener);

    sortSpinner = (Spinner) rootView.findViewById(R.id.face_jd_profile_list_filter_sortby_button);
    // Position 0 is a header label, not a sort; the spinner listener maps it to empty sort
    // settings.
    sortOptions = new String[]{"SORT >", "Most likes", "Least likes", "Latest"  };

    sortAdapter = new ArrayAdapter<String>(activity,
        R.layout.face_jd_option_spinner_list_item, sortOptions);


    // Drop down layout style
    sortAdapter.setDropDownViewResource(R.layout.face_jd_option_spinner_list_item_drop_down);

    // attaching data adapter to spinner
    sortSpinner.setAdapter(sortAdapter);

    // One object handles both touch and selection, so a selection fired by setAdapter or state
    // restore, with no touch before it, is ignored.
    SortSpinnerListener sortSpinnerListener = new SortSpinnerListener();
    sortSpinner.setOnTouchListener(sortSpinnerListener);
    sortSpinner.setOnItemSelectedListener(sortSpinnerListener);

    // When the view is rebuilt on return from the back stack, the list from the earlier load is
    // still in the field and is shown again without a request.
    if (profiles != null && !profiles.isEmpty()) {
      hasProfiles = true;
      adapter = new ProfileListAdapter(getActivity(), R.layout.face_jd_profile_list_item, profiles);
      gridView.setAdapter(adapter);
      updateSummary();
    }

    loaderContainer = (LinearLayout) rootView.findViewById(R.id.face_jd_profile_list_loader_container);

    gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView absListView, int i) {

      }

      @Override
      public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {
        // Fires when the last row is visible: first 12, visible 8, total 20 gives 20 == 20, so
        // more are loaded. The zero check avoids paging on an empty grid before the first load.
        if ((firstVisibleItem + visibleItemCount == totalItemCount) && !allLoaded && !loading && totalItemCount != 0) {
          loadMore();
        }
      }
    });

    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes profiles, the same list handed to the adapter, so they stay aligned.
        Entry entry = profiles.get(position);

        // When FeedManager has a current item, its Facebook id is sent with the request; otherwise
        // null is passed.
        if (FeedManager.getInstance().getCurrentItem() != null) {
          MainActivity.getInstance().showLoader(R.string.loader_loading);
          FeedManager.getInstance().fetchDetails(FaceProfileListFragment.this, entry.getEntryId(),
              FeedManager.getInstance().getCurrentItem().getFbId());
        } else {
          MainActivity.getInstance().showLoader(R.string.loader_loading);
          FeedManager.getInstance().fetchDetails(FaceProfileListFragment.this, entry.getEntryId(), null);
        }
      }
    });

    listener.onScreenChanged(MainActivity.ScreenState.FaceJDProfileList);

    // Registers as the current fragment; onDestroy clears this.
    MainActivity.getInstance().setCurrentFragment(this);

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();

    MainActivity.getInstance().hideLoader();

    // With no sort set in FeedManager, a leftover sortChanged flag is dropped so the checks below
    // can reload.
    if (FeedManager.getInstance().getSort() == null) {
      sortChanged = false;
    }

    // A search or sort change already started its own load, so this resume skips reloading once
    // and clears sortChanged.
    if (searching || sortChanged) {
      sortChanged = false;
    } else {
      // First display with nothing loaded: clears FeedManager items and loads with an empty query,
      // unlike loadProfiles which passes the stored query.
      if (!loading && !hasProfiles) {
        FeedManager.getInstance().resetItems();

        loading = true;
        MainActivity.getInstance().showLoader(R.string.loader_loading);
        FeedManager.getInstance().load(this,
            FasciaConfig.getInstance().getCountry2().toLowerCase(Locale.UK),
            FeedManager.getInstance().getFilter(), "",
            FeedManager.getInstance().getSort(), FeedManager.getInstance().getLocation());
      }

      // After a region pick, onCreateView runs first and sets hasProfiles when old results exist,
      // so this branch, not the first-load one, handles the refresh.
      if (hasProfiles && pendingRefresh) {
        FeedManager.getInstance().setTag("Latest entries");
        FeedManager.getInstance().setSort("dateAdded");
        FeedManager.getInstance().setLocation("desc");

        FeedManager.getInstance().resetItems();
        loading = true;
        loadProfiles();

        hasProfiles = false;
        pendingRefresh = false;
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    MainActivity.getInstance().setCurrentFragment(null);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Stores the first visible grid position under "ListPosition".
    outState.putInt("ListPosition", gridView.getFirstVisiblePosition());
  }

  /**
   * Loads with every stored FeedManager setting, query included; callers set loading themselves.
   */
  private void loadProfiles() {
    MainActivity.getInstance().showLoader(R.string.loader_loading);
    FeedManager.getInstance().load(this,
        FasciaConfig.getInstance().getCountry2().toLowerCase(Locale.UK),
        FeedManager.getInstance().getFilter(), FeedManager.getInstance().getQuery(),
        FeedManager.getInstance().getSort(), FeedManager.getInstance().getLocation());
  }

  /**
   * Clears filter, sort and direction so the search text is the only criterion, and marks
   * searching so onResume does not start a second load.
   */
  public void searchProfiles(String search) {

    searching = true;
    loading = true;

    FeedManager.getInstance().resetItems();

    FeedManager.getInstance().setQuery(search, null);
    FeedManager.getInstance().setFilter(null);
    FeedManager.getInstance().setSort(null);
    FeedManager.getInstance().setLocation(null);

    MainActivity.getInstance().showLoader(R.string.loader_loading);
    FeedManager.getInstance().load(this,
        FasciaConfig.getInstance().getCountry2().toLowerCase(Locale.UK),
        FeedManager.getInstance().getFilter(), FeedManager.getInstance().getQuery(),
        FeedManager.getInstance().getSort(), FeedManager.getInstance().getLocation());

  }

  private void loadMore() {
    // Pages only while FeedManager reports more results; the inline footer loader is shown instead
    // of the full-screen one.
    if (FeedManager.getInstance().hasMore()) {
      // load more
      FeedManager.getInstance().load(FaceProfileListFragment.this,
          FasciaConfig.getInstance().getCountry2().toLowerCase(Locale.UK),
          FeedManager.getInstance().getFilter(), FeedManager.getInstance().getQuery(),
          FeedManager.getInstance().getSort(), FeedManager.getInstance().getLocation());
      loaderContainer.setVisibility(View.VISIBLE);
      loading = true;
      appending = true;
    }
  }

  private void updateSummary() {
    // Singular for exactly one, e.g. 1 gives "1 profile" and 0 gives "0 profiles".
    if (totalCount == 1) {
      summaryText.setText( totalCount + " profile");
    } else {
      summaryText.setText( totalCount + " profiles");
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  /**
   * Called by FaceRegionsFragment after a region pick; the success flag is ignored and the reload
   * waits until onResume.
   */
  @Override
  public void onStatusChanged(boolean success) {
    pendingRefresh = true;
  }

  // open the region selector
  private void openRegionSelector() {
    FaceRegionsFragment fragment = new FaceRegionsFragment();
    // This fragment receives the region result through StatusCallback.
    fragment.setRegionSelectedListener(this);

    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment)
        .addToBackStack(null).commit();
  }

  @Override
  public void onVoteResult(boolean success, ApiResult result, JSONObject content) {
    // The response can arrive after the fragment has left its activity, so UI updates are skipped
    // then.
    if (isAdded()) {
      MainActivity.getInstance().hideLoader();

      if (success) {
        totalCount = FeedManager.getInstance().getTotalCount();
        updateSummary();
        // FeedManager holds the accumulated items, so the new list already includes earlier pages
        // when appending.
        profiles = FeedManager.getInstance().getItems();
        if (appending) {
          appending = false;
          // A page can arrive before any adapter was set, so one is created then.
          if (gridView.getAdapter() == null) {
            adapter = new ProfileListAdapter(getActivity(), R.layout.face_jd_profile_list_item,
                profiles);
            gridView.setAdapter(adapter);
          } else {
            gridView.invalidate();
            adapter.notifyDataSetChanged();
          }
        } else {
          // A fresh load, such as after a sort, search or region change, replaces the adapter so
          // the grid starts from the new list.
          adapter = new ProfileListAdapter(getActivity(), R.layout.face_jd_profile_list_item, profiles);
          gridView.setAdapter(adapter);
        }

      } else {
        MainActivity.getInstance().showAlert(
            R.string.dialog_loading_error_title,
            R.string.dialog_fojd_profile_list_error_message);
      }
    }
    // Flags are cleared on success, failure and detachment alike so later loads are not blocked.
    searching = false;
    loading = false;
    appending = false;
    loaderContainer.setVisibility(View.GONE);
  }

  /**
   * Receives the result of the fetchDetails call made by an item click.
   */
  @Override
  public void onProfilesLoaded(boolean success, Entry item, ApiResult result, JSONObject content) {
    if (isAdded()) {
      MainActivity.getInstance().hideLoader();

      if (success) {
        ProfileDetailFragment fragment = new ProfileDetailFragment();
        fragment.showOtherProfile(item);

        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment)
            .addToBackStack(null).commit();
      } else {
        MainActivity.getInstance().showAlert("Error", "Failed to get details.");
      }
    }
  }

  @Override
  public void onEntryAdded(boolean success, ApiResult result, JSONObject content) {
    // do nothing
  }

  // implement the OnItemSelectedListener interface
  private class SortSpinnerListener implements View.OnTouchListener, AdapterView.OnItemSelectedListener {

    /**
     * Set by a real touch on the spinner and consumed by the next selection.
     */
    boolean touched = false;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      touched = true;
      return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
      if (touched) {
        touched = false;

        // While a load is running the selection is ignored; the spinner shows the new choice but
        // the feed keeps the old sort.
        if (!loading) {
          FeedManager.getInstance().resetItems();

          loading = true;
          sortChanged = true;

          // Sort picks the field and location the direction; e.g. position 2, "Least likes", gives
          // sort "votes" with location "asc".
          switch (pos) {
            case 0 :
              FeedManager.getInstance().setTag("");
              FeedManager.getInstance().setSort("");
              FeedManager.getInstance().setLocation("");
              break;
            case 1 :
              FeedManager.getInstance().setTag("Most votes");
              FeedManager.getInstance().setSort("votes");
              FeedManager.getInstance().setLocation("desc");
              break;
            case 2 :
              FeedManager.getInstance().setTag("Least votes");
              FeedManager.getInstance().setSort("votes");
              FeedManager.getInstance().setLocation("asc");
              break;
            case 3 :
              FeedManager.getInstance().setTag("Latest entries");
              FeedManager.getInstance().setSort("dateAdded");
              FeedManager.getInstance().setLocation("desc");
              break;
            default :
              break;
          }

          loadProfiles();
        }
      }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }
  }

  /**
   * Initialized with the instance, before onCreateView assigns it to the region button.
   */
  View.OnClickListener filterClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      openRegionSelector();
    }
  };
}
