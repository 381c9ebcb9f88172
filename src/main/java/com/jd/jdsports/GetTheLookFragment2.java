/*
 * Shows "get the look" inspiration images in a swipeable pager beside a product list for the look
 * on screen, and adds products to the basket. The host must call setTags, and setPosition if
 * needed, before the view is created, since initViews reads both right away. Phones get one pager
 * page per look plus a sliding products panel that a floating button opens and closes; tablets
 * build only the look at position. Touching an image opens a tagged product or toggles its tag
 * overlay, and basket results come back through the ActionCallback methods, which act only while
 * the fragment is still added.
 */
package com.jd.jdsports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.app.sdk.error.ApiResult;
import com.d.a.callback.ActionCallback;
import com.app.core.model.payment.Basket;
import com.shop.app.model.content.Inspiration;
import com.shop.app.model.content.ProductTag;
import com.shop.product.model.ProductDetails;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.callbacks.ProductCallback;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.callbacks.TouchListener;
import com.jd.jdsports.managers.MenuManager;
import com.jd.jdsports.ui.adapters.GetTheLookAdapter;
import com.jd.jdsports.ui.adapters.InspirationPagerAdapter;
import com.jd.jdsports.ui.productdetail.ProductDetailActivity;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.InspirationImageView;
import com.jd.jdsports.util.InspirationViewPager;
import com.jd.jdsports.util.ProductTagView;
import com.jd.jdsports.womens.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTheLookFragment2 extends Fragment
        implements ActionCallback, ProductCallback, TouchListener {

    /**
     * Host activity, cast in onAttach; it is told the screen state each time the view is created.
     */
    private ScreenChangeListener listener;
    protected View rootView;
    protected InspirationViewPager scroller;
    protected ListView productsList;
    protected RelativeLayout tagHeader;
    /**
     * Pager pages in display order; on phones page i was built from tags entry i, which is why
     * onPageSelected can index both lists with the same page number.
     */
    protected List<InspirationImageView> inspirations;
    protected InspirationPagerAdapter pagerAdapter;
    private GetTheLookAdapter productsAdapter;
    private FloatingActionButton fab;
    private SlidingUpPanelLayout slidingLayout;
    private CustomTextView headingTitle;
    /**
     * Overwritten for each look in addAllLooks, so after the loop it holds only the last look's
     * tag JSON.
     */
    private JSONArray productsJson;
    /**
     * Looks supplied by setTags; must be non-null before onCreateView and, on phones, hold at
     * least one entry, since initViews reads the first one.
     */
    private List<Inspiration> tags;
    /**
     * Index of the look to open first: on tablets it picks the single look to build, and
     * restorePosition moves the pager to it.
     */
    private int position;
    /**
     * Set by onItemLoaded and read by the basket result callbacks for analytics, so those
     * callbacks depend on a product having been loaded first.
     */
    private ProductDetails selectedProduct;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ScreenChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentUpdatedListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_get_the_look_tag, container, false);
        MainActivity.getInstance().hideLoader();
        initViews(rootView);
        listener.onScreenChanged(MainActivity.ScreenState.Default);
        AnalyticsTracker.getInstance().trackScreen("Get the look details");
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
            InspirationImageView inspiration = (InspirationImageView) inspirations.get(scroller.getCurrentItem());
            MainActivity.getInstance().setTitles(inspiration.getInspiration().getName(), null);
        } else {
            MainActivity.getInstance().setTitles(null, null);
        }
        MainActivity.getInstance().setInfoMenuVisible(true);
        MainActivity.getInstance().setMainMenuVisible(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainActivity.getInstance().setMainMenuVisible(true);
    }

    /**
     * Builds all pages first, then the adapter, then restores the pager position, because the
     * adapter is given the page count when it is constructed.
     */
    private void initViews(final View rootView) {
        inspirations = new ArrayList();

        scroller = (InspirationViewPager) rootView.findViewById(R.id.get_the_look_scroller);
        headingTitle = (CustomTextView) rootView.findViewById(R.id.get_the_look_tag_heading_title);
        scroller.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                GetTheLookFragment2.this.showProducts((InspirationImageView) inspirations.get(scroller.getCurrentItem()));
                if (!DeviceUtil.isTablet(getActivity())) {
                    // Each page's own tag name is tested. If it is empty, that page shows the
                    // default title.
                    if (!tags.get(i).getName().equals("")) {
                        GetTheLookFragment2.this.headingTitle.setText(tags.get(i).getName());
                    } else {
                        GetTheLookFragment2.this.headingTitle.setText(getResources().getString(R.string.get_the_look_tag_title_text));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // Tablets get a single look sized to the screen height; phones get every look sized to the
        // width, and only phones look up the header, sliding panel and button.
        if (DeviceUtil.isTablet(getActivity())) {
            addPhoneLook();
        } else {
            addAllLooks();
            tagHeader = (RelativeLayout) rootView.findViewById(R.id.get_the_look_tag_header);
            slidingLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
            // Keeps the button icon in step with the panel: an up arrow while collapsed, a list
            // icon while expanded. The listener reads fab only when it fires, so fab being
            // assigned just below is enough.
            slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                }

                @Override
                public void onPanelCollapsed(View panel) {
                    fab.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_arrow_up));
                }

                @Override
                public void onPanelExpanded(View panel) {
                    fab.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_list));
                }

                @Override
                public void onPanelAnchored(View panel) {
                }

                @Override
                public void onPanelHidden(View panel) {
                }
            });
            fab = (FloatingActionButton) rootView.findViewById(R.id.get_the_look_tag_fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a fully expanded panel is collapsed; any other state, such as
                    // collapsed, anchored or hidden, is expanded.
                    if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    } else {
                        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    }
                }
            });
        }
        // The page count is fixed here from the list just filled: one on tablets, tags.size() on
        // phones.
        this.pagerAdapter = new InspirationPagerAdapter(getActivity(), inspirations, null, inspirations.size());
        scroller.setAdapter(pagerAdapter);
        if (!DeviceUtil.isTablet(getActivity())) {
            // Heading for the first look, with the same empty-name fallback that onPageSelected
            // uses.
            if (!tags.get(0).getName().equals("")) {
                this.headingTitle.setText(tags.get(0).getName());
            } else {
                this.headingTitle.setText(getResources().getString(R.string.get_the_look_tag_title_text));
            }
        }

        restorePosition();
        AnalyticsTracker.getInstance().trackScreen("Get the look detail");
    }

    /**
     * Builds the one tablet page for the look at position, which must be a valid index into tags.
     * Height example: heightPixels 1920 and an action bar height of 75 give 75 * 1.5 = 112.5,
     * truncated to 112, so the page gets 1808 pixels.
     */
    private void addPhoneLook() {
        Inspiration currentTag = (Inspiration) tags.get(this.position);
        productsJson = currentTag.buildTags();
        String inspirationId = currentTag.getDescription();
        WindowManager wm = getActivity().getWindowManager();
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int height = metrics.heightPixels - (int) (MenuManager.getInstance().getActionBarHeight() * 1.5);
        InspirationImageView imageView = new InspirationImageView(getActivity(), currentTag, productsJson, inspirationId, height, metrics.density, this);
        inspirations.add(imageView);
    }

    /**
     * One page per look, in tags order, each sized to the full screen width in pixels; the display
     * metrics are read again on every pass.
     */
    private void addAllLooks() {
        List<InspirationImageView> imageViews = new ArrayList();
        for (int i = 0; i < tags.size(); i++) {
            Inspiration currentTag = (Inspiration) tags.get(i);
            productsJson = currentTag.buildTags();
            String inspirationId = currentTag.getDescription();
            WindowManager wm = getActivity().getWindowManager();
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            int width = metrics.widthPixels;
            InspirationImageView imageView = new InspirationImageView(getActivity(), currentTag, productsJson, inspirationId, width, metrics.density, this);
            inspirations.add(imageView);
        }
    }

    /**
     * Looks the list view up on each call and swaps in a new adapter for the look's product tags;
     * when the look has no tag list, the previous adapter stays, so the list keeps showing the
     * earlier look's products.
     */
    private void showProducts(InspirationImageView inspiration) {
        productsList = (ListView) rootView.findViewById(R.id.get_the_look_tag_products_list);
        List<ProductTag> tags = inspiration.getInspirationTags();
        if (tags != null) {
            productsAdapter = new GetTheLookAdapter(getActivity(), R.layout.get_the_look_product_list_item, tags, this);
            productsList.setAdapter(productsAdapter);
        }
    }

    private void restorePosition() {
        this.scroller.setCurrentItem(this.position);
    }

    /**
     * Must be called before the view is created; the list is kept by reference.
     */
    public void setTags(List<Inspiration> tags) {
        this.tags = tags;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.menu_info) {
            InspirationImageView inspiration = (InspirationImageView) inspirations.get(scroller.getCurrentItem());
            String inspirationName = inspiration.getInspiration().getName();
            String inspirationId = inspiration.getInspirationId();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (inspirationName != null) {
                builder.setTitle(inspirationName);
            }
            if (inspirationId != null) {
                builder.setMessage(inspirationId);
            }
            builder.setPositiveButton(getResources().getString(R.string.get_the_look_tag_about_close_button_text), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.show();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Takes effect only when the view is next built, because initViews and restorePosition read it
     * then.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void onTap() {
        InspirationImageView currentInspiration = this.inspirations.get(this.scroller.getCurrentItem());
        showProducts(currentInspiration);
    }

    @Override
    public void onTouch(MotionEvent event) {
        if ((event.getAction() == 0) && (event.getAction() != 2)) {
            final InspirationImageView currentInspiration = this.inspirations.get(this.scroller.getCurrentItem());
            // Opens the touched tag's product, otherwise toggles the tag overlay
            if (currentInspiration.getTagsAreVisible()) {
                ProductTagView foundTag = null;
                for (int i = 0; i < currentInspiration.getTagViews().size(); i++) {
                    ProductTagView tag = (ProductTagView) currentInspiration.getTagViews().get(i);
                    if ((tag != null) && (tag.getRectBounds().contains((int) event.getX(), (int) event.getY()))) {
                        foundTag = tag;
                        break;
                    }
                }
                if (foundTag != null) {
                    openProductDetail(foundTag.getTagId());
                } else {
                    currentInspiration.setTagsAreVisible(false);
                    currentInspiration.invalidate();
                }
            } else {
                currentInspiration.setTagsAreVisible(true);
                currentInspiration.invalidate();
            }
        }
    }

    @Override
    public void onItemSelected(String SKU) {
        openProductDetail(SKU);
    }

    private void openProductDetail(String SKU) {
        // The SKU travels under the "sku" extra, so the detail screen must read that same key.
        Intent detailActivity = new Intent(getContext(), ProductDetailActivity.class);
        detailActivity.putExtra("sku", SKU);
        startActivity(detailActivity);
    }

    @Override
    public void onItemLoaded(String SKU, ProductDetails product) {
        this.selectedProduct = product;
        MainActivity.getInstance().showLoader(R.string.loader_loading);
        Basket.getInstance().addToCart(SKU, 1, null, this);
    }

    @Override
    public void onDeleted(boolean status, ApiResult apiResult, JSONObject callbackJson) {
        if (this.isAdded()) {
            MainActivity.getInstance().hideLoader();
            if (status) {
                MainActivity.getInstance().showAddedToBasket(500L);
                CartPersistence.getInstance().saveCart(getActivity());
                MenuManager.getInstance().updateBasketIcon(getActivity(), Basket.getInstance().getCount());
                AnalyticsTracker.getInstance().trackBasketChange(selectedProduct.getSku(), selectedProduct.getName(), selectedProduct.getBrandName(),
                        "1", selectedProduct.getPrice(), selectedProduct.getCategoryPath(), selectedProduct.getCurrency(), true, false, GetTheLookFragment2.this.getActivity());
            } else {
                MainActivity.getInstance().hideLoader();
                switch (apiResult.getCode()) {
                    case 409:
                        MainActivity.getInstance().showAlert(R.string.dialog_out_of_stock_title, R.string.dialog_out_of_stock_message);
                        break;
                    default:
                        MainActivity.getInstance().showAlert(getResources().getString(R.string.product_detail_error_text), apiResult.getMessage());
                        break;
                }
            }
        }
    }

    @Override
    public void onSaved(boolean status, ApiResult apiResult, JSONObject callbackJson) {
    }

    @Override
    public void onFollowed(boolean status, ApiResult apiResult, JSONObject callbackJson) {
    }

    @Override
    public void onUpdated(boolean status, ApiResult apiResult, JSONObject callbackJson) {
    }

    @Override
    public void onFetched(boolean status, ApiResult apiResult, JSONObject callbackJson) {
        if (this.isAdded()) {
            MainActivity.getInstance().hideLoader();
            if (status) {
                MainActivity.getInstance().showAddedToBasket(500L);
                MenuManager.getInstance().updateBasketIcon(getActivity(), Basket.getInstance().getCount());
                AnalyticsTracker.getInstance().trackBasketChange(selectedProduct.getSku(), selectedProduct.getName(), selectedProduct.getBrandName(),
                        "1", selectedProduct.getPrice(), selectedProduct.getCategoryPath(), selectedProduct.getCurrency(), true, false, GetTheLookFragment2.this.getActivity());
            } else {
                switch (apiResult.getCode()) {
                    case 409:
                        MainActivity.getInstance().showAlert(R.string.dialog_out_of_stock_title, R.string.dialog_out_of_stock_message);
                        break;
                }
            }
        }
    }

    @Override
    public void onReported(boolean status, ApiResult apiResult, JSONObject callbackJson) {
    }

    @Override
    public void onLiked(boolean status, ApiResult apiResult, JSONObject callbackJson) {
        if (this.isAdded()) {
            MainActivity.getInstance().hideLoader();
            if (status) {
                MainActivity.getInstance().showAddedToBasket(500L);
                MenuManager.getInstance().updateBasketIcon(getActivity(), Basket.getInstance().getCount());
                AnalyticsTracker.getInstance().trackBasketChange(selectedProduct.getSku(), selectedProduct.getName(), selectedProduct.getBrandName(),
                        "1", selectedProduct.getPrice(), selectedProduct.getCategoryPath(), selectedProduct.getCurrency(), true, false, GetTheLookFragment2.this.getActivity());
            } else {
                switch (apiResult.getCode()) {
                    case 409:
                        MainActivity.getInstance().showAlert(R.string.dialog_out_of_stock_title, R.string.dialog_out_of_stock_message);
                        break;
                }
            }
        }
    }

    @Override
    public void onArrayResult(boolean status, ApiResult apiResult, JSONArray callbackJson) {
    }

    @Override
    public void onShared(boolean status, ApiResult apiResult, JSONObject callbackJson) {
    }

    @Override
    public void onLoaded(boolean status, ApiResult apiResult, JSONObject callbackJson) {
    }

    @Override
    public void onSubscribed(boolean status, ApiResult apiResult, JSONObject callbackJson) {
    }

    @Override
    public void onStatus(boolean status, ApiResult apiResult) {
    }

    @Override
    public void onError(boolean status, ApiResult apiResult) {
    }
}
