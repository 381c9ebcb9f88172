/*
 * Lists the filter regions for the configured country, headed by an "All Regions" entry, and
 * writes the chosen one into FeedManager as the feed filter. Each pick also clears the stored
 * query, sort, direction and tag, so the feed is reloaded with the region as the only criterion.
 * The caller registers a StatusCallback through setRegionSelectedListener before showing this
 * fragment; on a pick it is told the outcome and the fragment pops itself off the back stack.
 */
package com.jd.jdsports.castingentry;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.d.a.feed.CampaignManager;
import com.d.a.feed.FeedManager;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.facebook.adapters.RegionsListAdapter;
import com.jd.jdsports.facebook.callbacks.StatusCallback;
import com.jd.jdsports.womens.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

public class FaceRegionsFragment extends Fragment {

  private static FaceRegionsFragment instance;

  protected View rootView;
  protected ListView regionsList;

  private ScreenChangeListener activity;
  /**
   * Set through setRegionSelectedListener before the fragment is shown; every item click calls it.
   */
  private StatusCallback regionSelectedListener;

  private FragmentManager fragmentManager;
  private FragmentActivity activity2;

  private RegionsListAdapter adapter;
  private JSONArray regions;

  // Called en route to being created or when a new fragment instance is being created
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // This makes sure that the container activity has implemented
    // the callback interface. If not, it throws an exception
    try {
      // Screen changes are reported to the host activity, so it must implement
      // ScreenChangeListener.
      activity = (ScreenChangeListener) getActivity();
    } catch (ClassCastException e) {
      throw new ClassCastException(getActivity().toString() + " must implement OnHeadlineSelectedListener");
    }
  }

  // Android calls this when it's time to "inflate" or create your fragment's view hierarchy,
  // and attach it to the given parent View.
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    activity2 = getActivity();
    fragmentManager = activity2.getSupportFragmentManager();
    rootView = inflater.inflate(R.layout.fragment_face_jd_regions_selector, container, false);

    setupList(rootView);

    // This screen reports the Empty screen state to the activity.
    activity.onScreenChanged(MainActivity.ScreenState.Empty);

    return rootView;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    instance = this;
    setHasOptionsMenu(true);
  }

  private void setupList(View v) {
    regionsList = (ListView) v.findViewById(R.id.face_jd_regions_list);
    regionsList.setCacheColorHint(0);

    // Regions are fetched for the two-letter country code in lower case, using Locale.ROOT.
    regions = CampaignManager.getInstance().getFilterLocations(FasciaConfig.getInstance().getCountry2().toLowerCase(Locale.ROOT));

    // prepend an "All Regions" entry to the list
    try {
      // Builds a new array with the synthetic entry first, e.g. [A, B] becomes [All Regions, A,
      // B], so click positions index regions directly.
      JSONArray newRegions = new JSONArray();
      JSONObject allRegions = new JSONObject();
      allRegions.put("ID", "ALLREGIONS");
      allRegions.put("name", "All Regions");
      newRegions.put(allRegions);

      for (int i=0; i<regions.length(); i++) {
        newRegions.put(regions.getJSONObject(i));
      }

      regions = newRegions;
    } catch (Exception e) {
      e.printStackTrace();
    }

    adapter = new RegionsListAdapter(getActivity(),
        R.layout.face_jd_regions_selector_list_item, regions);
    regionsList.setAdapter(adapter);

    regionsList.setOnItemClickListener(itemClickListener);

    // Hides the loader shown by the screen that opened this one.
    MainActivity.getInstance().hideLoader();
  }

  AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
  {
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      MainActivity.getInstance().showLoader(R.string.loader_loading);
      JSONObject object;
      try {
        object = regions.getJSONObject(position);
        // The synthetic entry clears the filter; any other entry sets its ID as the filter.
        if (object.getString("ID").equalsIgnoreCase("ALLREGIONS")) {
          FeedManager.getInstance().setQuery(null, null);
          FeedManager.getInstance().setSort(null);
          FeedManager.getInstance().setLocation(null);
          FeedManager.getInstance().setTag(null);
          FeedManager.getInstance().setFilter(null);
        } else {
          FeedManager.getInstance().setQuery(null, null);
          FeedManager.getInstance().setSort(null);
          FeedManager.getInstance().setLocation(null);
          FeedManager.getInstance().setTag(null);
          FeedManager.getInstance().setFilter(object.getString("ID"));
        }
        // The listener is told before the pop, so FaceProfileListFragment has its refresh flag set
        // when it resumes.
        regionSelectedListener.onStatusChanged(true);
        FaceRegionsFragment.this.fragmentManager.popBackStackImmediate();
      } catch (Exception e) {
        // On any JSON or lookup error the listener gets false and the fragment stays on screen.
        e.printStackTrace();
        regionSelectedListener.onStatusChanged(false);
      }
    }
  };

  /**
   * Must be called before an item can be clicked.
   */
  public void setRegionSelectedListener(StatusCallback statusCallback) {
    regionSelectedListener = statusCallback;
  }
}
