/*
 * Shows a grid of style chapters that grows page by page through the ChapterListLoader singleton,
 * with this fragment as the result callback. onCreate copies three My Styles values from
 * FasciaConfig into ApiConfig before onCreateView asks for the first page. A scroll listener asks
 * for further pages near the end of the list while the loader reports more. onResult builds the
 * adapter from the loader's chapter list on the first result and refreshes it on later ones. The
 * loading flag stops overlapping requests, onDestroy resets the loader, and the enter button opens
 * MyStylesStep1Fragment on the back stack.
 */
package com.jd.jdsports;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.ui.adapters.MyStyleAdapter;
import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.womens.R;
import com.d.a.callback.ResultCallback;
import com.app.sdk.core.ApiConfig;
import com.d.a.f.tile.CardItem;
import com.app.core.model.tile.chapters.ChapterListLoader;
import com.app.sdk.error.ApiResult;

import java.util.List;

public class MyStylesFragment extends DialogFragment implements ResultCallback {
    protected View rootView;
    protected RecyclerView recyclerView;
    /**
     * These three scroll metrics are updated on every scroll event and are used only for the
     * load-more test.
     */
    private int firstVisibleItem;
    private int childCount;
    private int totalItemCount;
    private GridLayoutManager layoutManager;
    /**
     * Set by loadNextPage and cleared in onResult, so only one page request is outstanding from
     * scrolling.
     */
    private boolean loading = false;
    private MyStyleAdapter adapter;
    private com.jd.jdsports.callbacks.ScreenChangeListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (com.jd.jdsports.callbacks.ScreenChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentUpdatedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done in onCreate, so the API is configured before onCreateView requests the first page.
        ApiConfig.getInstance().setLanguage(FasciaConfig.getInstance().getMyStylesCampaignName());
        ApiConfig.getInstance().setSdkVersion(FasciaConfig.getInstance().getMyStylesAPIKey());
        ApiConfig.getInstance().setRegion(FasciaConfig.getInstance().getMyStylesStoryId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        MainActivity mainActivity = MainActivity.getInstance();
        // The loader stays up until onResult hides it.
        mainActivity.showLoader(R.string.loader_loading);


        // Requests the first page. onResult creates the adapter when it arrives.
        loadNextPage();
        rootView = inflater.inflate(R.layout.fragment_my_styles, container, false);
        //GridLayout
        recyclerView = (RecyclerView) rootView.findViewById(R.id.my_styles_recycler_view);
        // The column count comes from resources, so it can differ by screen size.
        int columnCount = getResources().getInteger(R.integer.my_style_list_columns);
        layoutManager = new GridLayoutManager(getActivity(), columnCount);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int newState, final int dy) {

                childCount = MyStylesFragment.this.recyclerView.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                //Load more when 10 from the bottom (at the bottom on tablets), also after a fling
                //that jumps past that point, while the stories have more pages
                if (firstVisibleItem + childCount >= ((DeviceUtil.isTablet(getActivity())) ? totalItemCount : totalItemCount - 10)
                        && ChapterListLoader.getInstance().hasMore()) {
                    // On a phone with 40 items, 3 visible children and the first at 28, 28 + 3 =
                    // 31 >= 30, so a page loads. A tablet needs 40. totalItemCount of 0 means no
                    // adapter yet, and the first request is then still pending.
                    if (!loading && totalItemCount != 0) {
                        loadNextPage();
                    }
                }
                super.onScrolled(recyclerView, newState, dy);
            }
        });

        listener.onScreenChanged(MainActivity.ScreenState.Default);

        CustomButton enterButton = (CustomButton) rootView.findViewById(R.id.my_styles_enter_button);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyStylesStep1Fragment fragment = new MyStylesStep1Fragment();

                FragmentManager fm = getActivity().getSupportFragmentManager();
                // The step-one screen is added over this one and put on the back stack, so Back
                // returns here.
                FragmentTransaction transaction = fm.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null);
                transaction.commit();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the loader's chapters and paging state, so a new MyStylesFragment starts from the
        // first page.
        ChapterListLoader.getInstance().reset();
    }

    //Requests the next page of chapters
    private void loadNextPage() {
        ChapterListLoader.getInstance().loadChapters(this);
        // The flag is set after the request is issued and cleared when onResult arrives.
        loading = true;
    }

    @Override
    public void onResult(boolean running, ApiResult result) {
        if (this.isAdded()) {
            //Hide loader
            MainActivity.getInstance().hideLoader();

            if (running) {

                // The first successful result creates the adapter on the loader's list. Later
                // pages only notify that adapter.
                if (recyclerView.getAdapter() == null) {

                    List<CardItem> list = ChapterListLoader.getInstance().getChapters();
                    adapter = new MyStyleAdapter(list, null, getActivity());
                    recyclerView.setAdapter(adapter);

                } else {
                    adapter.notifyDataSetChanged();
                }
            }
            // Cleared whatever the outcome, so scrolling can request again.
            loading = false;
        }
    }
}
