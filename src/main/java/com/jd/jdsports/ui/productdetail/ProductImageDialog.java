/*
 * Builds a full-screen image gallery: a dialog whose ScrollViewPager is fed by ImagePagerAdapter,
 * with one PagerZoomController page per image URL, each filled asynchronously by Glide. When there
 * is more than one image, a CirclePageIndicator is attached at the bottom of the container.
 * Whenever the pager settles on a page, the adapter hands that page's zoom view to the pager's
 * zoomController field, tying zoom handling to the visible image. The constructor does all setup
 * and records a "Product gallery" screen view; show() only displays the prepared dialog.
 */
package com.jd.jdsports.ui.productdetail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.util.CirclePageIndicator;
import com.jd.jdsports.util.image.ImageLoader;
import com.jd.jdsports.util.pagerzoom.view.PagerZoomController;
import com.jd.jdsports.womens.R;

import java.util.List;

public class ProductImageDialog {

    private final Dialog dialog;
    /**
     * Read by the inner adapter, which writes the current page's zoom view into it.
     */
    private ScrollViewPager viewPager;

    public ProductImageDialog(Activity activity, List<String> images, int startPage) {
        dialog = new Dialog(activity, R.style.FullScreenDialog);
        dialog.setContentView(R.layout.dialog_product_images);
        RelativeLayout container = (RelativeLayout) dialog.findViewById(R.id.container);
        viewPager = (ScrollViewPager) dialog.findViewById(R.id.viewer);
        ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(activity, images);
        viewPager.setAdapter(pagerAdapter);
        RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // A single image, or an empty list, gets no indicator.
        if (images.size() > 1) {
            CirclePageIndicator indicator = new CirclePageIndicator(activity);
            indicator.setViewPager(viewPager);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Converts 10dp to pixels; at a density of 2.0 the padding is 20 px on every side.
            int padding = (int) (10 * displayMetrics.density);
            indicator.setPadding(padding, padding, padding, padding);
            container.addView(indicator, indicatorParams);

        }
        // Called after setAdapter so the pager already has pages to move to.
        viewPager.setCurrentItem(startPage);
        AnalyticsTracker.getInstance().trackScreen("Product gallery");
    }

    public void show(){
        dialog.show();
    }

    class ImagePagerAdapter extends PagerAdapter {

        Context context;
        List<String> images;
        LayoutInflater inflater;
        /**
         * -1 means no page has been primary yet, so the first setPrimaryItem call always stores a
         * zoom view.
         */
        protected int primaryPosition = -1;

        public ImagePagerAdapter(Context context, List<String> images) {
            this.context = context;
            this.images = images;
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // ViewPager calls setPrimaryItem repeatedly for the same page; the check reassigns
            // zoomController only when the page actually changes.
            if (primaryPosition != position) {
                primaryPosition = position;
                viewPager.zoomController =  (PagerZoomController) object;
            }
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the page view itself, so identity comparison is enough.
            return view == (PagerZoomController) object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final PagerZoomController zoomView = new PagerZoomController(context);
            zoomView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Each page gets its own JPEG encoder at ImageLoader.jpegQuality; with
            // DiskCacheStrategy.RESULT, the fitCenter-transformed bitmap is what gets written to
            // the disk cache.
            BitmapEncoder bitmapEncoder =
                new BitmapEncoder(Bitmap.CompressFormat.JPEG, ImageLoader.jpegQuality);


            Glide.with(this.context).load(images.get(position)).asBitmap()
                    .fitCenter()
                    .encoder(bitmapEncoder)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            // The bitmap arrives later, so the page is shown empty until this
                            // callback fills it.
                            zoomView.setImageBitmap(resource);
                        }
                    });

            // PagerAdapter requires instantiateItem to add the page to the container itself before
            // returning it.
            container.addView(zoomView);



            return zoomView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((PagerZoomController) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged instead
            // of keeping existing ones.
            return POSITION_NONE;
        }
    }

}
