/*
 * Loads the looks for a "inspirationID" or "inspirationCollectionID" argument, using Inspiration
 * objects that report back through this fragment's FlagCallback methods. onFlag opens
 * GetTheLookFragment2 on the looks list, while onDone takes the collection's inspirations into
 * looks and builds the grid, so it relies on searchByCollection having set collectionSearch. looks
 * survives view recreation, so returning from the back stack redraws the grid without loading
 * again. The host activity must implement ScreenChangeListener, and MainActivity's singleton
 * drives the loader, titles, back navigation and tab bar. Grid taps arrive through
 * PositionListener and open the detail at the tapped look.
 */
package com.jd.jdsports;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.d.a.callback.FlagCallback;
import com.shop.app.model.content.Inspiration;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.callbacks.PositionListener;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.ui.adapters.GridSpacingItemDecoration;
import com.jd.jdsports.ui.adapters.InspirationAdapter;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.womens.R;

import java.util.ArrayList;
import java.util.List;

/* GetTheLookFragment loads the looks of an inspiration or of an inspiration collection.
 * 
 * A single inspiration opens GetTheLookFragment2 directly; a collection is shown as a
 * scrolling grid in which each cell is tappable and opens GetTheLookFragment2 at that look.
 */

public class GetTheLookFragment extends Fragment implements FlagCallback, PositionListener {

    /**
     * Set in onAttach; a host that does not implement ScreenChangeListener makes attach fail.
     */
    private ScreenChangeListener listener;
    private View rootView;

    private String title;
    private String inspirationId;
    private String collectionId;

    private Inspiration inspirationSearch;
    private Inspiration collectionSearch;

    private RecyclerView recyclerView;
    private InspirationAdapter looksAdapter;
    private String resultText;
    /**
     * Null until a load starts or a collection result arrives; a non-null value makes onCreateView
     * reuse it instead of loading.
     */
    private List<Inspiration> looks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            this.listener = (ScreenChangeListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inspirationId = getArguments().getString("inspirationID");
        this.collectionId = getArguments().getString("inspirationCollectionID");

        this.rootView = inflater.inflate(R.layout.fragment_get_the_look_main, container, false);

        recyclerView = ((RecyclerView) rootView.findViewById(R.id.get_the_look_main_listview));

        // A recreated view, for example after returning from the detail, reuses loaded looks and
        // skips the network.
        if (this.looks != null)
            showLooks();

        else
            loadLooks();

        // The screen state is reset to Empty each time the view is built, whether or not looks
        // were cached.
        this.listener.onScreenChanged(MainActivity.ScreenState.Empty);
        AnalyticsTracker.getInstance().trackScreen("Get the look listing");
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {

        super.onResume();

        if (DeviceUtil.isTablet(getActivity())) {

            // title is set only in showLooks from a collection name, so on a tablet it is null for
            // a single inspiration or before results arrive.
            MainActivity.getInstance().setTitles(this.title, null);
        }
        MainActivity.getInstance().setBackNavigation(true);
        MainActivity.getInstance().setTabBarVisible(false);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the tab bar hiding done in onResume.
        MainActivity.getInstance().setTabBarVisible(true);
    }

    // Load by inspiration id, or else by collection id
    private void loadLooks() {

        // Inspiration id wins if both are present; if both are null or empty nothing is loaded, no
        // loader is shown and looks stays null.
        if (this.inspirationId != null && this.inspirationId.length() > 0) {
            MainActivity.getInstance().showLoader(R.string.loader_loading);
            this.searchByInspiration(this.inspirationId);
        }

        else if (this.collectionId != null && this.collectionId.length() > 0) {
            MainActivity.getInstance().showLoader(R.string.loader_loading);
            this.searchByCollection(this.collectionId);
        }
    }

    // Loads a single look by its inspiration id
    private void searchByInspiration(String id) {

        // An existing list is appended to rather than replaced.
        if (this.looks == null) {
            this.looks = new ArrayList<Inspiration>();
        }

        this.inspirationSearch = new Inspiration();
        // The empty Inspiration is added before loading, so looks already holds the single entry
        // that loadInspiration fills in.
        this.looks.add(this.inspirationSearch);
        this.inspirationSearch.loadInspiration(id, this);
    }

    private void openLookDetail() {
        // Pops the top back-stack entry before committing the detail, then opens
        // GetTheLookFragment2 on the looks list at position 0.
        this.getActivity().getSupportFragmentManager().popBackStack();
        GetTheLookFragment2 fragment = new GetTheLookFragment2();
        fragment.setTags(this.looks);
        fragment.setPosition(0);
        this.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }


    private void searchByCollection(String id) {
        // Kept in a field because onDone reads the loaded inspirations from it and showLooks reads
        // the collection name.
        this.collectionSearch = new Inspiration();
        this.collectionSearch.loadCollection(id, this);
    }

    
    // Show the looks in a grid
    private void showLooks() {

        // An empty list builds no grid and sets no title or result text, but the screen is still
        // tracked.
        if (this.looks.size() > 0) {

            // Above 240 dpi counts as high resolution: a 320 dpi screen gives true, a 240 dpi
            // screen gives false.
            boolean isHighRes = this.getResources().getDisplayMetrics().densityDpi > 240;

            GridLayoutManager layoutManager;
            boolean isTablet = false;
            // Phones use 2 columns and tablets 4; the count goes to both the layout manager and
            // the adapter.
            int columnNumber = 2;

            if (DeviceUtil.isTablet(getActivity())) {

                isTablet = true;
                columnNumber = 4;
            }
            layoutManager = new GridLayoutManager(this.getActivity(), columnNumber, GridLayoutManager.VERTICAL, false);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(layoutManager);
            this.looksAdapter = new InspirationAdapter(this.getActivity(), this.looks, this, isHighRes, isTablet, columnNumber);
            recyclerView.setAdapter(this.looksAdapter);
            // showLooks runs once per created view, each time on a freshly inflated RecyclerView.
            GridSpacingItemDecoration itemDecoration = new GridSpacingItemDecoration(DeviceUtil.dpToPx(5));
            recyclerView.addItemDecoration(itemDecoration);        

            if (this.collectionSearch != null)
                this.title = this.collectionSearch.getCollectionName();

            // Chooses the singular or plural string by count: 1 look gives "1 " plus the style
            // text, 3 give "3 " plus the styles text.
            if (this.looks.size() == 1) {
                this.resultText = this.looks.size() + " " + this.getResources().getString(R.string.get_the_look_main_result_style_text);

            } else {
                this.resultText = this.looks.size() + " " + this.getResources().getString(R.string.get_the_look_main_result_styles_text);
            }

            if (DeviceUtil.isTablet(getActivity())) {

                MainActivity.getInstance().setTitles(this.title, null);
            }
        }
        AnalyticsTracker.getInstance().trackScreen("Get the look list");
    }

    @Override
    public void onPositionChanged(int position) {
        // The loader is shown before the detail fragment is committed; nothing in this fragment
        // hides it.
        MainActivity.getInstance().showLoader(R.string.loader_loading);
        GetTheLookFragment2 fragment = new GetTheLookFragment2();
        fragment.setTags(this.looks);
        fragment.setPosition(position);

        this.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();

    }

    @Override
    public void onFlag(boolean result) {

        // Results can arrive after the fragment is detached, when getResources would throw
        // IllegalStateException, so late results are ignored.
        if (this.isAdded()) {

            MainActivity.getInstance().hideLoader();

            if (result) {

                this.openLookDetail();
            } else {

                MainActivity.getInstance().hideLoader();
                MainActivity.getInstance().showAlert(this.getResources().getString(R.string.get_the_look_main_error_title_text), this.getResources().getString(R.string.get_the_look_main_error_description_text));
            }
        }
    }

    @Override
    public void onDone(boolean result) {

        if (this.isAdded()) {

            MainActivity.getInstance().hideLoader();

            if (result) {

                // looks is replaced by the collection's list, dropping any earlier entries, before
                // the grid is built.
                this.looks = this.collectionSearch.getInspirations();
                this.showLooks();

            } else {
                MainActivity.getInstance().hideLoader();
                MainActivity.getInstance().showAlert(this.getResources().getString(R.string.get_the_look_main_error_title_text), this.getResources().getString(R.string.get_the_look_main_error_description_text));

            }
        }
    }
}
