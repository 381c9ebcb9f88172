/*
 * Pages through a fixed list of prebuilt InspirationImageViews, one full-width page each. Each
 * page wraps its view in a new padded LinearLayout, and that layout is the page key. The bitmap is
 * loaded asynchronously with Glide, and once it arrives the view's measured size is passed to its
 * Inspiration. When pages are recreated the same view objects are handed out again, so each view
 * is first detached from its old wrapper.
 */
package com.jd.jdsports.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.InspirationImageView;

import java.util.List;

public class InspirationPagerAdapter extends PagerAdapter {
    private Context context;
    private List<InspirationImageView> inspirationViews = null;
    private int columns;
    private List<String> titles;

    public InspirationPagerAdapter(Context context, List<InspirationImageView> inspirationViews, List<String> titles, int columns) {
        this.context = context;
        this.columns = columns;
        this.titles = titles;
        this.inspirationViews = inspirationViews;
    }

    @Override
    public int getCount() {
        // One page per view in the list; requires the list to be non-null.
        return inspirationViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the wrapper layout as the page key, so an identity check against
        // the view is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout layout = new LinearLayout(this.context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        // 10 dp is converted to pixels for the device density and used as padding on all four
        // sides.
        int padding = DeviceUtil.dpToPx(10);
        layout.setPadding(padding, padding, padding, padding);

        // Tablets centre the image both ways; phones centre it vertically only.
        if (DeviceUtil.isTablet(this.context)) {
            layout.setGravity(Gravity.CENTER);
        } else {
            layout.setGravity(Gravity.CENTER_VERTICAL);
        }

        final InspirationImageView inspirationView = inspirationViews.get(position);
        inspirationView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Load the bitmap, then pass the view's measured size on to its inspiration
        Glide.with(context)
                .load(inspirationView.getImageUrl())
                .asBitmap()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // The size passed on is whatever the view has measured at that moment;
                        // before its first layout both values are 0.
                        if (resource != null) {
                            inspirationView.setImageBitmap(resource);
                            inspirationView.getInspiration().setPosition(inspirationView.getMeasuredWidth(), inspirationView.getMeasuredHeight());
                        }
                    }
                });

        // Detach the view from any previous parent
        if (inspirationView.getParent() != null) {
            ((ViewGroup) inspirationView.getParent()).removeView(inspirationView);
        }

        // addView throws IllegalStateException for a view that still has a parent, which is why
        // the detach step comes first.
        layout.addView(inspirationView);

        container.addView(layout);
        // Returning the layout makes it the object that isViewFromObject and destroyItem receive.
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the wrapper is removed; the InspirationImageView stays inside it until a later
        // instantiateItem detaches it.
        container.removeView((View) object);
    }

    @Override
    public float getPageWidth(int position) {
        // Each page fills the whole width of the pager.
        return (float) 1.0;
    }
}
