/*
 * Hosts the store finder: a toolbar search field above three tabs (a store board, an A-Z list and
 * a map), each backed by a fragment. Stores are requested through the data-layer StoreManager with
 * loadStores or searchStores, and each result comes back to onMessage. onMessage hides the
 * progress overlay, recomputes distances when this package's StoreManager holds a user location,
 * and hands the list to the fragments. The first result fills all three tabs; later results
 * refresh only the tab selected at that moment. Typing filters the A-Z tab locally, clearing the
 * field reloads every store, and submitting runs a search.
 */
package com.jd.jdsports.ui.storelocator;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.d.a.callback.MessageCallback;
import com.shop.app.data.store.Store;
import com.shop.app.data.store.StoreManager;
import com.google.android.gms.maps.model.LatLng;
import com.jd.jdsports.util.SnackbarManager;
import com.jd.jdsports.womens.R;

import java.util.ArrayList;
import java.util.List;

public class StoreFinderActivity extends AppCompatActivity implements MessageCallback, StoreFinderBoardFragment.BoardListener, StoreFinderListFragment.ListListener, StoreLocatorFragment.OnFragmentUpdatedListener {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private SearchView searchView;
    private Toolbar toolbar;
    private RelativeLayout progressLayout;
    private StoreLocatorFragment mapFragment;
    private StoreFinderBoardFragment storesFragment;
    private StoreFinderListFragment azFragment;
    private List<Store> stores;
    /**
     * firstLoad is cleared after the first onMessage, whether it succeeded or not. submittedQuery
     * is true after a submitted search and false once the field is cleared; the map tab receives
     * it together with its stores.
     */
    private boolean firstLoad = true, submittedQuery = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_finder);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setLogo(R.drawable.ic_action_launcher);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit of 3 covers both of the other pages, so with three tabs no page is destroyed
        // while swiping and each fragment keeps its view.
        viewPager.setOffscreenPageLimit(3);
        // Tab positions 0, 1 and 2 follow the order of addFragment in setupViewPager, and
        // filterStores and onMessage switch on these same numbers.
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);

        // load the stores and show the progress layout
        StoreManager.getInstance().loadStores(this);
        progressLayout.setVisibility(View.VISIBLE);
    }

    private void setupViewPager(ViewPager viewPager) {

        // The fragments are created here, but after a restore the pager can reuse existing
        // instances, and instantiateItem points the fields at whichever ones are actually shown.
        StoreFinderPagerAdapter adapter = new StoreFinderPagerAdapter(getSupportFragmentManager());
        storesFragment = new StoreFinderBoardFragment();
        azFragment = new StoreFinderListFragment();
        mapFragment = new StoreLocatorFragment();
        adapter.addFragment(storesFragment, getResources().getString(R.string.store_finder_tab_stores));
        adapter.addFragment(azFragment, "A-Z");
        adapter.addFragment(mapFragment, getResources().getString(R.string.store_finder_tab_map));
        viewPager.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // get the Search bar
        getMenuInflater().inflate(R.menu.menu_search, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // An unlimited max width lets the expanded search view span the toolbar;
        // setIconified(false) opens it, and clearFocus keeps the keyboard closed at the start.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setFocusable(false);
        searchView.setIconified(false);
        searchView.clearFocus();

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String query) {

                boolean handled = false;
                // An empty field reloads the full list and returns false; any other text only
                // filters locally, with no request.
                if (TextUtils.isEmpty(query)) {
                    StoreManager.getInstance().loadStores(StoreFinderActivity.this);
                    progressLayout.setVisibility(View.VISIBLE);
                    searchView.clearFocus();
                    submittedQuery = false;
                } else {
                    filterStores(query);
                    handled = true;
                }
                return handled;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                // start store search
                StoreManager.getInstance().searchStores(StoreFinderActivity.this, query);
                progressLayout.setVisibility(View.VISIBLE);
                searchView.clearFocus();
                // onMessage passes this flag to the map tab when the map is the selected tab.
                submittedQuery = true;

                return true;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);

        return true;
    }

    private void filterStores(String query) {
        // Only the A-Z tab filters; on the board and map tabs, typing has no effect until the
        // query is submitted. The match is a case-insensitive substring of the name: with stores
        // "North Park", "Parkside" and "Central", the query "PARK" becomes "park" and keeps the
        // first two.
        switch (viewPager.getCurrentItem()) {
            // stores tab
            case 0:
                break;
            // A-Z
            case 1:
                // Nothing can be filtered before the first successful load.
                if (stores == null) {
                    break;
                }
                query = query.toLowerCase();
                List<Store> filteredStores = new ArrayList<>();
                for (int index = 0; index < stores.size(); index++) {
                    if (stores.get(index).getName().toLowerCase().contains(query)) {
                        filteredStores.add(stores.get(index));
                    }
                }
                azFragment.showStores(filteredStores);
                break;
            // store locator
            case 2:
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // A search intent delivered to this activity runs the same search as a submit but leaves
        // submittedQuery unchanged.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            StoreManager.getInstance().searchStores(this, query);
            progressLayout.setVisibility(View.VISIBLE);
            searchView.clearFocus();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onMessage(boolean success, String message) {

        progressLayout.setVisibility(View.GONE);

        if (success) {
            // display the results
            stores = StoreManager.getInstance().getStores();
            if (stores != null) {

                // check the user's location
                LatLng userLocation = com.jd.jdsports.ui.storelocator.StoreManager.getInstance().getLocation();
                // The location is the one StoreDetailActivity saved; without it, the list is used
                // as getStores returned it.
                if (userLocation != null) {
                    stores = com.jd.jdsports.ui.storelocator.StoreManager.getInstance().updateDistances(userLocation, StoreManager.getInstance().getStores());
                }

                // For example, after a search with the A-Z tab selected, only azFragment gets the
                // results, while the board and map keep the earlier list.
                if (firstLoad) {
                    storesFragment.showStores(stores);
                    azFragment.showStores(stores);
                    mapFragment.showStores(stores, false);
                } else {
                    // The selected tab comes from TabLayout, which setupWithViewPager keeps in
                    // step with the pager's current item that filterStores reads.
                    switch (tabLayout.getSelectedTabPosition()) {
                        // stores tab
                        case 0:
                            storesFragment.showStores(stores);
                            break;
                        // A-Z
                        case 1:
                            azFragment.showStores(stores);
                            break;
                        // store locator
                        case 2:
                            mapFragment.showStores(stores, submittedQuery);
                            break;
                    }
                }
            }
        } else {
            // On failure the fragments keep whatever they showed before.
            showErrorSnackbar(R.string.dialog_loading_error_title, R.string.store_finder_error_message);
        }
        firstLoad = false;
    }

    @Override
    public void onMessageDetails(boolean success, String message, Store store) {
        // not used; the stores arrive via onMessage
    }

    // show an error message in a snackbar
    public void showErrorSnackbar(int titleId, int messageId) {

        // The message comes from messageId and is shown in main_layout.
        if (!isFinishing()) {
            CoordinatorLayout mainLayout = (CoordinatorLayout) findViewById(R.id.main_layout);
            SnackbarManager.getInstance().showMessage(this, getResources().getString(messageId), mainLayout, true, 0);
        }
    }

    @Override
    public void reloadStores() {
        // Re-reads the data layer's list and refreshes only the board, without recomputing
        // distances.
        stores = StoreManager.getInstance().getStores();
        storesFragment.showStores(stores);
    }

    @Override
    public void onDataChanged() {
        // Both list tabs reload themselves; the map fragment is not told.
        azFragment.reloadStores();
        storesFragment.reloadStores();
    }

    public void showSnackbar(String message) {

        if (!isFinishing()) {
            CoordinatorLayout mainLayout = (CoordinatorLayout) findViewById(R.id.main_layout);
            SnackbarManager.getInstance().showErrorWithSettings(this, mainLayout, message, 0);
        }
    }

    public void showSnackbarWithTitle(String title, String message) {

        if (!isFinishing()) {
            CoordinatorLayout mainLayout = (CoordinatorLayout) findViewById(R.id.main_layout);
            SnackbarManager.getInstance().showMessage(this, message, mainLayout, true, 0);
        }
    }

    // FragmentPagerAdapter
    class StoreFinderPagerAdapter extends FragmentPagerAdapter {

        /**
         * Parallel lists kept aligned by addFragment, so one position indexes both a fragment and
         * its tab title.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public StoreFinderPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem returns a restored fragment when one exists, so the activity's
            // fields are pointed at it rather than at the instances built in setupViewPager.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (fragment instanceof StoreFinderBoardFragment) {
                storesFragment = (StoreFinderBoardFragment) fragment;
            } else if (fragment instanceof StoreFinderListFragment) {
                azFragment = (StoreFinderListFragment) fragment;
            } else if (fragment instanceof StoreLocatorFragment) {
                mapFragment = (StoreLocatorFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
