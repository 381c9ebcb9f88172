/*
 * Feeds a ViewPager one zoomable TouchImageView page per URL in the list. instantiateItem builds a
 * full-size view for the position, starts ImageLoader filling it from that URL, adds it to the
 * container and returns the view itself as the page key. isViewFromObject therefore matches by
 * identity, and destroyItem casts the key back to a View to remove it.
 */
package com.jd.jdsports.util.pagerzoom.gallerywidget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.jd.jdsports.util.image.ImageLoader;
import com.jd.jdsports.util.image.TouchImageView;

import java.util.List;

/**
 * One zoomable page per image URL.
 */
public class GalleryPagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<String> urls;

    public GalleryPagerAdapter(Context context, List<String> urls) {
        this.context = context;
        this.urls = urls;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TouchImageView imageView = new TouchImageView(context);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ImageLoader.loadImage(context, urls.get(position), imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
