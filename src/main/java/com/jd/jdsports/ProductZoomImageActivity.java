/*
 * Reads the urls and imageNumber extras in onCreate, then setupGallery pages through those image
 * URLs starting at the given index. The URLs are copied into a list for GalleryPagerAdapter, the
 * pager is moved to the starting page, and for two or more images a CirclePageIndicator is added
 * at the bottom of the root layout. The urls extra must be present, because setupGallery reads its
 * length and elements without a null check.
 */
package com.jd.jdsports;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.util.CirclePageIndicator;
import com.jd.jdsports.util.pagerzoom.gallerywidget.GalleryPagerAdapter;
import com.jd.jdsports.util.pagerzoom.gallerywidget.GalleryViewPager;
import com.jd.jdsports.womens.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Activity that displays a swipeable image gallery of all the
 * product images with pinch to zoom functionality
 */
public class ProductZoomImageActivity extends AppCompatActivity{
    /**
     * Stays 0, the first image, when the intent has no extras. Bundle.getInt also returns 0 when
     * the key is missing.
     */
    private int imageNumber = 0;
    private GalleryViewPager viewPager;
    private RelativeLayout rootLayout;
    private String[] urls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_image_viewer);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            urls = extras.getStringArray("urls");
            imageNumber = extras.getInt("imageNumber");
        }
        rootLayout = (RelativeLayout) findViewById(R.id.container);
        viewPager = (GalleryViewPager)findViewById(R.id.viewer);

        // The screen view is recorded on every creation, including recreation after rotation.
        AnalyticsTracker.getInstance().trackScreen("Product gallery");

        setupGallery();
    }


    /**
     * Setup the gallery view and pager indicator
     */
    private void setupGallery(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ArrayList<String> items = new ArrayList<>();
        // The array is copied into a new list, so the adapter works on a separate list from the
        // urls field.
        Collections.addAll(items, this.urls);
        GalleryPagerAdapter adapter = new GalleryPagerAdapter(this, items);
        viewPager.setAdapter(adapter);
        // The starting index comes from the caller. For example, imageNumber 2 with five URLs
        // opens on the third image.
        viewPager.setCurrentItem(imageNumber); //Set view pager item
        //Indicator
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // A single image gets no indicator, because there is nothing to page to.
        if (urls.length > 1) {
            CirclePageIndicator indicator = new CirclePageIndicator(this);
            indicator.setViewPager(viewPager);
            // 10 dp is converted to pixels. For example, a density of 3.0 gives 30 pixels of
            // padding on each side.
            int padding = (int) (10 * metrics.density);
            indicator.setPadding(padding, padding, padding, padding);
            rootLayout.addView(indicator, params);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing 0 for both animations closes or covers the gallery without a transition
        // animation.
        overridePendingTransition(0,0);
    }
}
