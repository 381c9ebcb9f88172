/*
 * Renders the main product tab: an image gallery with a page indicator, price, rating, 360-spin
 * and video buttons, promotional text, colour variants, a description card and a recently viewed
 * list. The host creates it with newInstance(sku) and must implement TabListener, or onAttach
 * throws. Once SearchManager2 holds the product, the host calls showContent, which runs
 * bindProduct to fill the views and records the product in a JSON list kept in SharedPreferences.
 * Taps on the rating bar, ratings card or description card ask the host to switch tabs through
 * selectTab. Choosing a colour or a recently viewed item starts a new ProductDetailActivity and
 * finishes the current one.
 */
package com.jd.jdsports.ui.productdetail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import com.app.sdk.error.ApiResult;
import com.d.a.callback.ProductsCallback;
import com.shop.app.model.content.SearchManager2;
import com.shop.product.model.ProductDetails;
import com.shop.product.model.ProductReview;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.analytics.TimingTracker;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.callbacks.ResultCallback;
import com.jd.jdsports.callbacks.SizeListener;
import com.jd.jdsports.ui.ProgressSpinnerGrey;
import com.jd.jdsports.ui.adapters.RecentlyViewedAdapter;
import com.jd.jdsports.ui.adapters.VariationListAdapter;
import com.jd.jdsports.ui.productdetail.materialvideo.VideoActivity;
import com.jd.jdsports.util.CirclePageIndicator;
import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.ImageViewPager;
import com.jd.jdsports.util.image.ImageSlidePagerAdapter;
import com.jd.jdsports.util.image.ResizedImageUrls;
import com.jd.jdsports.womens.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product detail details fragment
 */

public class ProductOverviewFragment extends Fragment implements ProductsCallback, ResultCallback, SizeListener, RecentlyViewedAdapter.OnSkuSelectedListener {

    private View rootView;

    private ProgressSpinnerGrey progressSpinner;
    private LinearLayout contentLayout;
    private CustomTextView notAvailableText;

    private RelativeLayout galleryLayout;
    private ImageViewPager imageViewPager;
    private ImageSlidePagerAdapter galleryAdapter;
    private CirclePageIndicator pageIndicator;
    private CustomButton image360Button, videoButton;

    /**
     * Gallery heights in dp. They are used only on phones and are converted to pixels in
     * applyGalleryHeight.
     */
    private static int PORTRAIT_HEIGHT = 360;
    private static int LANDSCAPE_HEIGHT = 180;
    /**
     * Set by onValueChanged. While it is true, bindProduct refreshes the existing page indicator
     * instead of adding a new one.
     */
    private boolean variationSelected = false;

    private ProductDetails product;

    private ResizedImageUrls galleryData;

    private CustomTextView variationsText;
    /**
     * The product's other colours. onValueChanged uses the selected position as an index into this
     * array.
     */
    private JSONArray variationsArray;
    /**
     * Read from the arguments in onCreate; openProductDetail overwrites it with the chosen
     * variant's SKU.
     */
    private String sku;

    private RecyclerView variationsRecycler;
    private RecyclerView recentlyViewedRecycler;
    private LinearLayout recentlyViewedLayout;
    private LinearLayout variationsLayout;

    /**
     * SharedPreferences file name, key and cap for the recently viewed list, which is stored as
     * one JSON array string.
     */
    private final String prefsName = "RecentlyViewedPrefs";
    private final String recentlyViewedKey = "Recently Viewed";
    private final int maxRecentlyViewed = 6;

    /**
     * Set false on devices at high density or below. The value is passed to ResizedImageUrls and
     * VariationListAdapter.
     */
    private boolean highResImages = true;
    private boolean isTablet = false;

    /**
     * Set in onAttach and cleared in onDetach, so the click handlers that call selectTab rely on
     * the fragment being attached.
     */
    private TabListener tabListener;

    public ProductOverviewFragment() {
        setHasOptionsMenu(false);
    }

    // Container Activity must implement this interface
    public interface TabListener {
        void selectTab(int tabId);
    }

    /**
     * Creates a new instance of the fragment
     *
     * @param sku Product SKU code
     * @return A new instance of the fragment
     */
    public static ProductOverviewFragment newInstance(String sku) {
        ProductOverviewFragment fragment = new ProductOverviewFragment();
        // The SKU travels in the arguments bundle under "sku". Fragment arguments are kept when
        // the fragment is recreated, and onCreate reads the value back.
        Bundle args = new Bundle();
        args.putString("sku", sku);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int deviceDpi = getResources().getDisplayMetrics().densityDpi;
        // DENSITY_HIGH is 240 dpi, so screens at that density or lower use the lower-resolution
        // images.
        if (deviceDpi <= DisplayMetrics.DENSITY_HIGH) {
            highResImages = false;
        }

        if (DeviceUtil.isTablet(getActivity())) {
            isTablet = true;
        }

        Bundle bundle = this.getArguments();
        // Without arguments, sku stays null.
        if (bundle != null) {
            sku = bundle.getString("sku");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_product_detail_tab_1_overview, container, false);

        // Loader and not available views
        progressSpinner = (ProgressSpinnerGrey) rootView.findViewById(R.id.progressSpinner);
        notAvailableText = (CustomTextView) rootView.findViewById(R.id.not_available);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.content_layout);

        // Gallery view
        galleryLayout = (RelativeLayout) rootView.findViewById(R.id.image_gallery_layout);
        imageViewPager = (ImageViewPager) rootView.findViewById(R.id.image_gallery_viewPager);

        // These fields are declared further down beside showReviewCount, which is the method that
        // uses them.
        ratingsCard = (CardView) rootView.findViewById(R.id.ratings_card);
        recommendationsText = (CustomTextView) rootView.findViewById(R.id.recommendations);
        readReviewsText = (CustomTextView) rootView.findViewById(R.id.description_card_read_reviews);

        variationsLayout = (LinearLayout) rootView.findViewById(R.id.variations_layout);
        variationsRecycler = (RecyclerView) rootView.findViewById(R.id.variations_recycler_view);

        recentlyViewedLayout = (LinearLayout) rootView.findViewById(R.id.recently_viewed_layout);
        recentlyViewedRecycler = (RecyclerView) rootView.findViewById(R.id.recently_viewed_recycler);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented the callback interface.
        // If not, it throws an exception
        if (context instanceof TabListener) {
            tabListener = (TabListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement TabListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Getting rid of the listener
        tabListener = null;
    }

    /**
     * Handle configuration change to adjust dimensions of product gallery
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only phones resize the gallery. Landscape uses 180 dp and portrait uses 360 dp, and any
        // other orientation leaves the height unchanged.
        if (!DeviceUtil.isTablet(getActivity())) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                applyGalleryHeight(LANDSCAPE_HEIGHT);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                applyGalleryHeight(PORTRAIT_HEIGHT);
            }

            // The adapter is null before bindProduct and after onDestroyView, and the check skips
            // the refresh in those cases.
            if (galleryAdapter != null) {
                galleryAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Replaces the pager's layout params with full width, the given height converted from dp,
     * centred horizontally and pinned to the top, and sets 2 dp of padding on every side.
     */
    private void applyGalleryHeight(int height) {
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        int heightDp = DeviceUtil.dpToPx(height);
        params.height = heightDp;
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        int padding = DeviceUtil.dpToPx(2);
        imageViewPager.setPadding(padding, padding, padding, padding);
        imageViewPager.setLayoutParams(params);
        // Redraws the indicator when one exists; a single-image gallery has none, so the pager
        // itself is redrawn.
        if (pageIndicator != null) {
            pageIndicator.invalidate();
        } else {
            imageViewPager.invalidate();
        }
    }

    /**
     * Show the product content and remove spinner
     */
    public void showContent() {
        // Get product data
        product = SearchManager2.getInstance().getSkuDetail();

        progressSpinner.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);

        bindProduct();
    }

    /**
     * Product not found
     */
    public void showError() {
        progressSpinner.setVisibility(View.GONE);
        notAvailableText.setVisibility(View.VISIBLE);
    }

    private CardView ratingsCard;
    private CustomTextView readReviewsText, recommendationsText;

    /**
     * Counts the recommended reviews and fills the template with that count and the total; with 3
     * of 5 recommended, it is given 3 and 5. The list must not be null. With zero recommendations
     * the recommendations line is left as the layout set it. A click on the ratings card asks the
     * host for tab 3.
     */
    public void showReviewCount(List<ProductReview> productReviews) {

        readReviewsText.setVisibility(View.VISIBLE);
        int recommendationsCount = 0;

        for (ProductReview review : productReviews) {
            if (review.isRecommended()) {
                ++recommendationsCount;
            }
        }

        if (recommendationsCount > 0) {
            recommendationsText.setVisibility(View.VISIBLE);
            String text = this.getResources().getString(R.string.product_detail_review_count_template,
                    recommendationsCount, productReviews.size());
            recommendationsText.setText(text);
        }

        CustomTextView readReviewsLabel = (CustomTextView) rootView.findViewById(R.id.description_card_read_reviews);
        ratingsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabListener.selectTab(3);
            }
        });
    }

    /**
     * Bind data to views
     */
    private void bindProduct() {

        // Built first because the gallery, the recently viewed thumbnail and the image dialog all
        // read from it.
        galleryData = new ResizedImageUrls(product.getResizedMainImage(), product.getImages(), getActivity(), highResImages);

        // Name
        CustomTextView nameText = (CustomTextView) rootView.findViewById(R.id.product_name);
        nameText.setText(product.getName());

        // Price
        CustomTextView priceText = (CustomTextView) rootView.findViewById(R.id.product_price);
        CustomTextView salePriceText = (CustomTextView) rootView.findViewById(R.id.product_sale_price);
        if (product.isPriceRange()) {
            String lowestPrice = DeviceUtil.formatPrice(getActivity(), product.getLowestPrice(), product.getCurrency(), false);
            String highestPrice = DeviceUtil.formatPrice(getActivity(), product.getHighestPrice(), product.getCurrency(), false);
            priceText.setText(lowestPrice + " - " + highestPrice);
            salePriceText.setVisibility(View.GONE);
        } else if (product.isDiscounted()) {
            priceText.setText(DeviceUtil.formatPrice(getActivity(), product.getPreviousPrice(), product.getCurrency(), false));
            priceText.setPaintFlags(priceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            priceText.setTypeface(null, Typeface.NORMAL);
            salePriceText.setText(DeviceUtil.formatPrice(getActivity(), product.getPrice(), product.getCurrency(), false));
            salePriceText.setVisibility(View.VISIBLE);
        } else {
            priceText.setPaintFlags(priceText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            // In the plain-price case the text is set only when both price and currency are
            // non-null; otherwise the layout's text stays.
            if (product.getPrice() != null && product.getCurrency() != null) {
                priceText.setText(DeviceUtil.formatPrice(getActivity(), product.getPrice(), product.getCurrency(), false));
            }
            salePriceText.setVisibility(View.GONE);
        }

        // Rating bar
        RatingBar ratingBar = (RatingBar) rootView.findViewById(R.id.product_rating_bar);

        // The rating is shown only when the two-letter country is "gb", compared without regard to
        // case, and the product has a rating.
        if (FasciaConfig.getInstance().getCountry2().equalsIgnoreCase("gb") && product.hasRating()) {
            ratingBar.setRating(product.getRating());
            ratingBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        tabListener.selectTab(3);
                    }
                    // Returning true consumes every touch, so the user cannot change the stars;
                    // only ACTION_DOWN triggers the switch to tab 3.
                    return true;
                }
            });
        } else {
            ratingBar.setVisibility(View.GONE);
        }

        // The pager is fed the small URLs, while onResult hands the large URLs to the image
        // dialog.
        List<String> galleryLargeUrls = galleryData.getSmallUrls();
        galleryAdapter = new ImageSlidePagerAdapter(
                getActivity(), this, galleryLargeUrls, null, null,
                1, true, 0, "");
        imageViewPager.setAdapter(galleryAdapter);

        // Gallery
        if (variationSelected == true) {
            if (pageIndicator != null) {
                pageIndicator.notifyDataSetChanged();
                pageIndicator.onPageSelected(0);
                variationSelected = false;
            }
        } else {
            // An indicator is added only when there is more than one image. On tablets it sits
            // above the gallery buttons container, and on phones at the bottom of the gallery.
            if (galleryLargeUrls.size() > 1) {
                pageIndicator = new CirclePageIndicator(getActivity());
                pageIndicator.setViewPager(imageViewPager);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (DeviceUtil.isTablet(getActivity())) {
                    params.addRule(RelativeLayout.ABOVE, R.id.image_gallery_buttons_container);
                } else {
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }

                // Convert pageIndicatorOffset dp to pixels
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                final float scale = metrics.density;
                int pageIndicatorOffsetPx = (int) (1 * scale); // 1 dp to px

                galleryLayout.addView(pageIndicator, params);
            }
        }
        // Applies the phone gallery height for the current orientation at bind time, since
        // onConfigurationChanged only covers later changes.
        if (!DeviceUtil.isTablet(getActivity())) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                applyGalleryHeight(LANDSCAPE_HEIGHT);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                applyGalleryHeight(PORTRAIT_HEIGHT);
            }

            if (galleryAdapter != null) {
                galleryAdapter.notifyDataSetChanged();
            }
        }

        // 360 spin button
        image360Button = (CustomButton) rootView.findViewById(R.id.image_360_button);
        if (product.isImageSpin()) {
            image360Button.setVisibility(View.VISIBLE);
            image360Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String baseSku;
                    // split takes a regular expression, so the dot is escaped and the part before
                    // the first dot is kept. A SKU without a dot is used whole.
                    if (sku.contains(".")) {
                        baseSku = sku.split("\\.")[0];
                        // 640797.907744 -> 640797
                    } else {
                        baseSku = sku;
                    }

                    int[] location = new int[2];
                    image360Button.getLocationOnScreen(location);

                    // The 360 viewer receives the base SKU under the upper-case key "SKU", unlike
                    // the lower-case "sku" used for detail screens.
                    Intent intent = new Intent(getActivity(), Product360ImageActivity.class);
                    intent.putExtra("SKU", baseSku);
                    startActivity(intent);
                }
            });
        } else {
            image360Button.setVisibility(View.GONE);
        }

        // Video thumbnail/button
        videoButton = (CustomButton) rootView.findViewById(R.id.video_button);

        // With a null video URI the button is hidden; otherwise its visibility is left as the
        // layout has it.
        if (product.getVideoUri() != null) {
            videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = VideoActivity.newIntent(getActivity(), product.getVideoUri(),
                            product.getName(), product.getVideoThumbnail());
                    startActivity(intent);
                }
            });
        } else {
            videoButton.setVisibility(View.GONE);
        }

        try {
            // Recently viewed runs only when the layout has the recycler. A JSON error is printed
            // and skipped so the rest of the bind still runs.
            if (recentlyViewedRecycler != null) {
                loadRecentlyViewed();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Product colours variants
        variationsText = (CustomTextView) rootView.findViewById(R.id.variations_text);

        CustomTextView promotionalText = (CustomTextView) rootView.findViewById(R.id.promotional_text);

        // A null product message hides the promotional text.
        if (product.getProductMessage() != null) {
            promotionalText.setText(product.getProductMessage());
        } else {
            promotionalText.setVisibility(View.GONE);
        }

        bindColours();

        CardView descriptionCard = (CardView) rootView.findViewById(R.id.description_card);
        // Description
        if (product.getLongDescription() != null && !product.getLongDescription().equals("")) {
            CustomTextView descriptionContentText = (CustomTextView) rootView.findViewById(R.id.description_card_text_content);
            descriptionContentText.setText(product.getLongDescription());

            descriptionCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tabListener.selectTab(1);
                }
            });

        } else {
            descriptionCard.setVisibility(View.GONE);
        }

        CardView ratings = (CardView) rootView.findViewById(R.id.ratings_card);
        if (FasciaConfig.getInstance().getCountry2().equalsIgnoreCase("gb") && product.hasRating()) {
            // On phones the big and small rating values and an indicator-only bar are filled. On
            // tablets this block changes nothing, and the card is not hidden even when there is no
            // rating.
            if(!isTablet) {
                // Star rating
                CustomTextView ratingValueBig = (CustomTextView) rootView.findViewById(R.id.rating_value_big);
                ratingValueBig.setText(String.valueOf(product.getRating()));
                RatingBar ratingLargeBar = (RatingBar) rootView.findViewById(R.id.rating_bar_2);
                ratingLargeBar.setRating(product.getRating());
                ratingLargeBar.setIsIndicator(true);
                CustomTextView ratingValueSmall = (CustomTextView) rootView.findViewById(R.id.rating_value_small);
                ratingValueSmall.setText(String.valueOf(product.getRating()));
            }

        } else {
            if(!isTablet)
            ratings.setVisibility(View.GONE);
        }

    }

    public ResizedImageUrls getGalleryData() {
        return galleryData;
    }

    /**
     * Populate product color views
     */
    private void bindColours() {
        // An empty colour array leaves the variant views as the layout has them. The title joins
        // the count with the singular or plural text: 1 colour gives "1 " plus the single text,
        // and 3 colours give "3 " plus the multiple text.
        if (product.getOtherColours().length() != 0) {
            variationsRecycler.setVisibility(View.VISIBLE);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            variationsRecycler.setLayoutManager(layoutManager);
            variationsRecycler.setHasFixedSize(true);

            String singleOrMultiVariant = product.getOtherColours().length() == 1 ?
                    this.getResources().getString(R.string.product_colours_single_title_text) :
                    this.getResources().getString(R.string.product_colours_multiple_title_text);
            String variantsTitle = product.getOtherColours().length() + " " + singleOrMultiVariant;
            variationsText.setText(variantsTitle);
            variationsText.setVisibility(View.VISIBLE);

            variationsArray = product.getOtherColours();

            // The adapter gets this fragment as its listener, and onValueChanged handles the
            // chosen position.
            VariationListAdapter adapter = new VariationListAdapter(variationsArray, this, highResImages, isTablet, getActivity());
            variationsRecycler.setAdapter(adapter);
        // Tablets reveal the variations layout; phones reveal the variations card instead.
        if(DeviceUtil.isTablet(getActivity())){
            variationsLayout.setVisibility(View.VISIBLE);
        } else {
            CardView variationsCard = (CardView) rootView.findViewById(R.id.variations_card);
            variationsCard.setVisibility(View.VISIBLE);
        }

        }
    }

    /**
     * Get the recently viewed items and show / hide them
     */
    private void loadRecentlyViewed() throws JSONException {

        // Load the recently viewed product skus
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(prefsName, 0);
        // Defaults to an empty string when nothing has been saved yet.
        String strRecentlyViewed = sharedPreferences.getString(recentlyViewedKey, "");

        JSONArray arrayRecentlyViewed = new JSONArray();
        // A saved list is parsed and shown. With no saved list on a tablet, the recently viewed
        // column is collapsed to zero size and the media and info columns get equal weight 5.
        if (!strRecentlyViewed.isEmpty()) {
            arrayRecentlyViewed = new JSONArray(strRecentlyViewed);
            showRecentlyViewed(arrayRecentlyViewed);
        } else {
            if (isTablet) {
                LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(0, 0, 0);
                recentlyViewedLayout.setLayoutParams(layParams);
                recentlyViewedLayout.setVisibility(View.GONE);
                LinearLayout media = (LinearLayout) rootView.findViewById(R.id.media_layout);
                layParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 5);
                media.setLayoutParams(layParams);
                LinearLayout info = (LinearLayout) rootView.findViewById(R.id.info_layout);
                info.setLayoutParams(layParams);
            }
        }
        // Runs after the list is shown and writes a new array, so the current product first
        // appears in the list on a later visit.
        saveRecentlyViewed(arrayRecentlyViewed);
    }

    /**
     * Save a product sku code into the saved skus for recently viewed
     */
    private void saveRecentlyViewed(JSONArray recentlyViewed) throws JSONException {

        // Create the entry for this product
        JSONObject newObj = new JSONObject();
        // The stored entry carries what the recently viewed adapter may need: SKU, name, rating,
        // prices, currency, thumbnail URL, sizes and main image.
        newObj.put("sku", sku);
        newObj.put("name", product.getName());
        newObj.put("rating", product.getRating());
        newObj.put("price", product.getPrice());
        newObj.put("previousPrice", product.getPreviousPrice());
        newObj.put("currency", product.getCurrency());
        newObj.put("thumbnailURL", galleryData.getPrimaryUrl());
        newObj.put("sizes", product.getSortedOptions());
        newObj.put("imageResizing", product.getMainImage());

        // Check the existing items in the list
        for (int i = 0; i < recentlyViewed.length(); i++) {
            JSONObject item = (JSONObject) recentlyViewed.get(i);
            String existingSku = item.getString("sku");

            // If this sku already exists don't add it again
            if (existingSku.equals(sku)) {
                // A SKU already in the list leaves the stored list untouched, so its position does
                // not change and nothing is saved.
                return;
            }
        }

        // Create the list
        JSONArray newArray = new JSONArray();
        newArray.put(newObj);

        // Add the remaining products
        int limit = (recentlyViewed.length() < maxRecentlyViewed) ? recentlyViewed.length() : maxRecentlyViewed - 1;
        for (int i = 0; i < limit; i++) {
            newArray.put(recentlyViewed.get(i));
        }

        SharedPreferences sharedPreferences = getContext().getSharedPreferences(prefsName, 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(recentlyViewedKey, newArray.toString());
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * Show the recently viewed image view and populate it
     */
    private void showRecentlyViewed(JSONArray arrayRecentlyViewed) {

        LinearLayoutManager layoutManager;
        // The list is vertical on tablets and horizontal on phones.
        if (DeviceUtil.isTablet(getActivity())) {
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        } else {
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        }
        recentlyViewedRecycler.setLayoutManager(layoutManager);
        recentlyViewedRecycler.setHasFixedSize(true);

        RecentlyViewedAdapter adapter = new RecentlyViewedAdapter(getContext(), arrayRecentlyViewed, this);
        recentlyViewedRecycler.setAdapter(adapter);

        recentlyViewedLayout.setVisibility(View.VISIBLE);
        recentlyViewedRecycler.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so onConfigurationChanged skips the adapter refresh once the view is gone.
        galleryAdapter = null;
    }

    @Override
    public void onResult(int result, String tag, int item) {
        // Clicked main gallery - show image dialog
        ProductImageDialog imageDialog = new ProductImageDialog(getActivity(),
                galleryData.getLargeUrls(), result);
        imageDialog.show();
    }

    @Override
    public void onProductsJson(boolean success, JSONArray results, ApiResult message) {
        // We do not need to implement this
    }

    @Override
    public void onProductsError(boolean success, String message) {
        // We do not need to implement this
    }

    @Override
    public void onProducts(boolean success, List<ProductReview> results, ApiResult message) {
        // We do not need to implement this
    }

    @Override
    public void onProductDetail(boolean success, ApiResult message, JSONObject results) {
        // We do not need to implement this
    }

    @Override
    public void onSkuSelected(String sku) {
        // Opens the chosen SKU in a new detail activity, finishes this one and starts the
        // "get_product_detail" timing.
        Intent intent = new Intent(getContext(), ProductDetailActivity.class);
        intent.putExtra("sku", sku);
        startActivity(intent);

        getActivity().finish();
        TimingTracker.getInstance().startTiming("Products",
                "get_product_detail", System.currentTimeMillis());
    }

    @Override
    public void onValueChanged(int newValue) {
        try {
            // The flag is set before anything else, and navigation happens before the analytics
            // fields are read. If "colourDescription" or "name" is missing, the exception is
            // printed and tracking is skipped, but the new screen has already been started.
            variationSelected = true;

            JSONObject productVariant = (JSONObject) variationsArray.get(newValue);
            String variantSku = productVariant.getString("SKU");

            openProductDetail(variantSku);

            String variantName = productVariant.getString("colourDescription");
            String variantTitle = productVariant.getString("name");

            AnalyticsTracker.getInstance().trackVariantClick(variantSku, variantTitle,
                    variantName, newValue, product.getSku());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void openProductDetail(String variantSku) {
        // Keeps the fragment's SKU in step with the variant being opened.
        sku = variantSku;
        Intent intent = new Intent(getContext(), ProductDetailActivity.class);
        intent.putExtra("sku", sku);
        startActivity(intent);

        getActivity().finish();
        TimingTracker.getInstance().startTiming("Products",
                "get_product_detail", System.currentTimeMillis());
    }

}
