/*
 * Builds the pages of a ViewPager from banner images, either as ready drawables or as URLs loaded
 * through ImageLoader, with one or two images side by side on each page. instantiateItem builds a
 * horizontal LinearLayout per page and returns that same layout as the page key, which
 * isViewFromObject compares by identity and destroyItem removes and strips through releaseView. A
 * page whose first banner has content type VIDEO shows only a muted, looping VideoView. Clicking
 * an image passes its item index, the banner id from the view's tag and the adapter's itemType to
 * the shared ResultCallback.
 */
package com.jd.jdsports.util.image;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.shop.app.model.content.Banner;
import com.jd.jdsports.callbacks.ResultCallback;

import java.util.List;

public class ImageSlidePagerAdapter extends PagerAdapter {
    private List<String> imageUrls;
    /**
     * When non-null, drawables is the image source and imageUrls is not read; the chosen list must
     * share indexing with mediaItems, since both are read at the same item index.
     */
    private List<BitmapDrawable> drawables;
    private ResultCallback clickListener;
    private int itemsPerPage;
    private List<Banner> mediaItems;
    private boolean paddingEnabled;
    private String title;
    private int itemType = -1;


    public ImageSlidePagerAdapter(Context context, ResultCallback listener, List<String> imageUrls, List<BitmapDrawable> drawables,
                                  List<Banner> mediaItems, int itemsPerPage, boolean addPadding, int itemType , String title) {
        this.clickListener = listener;
        this.imageUrls = imageUrls;
        this.itemsPerPage = itemsPerPage;
        this.mediaItems = mediaItems;
        paddingEnabled = addPadding;
        this.drawables = drawables;
        this.itemType = itemType;
        this.title = title;
    }

    @Override
    public int getCount() {
        // Rounds up, so a trailing odd item gets a page of its own. Drawables take precedence, so
        // imageUrls must be non-null whenever drawables is null.
        if (drawables != null) {
            // For example, 5 drawables with two per page give (5 + 2 - 1) / 2 = 3 pages, the third
            // holding only item 4.
            return (drawables.size() + itemsPerPage - 1) / itemsPerPage;
        } else {
            return (imageUrls.size() + itemsPerPage - 1) / itemsPerPage;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by the LinearLayout that instantiateItem returns, so a reference
        // comparison is enough.
        return view == (LinearLayout) object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout pageContainer = new LinearLayout(container.getContext());
        pageContainer.setOrientation(LinearLayout.HORIZONTAL);

        Banner mediaItem = null;
        if (mediaItems != null) {
            // Only the first item of the page decides whether the page is a video, so with two per
            // page a video banner hides its neighbour.
            mediaItem = mediaItems.get(position * itemsPerPage);
        }
        if (mediaItem != null && mediaItem.getContentType().equals("VIDEO")) {
            VideoView videoView = new VideoView(container.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            videoView.setLayoutParams(params);

            // The banner keeps its video URL in the image field.
            playVideo(videoView, mediaItem.getImage());
            pageContainer.addView(videoView);

        } else {
            final RecyclingImageView leftImageView = new RecyclingImageView(container.getContext());
            leftImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            final RecyclingImageView rightImageView = new RecyclingImageView(container.getContext());
            rightImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            rightImageView.setLayoutParams(new LinearLayout.LayoutParams(
                    ((ViewPager) container).getLayoutParams().width / 2, ((ViewPager) container).getLayoutParams().height));

            // With two items per page, page n shows items 2n and 2n + 1
            int leftImagePosition = position;
            // This value only matters when itemsPerPage is 2, since the right view is added under
            // that condition alone.
            int rightImagePosition = 1;
            if (itemsPerPage == 2) {
                leftImagePosition *= 2;
                rightImagePosition = leftImagePosition + 1;
                leftImageView.setLayoutParams(new LinearLayout.LayoutParams(
                        ((ViewPager) container).getLayoutParams().width / 2, ((ViewPager) container).getLayoutParams().height));
            } else {
                leftImageView.setLayoutParams(new LinearLayout.LayoutParams(
                        ((ViewPager) container).getLayoutParams().width, ((ViewPager) container).getLayoutParams().height));
            }

            if (paddingEnabled) {
                leftImageView.setPadding(0, 0, 0, 40);
            }
            if (drawables != null) {
                leftImageView.setImageDrawable(drawables.get(leftImagePosition));
            } else {
                ImageLoader.loadImage(container.getContext(), imageUrls.get(leftImagePosition), leftImageView);
            }

            if (mediaItems != null) {
                // The tag carries the Banner to the click handler and to the image-source call
                // below.
                leftImageView.setTag(mediaItems.get(leftImagePosition));
            }

            final int leftClickPosition = leftImagePosition;
            leftImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The tag is read at click time; without a Banner tag the callback receives a
                    // null id.
                    final String bannerId = leftImageView.getTag() instanceof Banner ? ((Banner) leftImageView.getTag()).getId() : null;

                    clickListener.onResult(leftClickPosition, bannerId, itemType);
                }
            });

            // With padding off, the tag must hold a Banner, so mediaItems has to be non-null in
            // that mode.
            if (!paddingEnabled) {
                Banner banner = (Banner) leftImageView.getTag();
                leftImageView.setImageSource(banner.getName(),title,String.valueOf(banner.getNavigationType()),itemType);
            }

            // Index 0 keeps the left image first in the row.
            pageContainer.addView(leftImageView, 0);

            // Guards an odd-sized list: with 5 items, page 2 has left index 4 and right index 5,
            // which is not below 5, so only the left image is added.
            if (itemsPerPage == 2 && rightImagePosition < (drawables != null ? drawables.size() : imageUrls.size())) {
                if (paddingEnabled) {
                    rightImageView.setPadding(0, 0, 0, 20);
                }
                if (drawables != null) {
                    rightImageView.setImageDrawable(drawables.get(rightImagePosition));
                } else {
                    ImageLoader.loadImage(container.getContext(), imageUrls.get(rightImagePosition), rightImageView);
                }

                if (mediaItems != null) {
                    rightImageView.setTag(mediaItems.get(rightImagePosition));
                }

                final int rightClickPosition = rightImagePosition;
                rightImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        final String bannerId = rightImageView.getTag() instanceof Banner ? ((Banner) rightImageView.getTag()).getId() : null;

                        clickListener.onResult(rightClickPosition, bannerId, itemType);
                    }
                });

                if (!paddingEnabled) {
                    Banner banner = (Banner) rightImageView.getTag();
                    rightImageView.setImageSource(banner.getName(),title,String.valueOf(banner.getNavigationType()),itemType);
                }

                pageContainer.addView(rightImageView);
            }
        }
        ((ViewPager) container).addView(pageContainer, 0);

        return pageContainer;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewPager viewPager = (ViewPager) container;
        LinearLayout view = (LinearLayout) object;
        // The view is removed from the pager before its subtree is released.
        viewPager.removeView(view);
        releaseView(view);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the ViewPager destroy and rebuild every page on
        // notifyDataSetChanged, so changed lists show fresh pages.
        return POSITION_NONE;
    }


    @Override
    public float getPageWidth(int position) {
        // Each page fills the whole pager width, so the two-per-page split happens inside a page,
        // not through narrower pages.
        return (1f);
    }

    /**
     * Walks the view tree depth-first, detaching each background drawable's callback so the
     * drawable no longer refers back to the view, then empties each ViewGroup after its children
     * are handled.
     */
    protected void releaseView(View v) {
        if (v.getBackground() != null) {
            v.getBackground().setCallback(null);
        }
        if (v instanceof ViewGroup) {
            // Children are visited before removeAllViews, because removing first would leave
            // nothing to release.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                releaseView(((ViewGroup) v).getChildAt(i));
            }
            ((ViewGroup) v).removeAllViews();
        }
    }

    private void playVideo(VideoView videoView, String url) {
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();

        // Once the media player is prepared, playback repeats and both channels are set to zero
        // volume.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                mp.setVolume(0, 0);
            }
        });
    }
}
