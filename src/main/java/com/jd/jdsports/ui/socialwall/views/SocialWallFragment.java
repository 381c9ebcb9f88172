/*
 * Shows the social wall as a staggered grid of CardItems and acts as the display side of
 * SocialWallContract. User actions are forwarded to a View2 listener stored through onValue, and
 * that listener calls back into setLoading, showItems, showProduct, onEmpty and the payment
 * methods. onCreateView calls onComplete on the listener, and scrolling near the end of the grid
 * requests more items through loadWall. A product flows through a size picker, then an optional
 * customisation activity (request 678), into submitPost with the chosen sku. onEmpty then shows
 * the mini basket and records the basket change. The fields sku and selectedProduct are written in
 * showProduct and read by the later callbacks, so those callbacks assume showProduct ran first.
 */
package com.jd.jdsports.ui.socialwall.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.app.sdk.core.ApiConfig;
import com.shop.product.model.ProductDetails;
import com.d.a.f.tile.CardItem;
import com.app.core.model.tile.details.BookDetailsLoader;
import com.app.core.model.payment.Basket;
import com.google.android.gms.wallet.FullWallet;
import com.jd.jdsports.CustomisationActivity;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.callbacks.CountListener;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.managers.ActivityLauncher;
import com.jd.jdsports.managers.MenuManager;
import com.jd.jdsports.ui.adapters.SocialWallAdapter;
import com.jd.jdsports.ui.checkout.CheckoutActivity;
import com.jd.jdsports.ui.checkout.OrderDetailsFragment;
import com.jd.jdsports.ui.productdetail.MiniBasketDialog;
import com.jd.jdsports.ui.productdetail.ProductDetailActivity;
import com.jd.jdsports.ui.productdetail.materialsizedialog.SizePickerDialog;
import com.jd.jdsports.ui.productdetail.materialsizedialog.SizePickerDialogBuilder;
import com.jd.jdsports.ui.socialwall.contract.SocialWallContract;
import com.jd.jdsports.ui.socialwall.data.AccountLoader;
import com.jd.jdsports.ui.socialwall.data.ListLoader;
import com.jd.jdsports.ui.socialwall.data.PostLoader;
import com.jd.jdsports.ui.socialwall.data.WalletLoader;
import com.jd.jdsports.ui.socialwall.presenter.SocialWallPresenter;
import com.jd.jdsports.util.SnackbarManager;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.image.ResizedImageUrls;
import com.jd.jdsports.womens.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fragment showing the social wall feed.
 */
public class SocialWallFragment extends DialogFragment implements CountListener, SocialWallContract.Presenter {

    private StaggeredGridLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * This is true from loadMore until showItems runs, so scroll events in between cannot start
     * another page load.
     */
    private boolean loadingMore = false;
    /**
     * Holds the first adapter position in span 0 as of the latest scroll event.
     */
    private int firstVisibleItem;
    private SocialWallAdapter adapter;
    private SocialWallContract.View2 viewListener;
    private RelativeLayout loader;
    private LinearLayout listLoaderContainer;
    private SizePickerDialog sizeDialog;
    private boolean useLargeImage = true;
    private BottomSheetDialogFragment bottomSheet;
    /**
     * Set in showProduct and read by onEmpty, which uses it for the analytics basket event.
     */
    private ProductDetails selectedProduct;
    /**
     * Holds the value returned by product.setSku for the picked size, and is reused when the
     * customisation result arrives in onActivityResult.
     */
    private String sku;
    protected View rootView;

    /**
     * onCreate runs before onCreateView, so ApiConfig is filled from FasciaConfig before the first
     * load is started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiConfig.getInstance().setClientSecret(FasciaConfig.getInstance().getSocialWallCampaignName());
        ApiConfig.getInstance().setUserAgent(FasciaConfig.getInstance().getSocialWallAPIKey());
        ApiConfig.getInstance().setDeviceId(FasciaConfig.getInstance().getSocialWallStoryId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_social_wall, container, false);

        loader = (RelativeLayout) rootView.findViewById(R.id.social_wall_loader);
        listLoaderContainer = (LinearLayout) rootView.findViewById(R.id.social_wall_list_loader_container);
        // The host activity hands in the presenter; a host that does not (MainActivity, through
        // NavigationManager) gets one built here.
        if (viewListener == null) {
            new SocialWallPresenter(this, new ListLoader(), new AccountLoader(), new PostLoader(), new WalletLoader());
        }
        // Whatever listener onValue has stored receives onComplete here.
        viewListener.onComplete();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.social_wall_recycler_view);
        // The column count comes from a resource integer, so it can differ by device
        // configuration.
        layoutManager = new StaggeredGridLayoutManager(getResources().getInteger(R.integer.social_wall_list_columns), StaggeredGridLayoutManager.VERTICAL);

        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();

                int[] firstVisibleItems = null;
                // Passing null lets the layout manager allocate an array with one entry per span;
                // only the span 0 entry is used below.
                firstVisibleItems = layoutManager.findFirstVisibleItemPositions(
                        firstVisibleItems);
                if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                    firstVisibleItem = firstVisibleItems[0];
                }

                int threshold;

                // On phones the next page is requested 10 items early. For example, with 40 items,
                // 6 visible and the first visible at 24, the sum 30 meets the threshold 30. On
                // tablets the sum must reach the full item count.
                if (!DeviceUtil.isTablet(getActivity())) {
                    threshold = totalItemCount - 10;
                } else {
                    threshold = totalItemCount;
                }

                // Three checks guard the request: no load already in flight, the threshold
                // reached, and BookDetailsLoader reporting more items to fetch.
                if (!loadingMore && (visibleItemCount + firstVisibleItem) >= threshold && BookDetailsLoader.getInstance().hasMore()) {
                    loadMore();
                }
            }
        });

        AnalyticsTracker.getInstance().trackScreen("Social wall");
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared loader's state, so a later wall starts its hasMore checks and loads
        // afresh.
        BookDetailsLoader.getInstance().reset();
    }

    private void loadMore() {
        viewListener.loadWall();
        // The flag is raised only after loadWall returns; showItems lowers it again.
        loadingMore = true;
    }

    @Override
    public void onValue(@NonNull SocialWallContract.View2 listener) {
        this.viewListener = listener;
    }

    @Override
    public void setLoading(boolean active, boolean isList) {
        if (active) {
            if (isList) {
                listLoaderContainer.setVisibility(View.VISIBLE);
            } else {
                loader.setVisibility(View.VISIBLE);
            }
        } else {
            if (isList) {
                listLoaderContainer.setVisibility(View.GONE);
            } else {
                loader.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showItems(List<CardItem> items) {
        // The first call builds the adapter around the given list. Later calls only notify the
        // existing adapter and do not hand it the new list.
        if (recyclerView.getAdapter() == null) {
            adapter = new SocialWallAdapter(getActivity(), items, this);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        loadingMore = false;
    }

    @Override
    public void showLoadError() {}

    @Override
    public void onPostClicked(int position) {
        viewListener.onItemClick(position);
    }

    @Override
    public void showMessage(String productID) {
        Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
        intent.putExtra("sku", productID);
        getActivity().startActivity(intent);
    }

    @Override
    public void showLink(String name, String id) {
        ActivityLauncher.getInstance().startProductList(getActivity(), null, id, name, false, null, false);
    }

    @Override
    public void onBasketClicked(int position) {
        viewListener.removeItem(position);
    }

    @Override
    public void showProduct(final ProductDetails product) {

        selectedProduct = product;
        int cX, cY;
        int revealX, revealY;
        // The dialog is centred on the window. For example, a 1080×1920 decor view gives a centre
        // of 540, 960, with the reveal starting at 0, 0.
        cX = getActivity().getWindow().getDecorView().getWidth();
        cY = getActivity().getWindow().getDecorView().getHeight();
        revealX = 0;
        revealY = 0;

        final String[] sizes = product.getOptionNames();

        // A product with no option names gets the same out-of-stock snackbar that showFailure
        // uses, and no dialog.
        if (sizes.length == 0) {
            SnackbarManager.getInstance().showMessage(getActivity(), getResources().getString(R.string.dialog_out_of_stock_message), rootView, true, 0);
        } else {
            sizeDialog = new SizePickerDialogBuilder().setContext(getActivity()).setMode(2)
                    .setCenterX(cX / 2).setCenterY(cY / 2).setRevealX(revealX).setRevealY(revealY)
                    .setSizeLabels(sizes).setEnabledFlags(product.getOptionInStock()).setProductTitle(product.getName())
                    .setTitleSuffix(product.getPrice()).setTitleExtra(product.getCurrency())
                    .setListener(new SizePickerDialog.OnSizeSelectedListener() {
                @Override
                    public void onSizeSelected(int position, String s) {
                    // The picked option name selects the sku, and the value setSku returns is what
                    // gets submitted.
                    sku = product.setSku(sizes[position]);
                    // Products with customisation sets go through CustomisationActivity first. The
                    // submit then happens in onActivityResult, using the sku stored just above.
                    if (product.getCustomisationSets() != null) {
                        Intent intent = new Intent(getActivity(), CustomisationActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("sku", product.getSku());
                        bundle.putString("size", sizes[position]);
                        bundle.putString("image", new ResizedImageUrls(product.getResizedMainImage(), useLargeImage).getPrimaryUrl());
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 678);
                    } else {
                        viewListener.submitPost(sku, null);
                    }
                    // The picker's loading state is cleared on both branches, including while the
                    // customisation activity is still open.
                    sizeDialog.setLoading(false);
                }
                    }).build();
            sizeDialog.show();
        }
    }

    /**
     * The customisations chosen for the size picked in showProduct go to the basket with it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 678 && resultCode == Activity.RESULT_OK) {
            JSONArray customisations = null;
            try {
                // If parsing fails, customisations stays null and the sku is submitted the same
                // way as an uncustomised product.
                customisations = new JSONArray(data.getStringExtra("customisations"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            viewListener.submitPost(sku, customisations);
        }
    }

    @Override
    public void showFailure() {
        SnackbarManager.getInstance().showMessage(getActivity(), getResources().getString(R.string.dialog_out_of_stock_message), rootView, true, 0);
    }


    @Override
    public void onEmpty() {
        // Signals the basket addition: a 500 ms vibration, then the basket icon count is refreshed
        // from Basket.
        MainActivity.getInstance().vibrate3(500L);
        MenuManager.getInstance().updateBasketIcon(getActivity(), Basket.getInstance().getItemCount());
        bottomSheet = new MiniBasketDialog();
        bottomSheet.show(getActivity().getSupportFragmentManager(), bottomSheet.getTag());

        // Reports a quantity of "1" using the product stored by showProduct, so this needs
        // showProduct to have run earlier.
        AnalyticsTracker.getInstance().trackBasketChange(selectedProduct.getSku(), selectedProduct.getName(), selectedProduct.getBrandName(), "1", selectedProduct.getPrice(), selectedProduct.getCategoryPath(), selectedProduct.getCurrency(), true, false, getActivity());
    }

    @Override
    public void dismissLoading() {
        // Dismisses the sheet created in onEmpty, so it depends on onEmpty having been called
        // first.
        bottomSheet.dismiss();
    }

    @Override
    public void showPaymentError(String error) {
        loader.setVisibility(View.GONE);
        SnackbarManager.getInstance().showMessage(getActivity(), error, rootView, true, 0);
    }

    @Override
    public void showWallet(FullWallet wallet) {
        // Expects the host activity to hold an OrderDetailsFragment in checkout_content_frame, and
        // passes the wallet straight to it.
        OrderDetailsFragment fragment = (OrderDetailsFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.checkout_content_frame);
        fragment.onFullWalletLoaded(wallet);
    }

    @Override
    public void showPaymentSuccess() {
        final Intent intent = new Intent(getActivity(), CheckoutActivity.class);
        // The boolean extra tells CheckoutActivity this checkout was started from a product with
        // Android Pay; the full loader is hidden after the launch.
        intent.putExtra("productDetailAndroidPay", true);
        getActivity().startActivity(intent);
        loader.setVisibility(View.GONE);
    }

}
