/*
 * Builds a landing screen from a list of content slots and turns banner taps into navigation. Slot
 * data comes from one of two places: a JSON array in the "holders" argument, or a ConfigLoader
 * request for the "target" argument, which answers through onListing. Both paths reach
 * populateBanners, either directly or after loadMissingImages has filled the image cache with
 * BannerImageLoader tasks that count down mPendingImageLoads. populateBanners picks a view for
 * each slot (a horizontal scroll row, a single banner, a pager or adjacent banners) and inserts it
 * into mBannerContainer at the slot's index. Banner taps, pager results and script calls from HTML
 * banners all end in navigate, which maps a navigation type to a fragment, an activity or a
 * product list.
 */
package com.jd.jdsports;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.d.a.callback.ListCallback;
import com.d.a.callback.ListingCallback;
import com.shop.app.model.content.Banner;
import com.shop.app.model.content.ConfigLoader;
import com.shop.app.model.content.ContentSlot;
import com.shop.app.model.content.ContentSlotList;
import com.shop.app.model.content.PageRepository;
import com.shop.app.model.content.StringPair;
import com.app.sdk.error.ApiResult;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.analytics.TimingTracker;
import com.jd.jdsports.callbacks.ResultCallback;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.castingentry.FaceHomeFragment;
import com.jd.jdsports.managers.ActivityLauncher;
import com.jd.jdsports.ui.banners.VideoActivity;
import com.jd.jdsports.ui.productdetail.ProductDetailActivity;
import com.jd.jdsports.util.AutoScrollRunnable;
import com.jd.jdsports.util.CirclePageIndicator;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.ImageViewPager;
import com.jd.jdsports.util.SnackbarManager;
import com.jd.jdsports.util.image.BitmapUtils;
import com.jd.jdsports.util.image.ImageCache;
import com.jd.jdsports.util.image.ImageLoader;
import com.jd.jdsports.util.image.ImageSlidePagerAdapter;
import com.jd.jdsports.util.image.RecyclingImageView;
import com.jd.jdsports.womens.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home page
 */
public class HomePageFragment extends Fragment implements ListingCallback, ListCallback, ResultCallback {

	/**
	 * Vertical container that holds one row per slot. populateBanners looks it up and onStop
	 * clears it, so onConfigurationChanged rebuilds rows only while it is set.
	 */
	private LinearLayout mBannerContainer;
	private ScreenChangeListener mActivityListener;
	private ImageCache mImageCache;
	/**
	 * Number of BannerImageLoader tasks still running. loadMissingImages raises it for each
	 * download it starts and every finished task lowers it. checkLoadComplete builds the page only
	 * when it reads zero.
	 */
	private int mPendingImageLoads = 0;
	/**
	 * Page title taken from onListing. updateTitle hides the title row when this is null or empty.
	 */
	private String mTitle = null;
	/**
	 * Every VideoView that setupVideo has registered. onResume restarts all of them.
	 */
	private List<VideoView> mVideoViews;
    /**
     * Screen name handed to every banner view and to click analytics. onListing replaces it
     * whenever a page name arrives.
     */
    private String mScreenName = "Home";
	private Resources mResources;
	/**
	 * When true, banner bitmaps are read from mImageCache, which loadMissingImages fills
	 * beforehand. When false, each banner view fetches its own bitmap through Glide. It becomes
	 * true only in onCreateView, when slot data already exists and DeviceUtil.hasHoneycomb()
	 * returns false.
	 */
	private boolean mImageCacheReady = false;
	private boolean mTrackingEnabled = true;
	private View mRootView;
	/**
	 * Slots of mBannerData as last read by populateBanners or loadMissingImages.
	 * navigateToBannerTarget searches this list by banner id.
	 */
	private List<ContentSlot> mBanners;
	/**
	 * Parsed slot data. onDestroy is the only place that clears it, so a new view on the same
	 * fragment instance reuses it and does not parse or request the page again.
	 */
	private ContentSlotList mBannerData;

	/**
	 * The host activity must implement ScreenChangeListener, because onCreateView reports through
	 * it. A failed cast is rethrown with the activity's description in the message.
	 */
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			mActivityListener = (ScreenChangeListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString()
					+ " must implement OnFragmentUpdatedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Snippets are requested once per fragment instance. The reply arrives in onList, or in
		// onError2 on failure.
		registerSnippetListener();
		mResources = getActivity().getResources();
	}

	/**
	 * Picks one of three sources for the page: slot data the instance already holds, the holders
	 * JSON argument, or a request by target. In the last case nothing is built here; the data
	 * arrives later in onListing while the loader stays on screen.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_home_page, container, false);
		String holderJsonString = (String) getArguments().get("holders");
		String target = (String) getArguments().get("target");

		// Slot data is non-null here only when onCreateView runs again on an instance that already
		// parsed or received its page.
		if (mBannerData != null) {
			TimingTracker.getInstance().startTiming("AppStartup", "banners_get_images", System.currentTimeMillis());
			// The image cache is opened only when hasHoneycomb returns false. On every other
			// device mImageCacheReady stays false and each banner loads through Glide.
			if (!DeviceUtil.hasHoneycomb()) {
				// Init the image cache
				mImageCacheReady = true;
				initImageCache();
			}
			// reinflate the banners
			if (mImageCacheReady) {
				loadMissingImages();
			} else {
				// Without the cache no download was started, so mPendingImageLoads is still zero
				// and checkLoadComplete builds the banners at once.
				checkLoadComplete();
			}
		} else {
			// onResume iterates this list, so it must exist before the first resume, even on a
			// page that has no videos.
			if (mVideoViews == null) {
				mVideoViews = new ArrayList<>();
			}
			// A holders array builds the page immediately. A JSONException is only printed, which
			// leaves the page without banners and without a loader.
			if (holderJsonString != null) {
				try {
					JSONArray holderJson = new JSONArray(holderJsonString);
					mBannerData = new ContentSlotList(holderJson);
					if (mImageCacheReady) {
						loadMissingImages();
					} else {
						checkLoadComplete();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (target != null) {
				ConfigLoader.getInstance().register(this, target);
				((MainActivity) getActivity()).showLoader(R.string.loader_loading);
			}
		}

		// Sent on every view creation, including rebuilds that reuse existing data.
		mActivityListener.onScreenChanged(MainActivity.ScreenState.Default);
		return mRootView;
	}

    @Override
    public void onPause() {
        super.onPause();
        // Only initImageCache assigns mImageCache, so the flag guards against closing a cache that
        // was never created.
        if (mImageCacheReady) {
            mImageCache.close();
        }
    }

    @Override
    public void onResume() {
        // Clears the activity's titles. Every video created so far is then restarted on each
        // resume, whether or not its banner asked for autoplay.
        super.onResume();
        ((MainActivity) getActivity()).setTitles(null, null);
        super.onResume();
        for (VideoView v : mVideoViews) {
            v.start();
        }
    }

	@Override
	public void onStop() {
		super.onStop();
		// Dropping the container makes onConfigurationChanged a no-op until populateBanners runs
		// again. The tracker is then asked to send its landing promotions.
		mBannerContainer = null;
		AnalyticsTracker.getInstance().sendLandingPromotions();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
        // Slots are read again from mBannerData by the next populateBanners or loadMissingImages.
        mBanners = null;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mBannerData = null;
	}


	private void checkLoadComplete() {
		// This runs once after the page data arrives and again after every finished download. With
		// three downloads pending, only the call that brings the count to zero builds the page.
		if (mPendingImageLoads == 0) {
			// all images have been fetched or no ongoing tasks, populate our banners
			populateBanners();
			// The last image can arrive after the user has left this page.
			if (getActivity() != null) {
				((MainActivity) getActivity()).hideLoader();
			}
		}
	}

    /**
     * Rows are inserted at the slot's index, so the order on screen follows slot order. Static
     * slots become scroll rows. Every other slot first gets an empty "Adjacent" holder row, and
     * then the banner count decides its view: one banner fills the width, more banners than
     * slot.getCount() make a pager, and otherwise they sit side by side. For example, 5 banners
     * with count 2 give a pager, while 2 banners with count 2 give two halves.
     */
    private void populateBanners() {
		// Closes the image timing, whichever path led here, and starts timing the UI build.
		TimingTracker.getInstance().endTiming("AppStartup",
				"banners_get_images", System.currentTimeMillis());
		TimingTracker.getInstance().startTiming("AppStartup",
				"ui_show_banners", System.currentTimeMillis());
        // A load can finish after the fragment has left its activity. The timing calls above still
        // run, but no view is built.
        if (getActivity() == null) {
            return;
        }
        mBannerContainer = (LinearLayout) mRootView
                .findViewById(R.id.homepage_container);
        updateTitle();
        if (mBannerData != null) {
            mBanners = mBannerData.getSlots();
            // A slot list that fails to parse to a list leaves only the title row on the page.
            if (mBanners == null) {
                return;
            }
            Display display = getActivity().getWindowManager()
                    .getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            // Raw display width in pixels. Every row derives its banner sizes from this value.
            int width = dm.widthPixels;

            for (int i = 0; i < mBanners.size(); i++) {
                ContentSlot slot = mBanners.get(i);
                // Null slots and slots without a banner list are skipped.
                if (slot == null || slot.getBanners() == null) {
                    continue;
                }
                List<Banner> banners = slot.getBanners();
                if (slot.isStatic()) {
                    addHorizontalRow(width, banners, i);
                } else {
                    // The holder is tagged with the slot index and added only when the container
                    // has no view with that tag yet. Only addAdjacentBanners fills it. A single
                    // banner or a pager is inserted at the same index and pushes the empty holder
                    // after itself.
                    final LinearLayout test = new LinearLayout(getActivity());
                    test.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Center the row
                    parms.gravity = Gravity.CENTER_HORIZONTAL
                            | Gravity.CENTER_VERTICAL;
                    test.setLayoutParams(parms);
                    test.setTag("Adjacent" + i);
                    if (mBannerContainer.findViewWithTag(("Adjacent" + i)) == null) {
                        mBannerContainer.addView(test, i);
                    }

                    if (banners.size() == 1) {
                        addSingleBanner(width, banners.get(0), i);
                    } else if (banners.size() > slot.getCount()) {
                        addBannerPager(width, slot, banners, i);
                    } else {
                        // Code to use when we are not creating the Scroll View.
                        addAdjacentBanners(width, banners, i, test);
                    }
                }
            }
			TimingTracker.getInstance().endTiming("AppStartup",
					"ui_show_banners", System.currentTimeMillis());
        }
    }

    private void updateTitle() {
        // Shows the title row only for a non-empty title; both null and "" hide it.
        LinearLayout floor = (LinearLayout) mRootView
                .findViewById(R.id.homepage_title_container);
        if (mTitle != null) {
            if (!mTitle.equals("")) {
                CustomTextView title = (CustomTextView) mRootView
                        .findViewById(R.id.home_page_title);
                title.setText(mTitle);
                floor.setVisibility(View.VISIBLE);
            } else {
                floor.setVisibility(View.GONE);
            }
        } else {
            floor.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the specified list of banners to the UI.
     *
     * @param width             - width of current display in density independent pixels
     * @param banners           - a band block
     * @param slotID            - an integer representing the current position in the list of rows
     */
    private void addHorizontalRow(final int width, final List<Banner> banners,
                                  final int slotID) {
        // Create the horizontal scroll container and layout params.
        HorizontalScrollView scrollView = new HorizontalScrollView(getActivity());
        // WRAP_CONTENT so that the image will generally be the height it needs to be.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Inner row that holds the images inside the scroll view. The images are wrap-content
        // sized, so the row can grow wider than the display and scroll.
        final LinearLayout hlLayout = new LinearLayout(getActivity());
        hlLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Disable scrollbar.
        scrollView.setHorizontalScrollBarEnabled(false);

        // Add banner layout to scroll view:
        hlLayout.setLayoutParams(llParams);
        scrollView.addView(hlLayout);

        if (banners != null) {
            for (int i = 0; i < banners.size(); i++) {
                Banner banner = banners.get(i);
                if (banner == null) {
                    continue;
                }
                // With the cache, a banner whose bitmap is missing is left out of the row. Without
                // the cache, the image view is created now but added to the row only when Glide
                // delivers the bitmap, so the images appear in the order their downloads finish,
                // not in list order.
                if (mImageCacheReady) {
                    // Try to fetch image from cache
                    Bitmap bm = mImageCache.getBitmap(banner.getImage());
                    if (bm == null) {
                        continue;
                    }
                    // Set layout params (width/height) for image container using the size of the image
                    final LinearLayout.LayoutParams imagePlaceHolderParams = new LinearLayout.LayoutParams(0, 0);
                    int imageHeight = bm.getHeight();
                    int imageWidth = bm.getWidth();

                    // Set up the image view.
                    final RecyclingImageView imageView = new RecyclingImageView(getActivity().getApplicationContext());
                    imageView.setImageSource(banner.getName(),mScreenName, banner.getNavigationTarget(), slotID);
                    BitmapDrawable drawable = BitmapUtils.toDrawable(bm, mResources);
                    imageView.setImageDrawable(drawable);
                    // The view is sized at twice the bitmap's pixel size. A 150x100 bitmap gets a
                    // 300x200 view, whatever the display density.
                    imagePlaceHolderParams.height = imageHeight * 2;
                    imagePlaceHolderParams.width = imageWidth * 2;

                    imageView.setLayoutParams(imagePlaceHolderParams);

                    hlLayout.addView(imageView);
                    final String bannerID = banner.getId();
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            navigateToBannerTarget(bannerID, slotID);
                        }
                    });
                } else {
                    // Create the imageview element
                    final RecyclingImageView imageView = new RecyclingImageView(getActivity().getApplicationContext());

                    // Pre-loading using the Glide library
                    Glide.with(getActivity())
                            .load(banner.getImage())
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bm, GlideAnimation<? super Bitmap> glideAnimation) {
                                    // A bitmap that never arrives means this image view is never
                                    // added, so that banner is absent from the row.
                                    if (bm != null) {
                                        // Set layout params (width/height) for image container using the size of the image
                                        final LinearLayout.LayoutParams imagePlaceHolderParams = new LinearLayout.LayoutParams(0, 0);
                                        int imageHeight = bm.getHeight();
                                        int imageWidth = bm.getWidth();

                                        // Set up the image view.
                                        imageView.setImageSource(banner.getName(), mScreenName, banner.getNavigationTarget(), slotID);
                                        BitmapDrawable drawable = BitmapUtils.toDrawable(bm, mResources);
                                        imageView.setImageDrawable(drawable);
                                        imagePlaceHolderParams.height = imageHeight * 2;
                                        imagePlaceHolderParams.width = imageWidth * 2;

                                        imageView.setLayoutParams(imagePlaceHolderParams);
                                        hlLayout.addView(imageView);
                                    }
                                }
                            });

                    // The click listener goes on now, before the view is in the row. Like the
                    // cached path, it navigates by banner id.
                    final String bannerID = banner.getId();
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            navigateToBannerTarget(bannerID, slotID);
                        }
                    });
                }
            }
        }

        // The scroll view is exactly as wide as the display and is inserted at the slot's index in
        // the page.
        mBannerContainer.addView(scrollView, slotID, scrollParams);
    }

    /**
     * Adds a single banner to the UI.
     *
     * @param width             - width of current display in density independent pixels
     * @param banner            - a banner item
     * @param slotID            - an integer representing the current position in the list of rows
     */
    private void addSingleBanner(int width, final Banner banner, final int slotID) {
        // Null banners add nothing, and the slot's row is simply missing.
        if (banner == null) {
            return;
        }
        final RecyclingImageView imageView = new RecyclingImageView(getActivity()
                .getApplicationContext());
        // Setting width/height to 0 here; the real size is set once the image is known.
        LinearLayout.LayoutParams layoutWrapper = new LinearLayout.LayoutParams(0, 0);
        // The content type decides the view. VIDEO plays a video, IMAGE shows a bitmap scaled to
        // full width, and HTML renders the banner's markup. Any other type adds nothing.
        // getContentType must not return null, because equals is called on it.
        if (banner.getContentType().equals("VIDEO")) {
            // use the url as a video source
            VideoView video = new VideoView(getActivity());
            // The banner's image field holds the video address.
            Uri videoURI = Uri.parse(banner.getImage());
            video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Only an I/O error code in extra removes the video view. Returning false
                    // leaves the error unhandled, so the player's default error handling still
                    // runs.
                    if (extra == MediaPlayer.MEDIA_ERROR_IO) {
                        mBannerContainer.removeView(video);
                    }
                    return false;
                }
            });
            video.setVideoURI(videoURI);
            setupVideo(video, banner, slotID);
            // Video boxes are square and as wide as the display, for example 1080x1080.
            layoutWrapper.width = width;
            layoutWrapper.height = width;
            mBannerContainer.addView(video, slotID, layoutWrapper);
        } else if (banner.getContentType().equals("IMAGE")) {
            if (mImageCacheReady) {
                Bitmap bm = mImageCache.getBitmap(banner.getImage());
                // When the cached bitmap is missing, the image view is still added below, but with
                // zero width and height, so it takes no space.
                if (bm != null) {
                    // original height / original width x new width = scaled height
                    int height = (int) (((float) bm.getHeight() / (float) bm.getWidth()) * width);

                    // For a 1200x600 bitmap on a 1080-pixel display, the height is 0.5 x 1080 =
                    // 540, and the bitmap is rescaled to exactly 1080x540 before it is wrapped.
                    layoutWrapper.width = width;
                    layoutWrapper.height = height;
                    imageView.setImageSource(banner.getName(),mScreenName, banner.getNavigationTarget(), slotID);
                    imageView.setImageDrawable(BitmapUtils.toDrawable(
                            Bitmap.createScaledBitmap(bm, layoutWrapper.width,
                                    layoutWrapper.height, false), mResources));
                    final String navTarget = banner.getId();
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Taps navigate only for banners that have a navigation type. Other
                            // taps are ignored.
                            if (banner.getNavigationType() != null) {
                                navigateToBannerTarget(navTarget, slotID);
                            }
                        }
                    });
                    layoutWrapper.gravity = Gravity.CENTER;
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                }
            } else {
                // Here the view is added at once with a zero-size layout. The callback later sets
                // the size and bitmap by changing that same params object.
                Glide.with(getActivity())
                        .load(banner.getImage())
                        .asBitmap()
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bm, GlideAnimation<? super Bitmap> glideAnimation) {
                                if (bm != null) {
                                    // original height / original width x new width = scaled height
                                    int height = (int) (((float) bm.getHeight() / (float) bm.getWidth()) * width);

                                    layoutWrapper.width = width;
                                    layoutWrapper.height = height;
                                    imageView.setImageSource(banner.getName(), mScreenName, banner.getNavigationTarget(), slotID);
                                    imageView.setImageDrawable(BitmapUtils.toDrawable(
                                            Bitmap.createScaledBitmap(bm, layoutWrapper.width,
                                                    layoutWrapper.height, false), mResources));
                                    layoutWrapper.gravity = Gravity.CENTER;
                                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                }
                            }
                        });

                final String navTarget = banner.getId();
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (banner.getNavigationType() != null) {
                            navigateToBannerTarget(navTarget, slotID);
                        }
                    }
                });

            }
            // Both image paths insert the view at the slot's index, whether or not a bitmap was
            // available.
            mBannerContainer.addView(imageView, slotID, layoutWrapper);
        } else if (banner.getContentType().equals("HTML")) {
            WebView webview = new WebView(getActivity());
            // The markup runs with JavaScript enabled and can call postNavigateMessage on the
            // NavigationBridge exposed as "Android". It is loaded with caching disabled and the
            // view cannot take focus.
            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setUseWideViewPort(true);
            webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webview.setFocusable(false);
            webview.setFocusableInTouchMode(false);
            webview.addJavascriptInterface(new NavigationBridge(getActivity()), "Android");
            String html = banner.getHtmlContent();
            // The HTML is loaded from the banner itself, not from a URL, and is declared as UTF-8.
            webview.loadData(html, "text/html; charset=utf-8", "UTF-8");
            layoutWrapper.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutWrapper.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            mBannerContainer.addView(webview, slotID, layoutWrapper);
            // Web contents debugging is switched on only in debuggable builds on API 19 or later,
            // the first level that has this call.
            if(Build.VERSION.SDK_INT >= 19 && 0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)){
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    /**
     * Adds a banner pager to the UI.
     *
     * @param width     - width of current display in density independent pixels
     * @param slot      - the slot that contains the banner views
     * @param banners   - a band block
     * @param slotID    - an integer representing the current position in the list of rows
     */
    private void addBannerPager(final int width, final ContentSlot slot, final List<Banner> banners,
                                final int slotID) {
        // Returning on a count of zero adds nothing for the slot. It also keeps the divisions by
        // count further down from dividing by zero.
        if (slot.getCount() == 0) {
            return;
        }
        // tags holds the image URLs and sources holds the Banner objects, in the same order. A
        // null banner is dropped from both lists.
        List<String> tags = new ArrayList<>();
        List sources = new ArrayList<>();
        for (int i = 0; i < banners.size(); i++) {
            Banner b = banners.get(i);
            if (b != null) {
                tags.add(b.getImage());
                // we specifically want the Banner object as the source here, rather than the plain URI
                // so we have access to navigation info and titles
                sources.add(banners.get(i));
            }
        }
        RelativeLayout relativeLayoutContainer = new RelativeLayout(getActivity());
        ImageViewPager viewPager = new ImageViewPager(getActivity(), null);
        ImageSlidePagerAdapter adapter = new ImageSlidePagerAdapter(getActivity(), this, tags, null, sources, slot.getCount(),
                false, slotID, mScreenName);
        relativeLayoutContainer.addView(viewPager);
        viewPager.setAdapter(adapter);
        // Auto-scrolling is posted to the current thread's queue, so it starts after this build
        // returns. It is given the full banner count, including any null banners.
        new Handler().post(new AutoScrollRunnable(viewPager, banners.size()));
        final RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The dot indicator appears only when the banners fill more than one page of count items,
        // using integer division. 5 banners with count 2 give 2, so dots show; 3 banners with
        // count 2 give 1, so there are none.
        if (tags.size() / slot.getCount() > 1) {
            CirclePageIndicator indicator = new CirclePageIndicator(getActivity());
            indicator.setViewPager(viewPager);
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            // Ten density-independent pixels converted to pixels, for example 20 at density 2.0.
            int padding = (int) (10 * dm.density);
            indicator.setPadding(padding, padding, padding, padding);
            relativeLayoutContainer.addView(indicator, relativeParams);
        }
        mBannerContainer.addView(relativeLayoutContainer, slotID);
        if (mImageCacheReady) {
            // The pager was added to the RelativeLayout above, so its params are
            // RelativeLayout.LayoutParams. If the first bitmap is not cached, the pager keeps
            // those default wrap-content params.
            Bitmap bm = mImageCache.getBitmap(banners.get(0).getImage());
            if (bm == null) {
                return;
            }
            RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
            // A 1200x600 first image on a 1080-pixel display gives 540. With count 2 the pager is
            // then 540 / 2 = 270 pixels tall.
            int height = (int) (((float) bm.getHeight() / (float) bm.getWidth()) * width);

            imageParams.width = width;
            // If showing two or three images side by side then divide the calculated height by number
            imageParams.height = height / slot.getCount();

            viewPager.setLayoutParams(imageParams);
        } else {
            // Without the cache the pager is already on screen, and it is resized only when the
            // first banner's bitmap arrives. The other banners' images do not affect its height.
            Glide.with(getActivity())
                    .load(banners.get(0).getImage())
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bm, GlideAnimation<? super Bitmap> glideAnimation) {
                            if (bm != null) {
                                RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                                int height = (int) (((float) bm.getHeight() / (float) bm.getWidth()) * width);

                                imageParams.width = width;
                                // If showing two or three images side by side then divide the calculated height by number
                                imageParams.height = height / slot.getCount();

                                viewPager.setLayoutParams(imageParams);
                            }
                        }
                    });
        }

    }

    /**
     * Adds multiple banners side by side.
     * @param width     - width of current display in density independent pixels
     * @param banners   - a band block
     * @param slotID    - an integer representing the current position in the list of rows
     * @param test      - a linear layout
     */
    private void addAdjacentBanners(int width,
                                    final List<Banner> banners, final int slotID, final LinearLayout test) {
        // Each banner gets an equal share of the width inside the holder row that populateBanners
        // created for this slot.
        for (int i = 0; i < banners.size(); i++) {

            final Banner banner = banners.get(i);
            if (banner == null) {
                continue;
            }
            // The share is truncated by integer division before rounding. 1080 over 3 banners
            // gives 360, and 1000 over 3 gives 333.
            int imgWidth = Math.round(width / banners.size());
            if (banner.getContentType().equals("IMAGE")) {
                final RecyclingImageView imageView = new RecyclingImageView(getActivity()
                        .getApplicationContext());
                LinearLayout.LayoutParams img = new LinearLayout.LayoutParams(0, 0);

                // The view is added at zero size first. Its params are therefore
                // LinearLayout.LayoutParams when they are read back and resized below. A banner
                // without a drawable stays invisible.
                test.addView(imageView, img);
                if (mImageCacheReady) {
                    Bitmap bm = mImageCache.getBitmap(banner.getImage());
                    BitmapDrawable dw = BitmapUtils.toDrawable(bm, mResources);
                    if (dw != null) {
                        imageView.setImageSource(banner.getName(), mScreenName, banner.getNavigationTarget(), slotID);
                        // A 400x300 image in a 360-pixel share gives a height of 270.
                        int imgHeight = (int) (((float) dw.getIntrinsicHeight() / (float) dw
                                .getIntrinsicWidth()) * imgWidth);
                        // With exactly three banners, every height gets one extra pixel, so the
                        // 270 above becomes 271.
                        if (banners.size() == 3) {
                            imgHeight = imgHeight + 1;
                        }
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                        params.width = imgWidth;
                        params.height = imgHeight;

                        imageView.setLayoutParams(params);
                        imageView.setImageDrawable(dw);
                        final String bannerID = banner.getId();
                        final String navTarget = banner.getNavigationTarget();
                        imageView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                navigateToBannerTarget(bannerID, slotID);

                            }
                        });
                        // The white background is set only while the fragment is attached.
                        if (getActivity() != null) {
                            imageView.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
                        }
                    }
                } else {
                    // The Glide path repeats the cached sizing once the bitmap arrives, and
                    // recomputes the width share inside the callback.
                    Glide.with(getActivity())
                            .load(banner.getImage())
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bm, GlideAnimation<? super Bitmap> glideAnimation) {
                                    BitmapDrawable dw = BitmapUtils.toDrawable(bm, mResources);
                                    if (dw != null) {
                                        imageView.setImageSource(banner.getName(), mScreenName, banner.getNavigationTarget(), slotID);
                                        int imgWidth = Math.round(width / banners.size());
                                        int imgHeight = (int) (((float) dw.getIntrinsicHeight() / (float) dw
                                                .getIntrinsicWidth()) * imgWidth);
                                        if (banners.size() == 3) {
                                            imgHeight = imgHeight + 1;
                                        }
                                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                                        params.width = imgWidth;
                                        params.height = imgHeight;

                                        imageView.setLayoutParams(params);
                                        imageView.setImageDrawable(dw);
                                        if (getActivity() != null) {
                                            imageView.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
                                        }
                                    }
                                }
                            });

                    final String bannerID = banner.getId();
                    final String navTarget = banner.getNavigationTarget();
                    // The click listener is attached at once, so an image that has not loaded yet
                    // can already be tapped and navigates by banner id.
                    imageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            navigateToBannerTarget(bannerID, slotID);

                        }
                    });
                }
            } else if ("VIDEO".equals(banner.getContentType())) {
                // use the url as a video source
                final VideoView video = new VideoView(getActivity());
                Uri videoURI = Uri.parse(banner.getImage());
                video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        if (extra == MediaPlayer.MEDIA_ERROR_IO) {
                            test.removeView(video);
                        }
                        return false;
                    }
                });
                video.setVideoURI(videoURI);
                LinearLayout.LayoutParams videoLayout = new LinearLayout.LayoutParams(0, 0);
                // Video cells are square, one width share on each side, for example 360x360 with
                // three banners on 1080 pixels.
                videoLayout.width = imgWidth;
                videoLayout.height = imgWidth;
                test.addView(video, videoLayout);
                // setupVideo runs after the view is in the row and registers it for restart in
                // onResume.
                setupVideo(video, banner, slotID);

            }
        }
    }

    /**
     * Controls take priority over tap navigation. A banner with controls gets a MediaController
     * and no touch handler. Otherwise, a banner with a navigation type navigates when the finger
     * lifts and consumes every touch event.
     */
    private void setupVideo(final VideoView video, final Banner banner, final int slotID) {
        if (banner.isControls()) {
            MediaController m = new MediaController(getActivity());
            m.setAnchorView(video);
            m.setMediaPlayer(video);
            video.setMediaController(m);
            video.requestFocus();
        } else if (banner.getNavigationType() != null) {
            video.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        navigateToBannerTarget(banner.getId(), slotID);
                    }
                    return true;
                }
            });
        }
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping banners also play muted; banners that do not loop keep their volume.
                if (banner.isLoop()) {
                    boolean is = true;
                    mp.setLooping(is);
                    mp.setVolume(0f, 0f);
                }
            }
        });
        // Registered so that onResume restarts it.
        mVideoViews.add(video);
        if (banner.isAutoplay()) {
            // Starting before preparation is finished is allowed by VideoView, which begins
            // playback once it is ready. Any exception from start is logged and not rethrown.
            try {
                video.start();
            } catch (Exception e) {
                DeviceUtil.logException(e);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds every row for the new display width, but only while the container is set, that
        // is, after populateBanners has run and before onStop.
        if (mBannerContainer != null) {
            mBannerContainer.removeAllViews();
            populateBanners();
        }
    }

	/** {@inheritDoc} */
	@Override
	public void onResult(int successType, String navTarget, int slotId) {
		// navTarget is treated as a banner id and is looked up in navigateToBannerTarget.
		// successType is not used, and a null target does nothing.
		if (navTarget != null) {
			navigateToBannerTarget(navTarget, slotId);
		}
	}

    /**
     * The JSON must have "type" and "target" strings and may have a "filters" object. A missing
     * key is logged and nothing happens. "HTML banner" becomes the label that analytics records.
     */
    private void handleNavigationJson(JSONObject navigationTarget) {
        try {
            Banner.NavigationType navItem = Banner.parseNavigationType(navigationTarget.getString("type"));
            navigate(navItem, navigationTarget.getString("target"), "HTML banner",
                    navigationTarget.isNull("filters") ? null
                            : navigationTarget.getJSONObject("filters"));
        } catch (JSONException e) {
            DeviceUtil.logException(e);
        }
    }

	/**
	 * Looks up the banner with this id in every slot, navigates to its target, and records the
	 * click with a one-based position: slot index 0 is reported as 1. An unknown id does nothing.
	 */
	private void navigateToBannerTarget(String id, int slot) {
		Banner target = null;
		for (int slotNum = 0; slotNum < mBanners.size(); slotNum++) {
			ContentSlot csl = mBanners.get(slotNum);
			List<Banner> banners = csl.getBanners();
			for (int bannerNum = 0; bannerNum < banners.size(); bannerNum++) {
				Banner current = banners.get(bannerNum);
				if (current.getId().equals(id)) {
					// We have a match.
					target = current;
					break;
				}
			}
		}
		if (target != null) {
			navigate(target.getNavigationType(), target.getNavigationTarget(),
					target.getName(),
					target.getFilters());
			AnalyticsTracker.getInstance().trackPromotionClick(target.getName(), mScreenName, target.getNavigationTarget(), slot + 1);
		}
	}

	/**
	 * Maps a navigation type to a destination. Most types replace the fragment in content_frame
	 * and add it to the back stack; PRODUCT, VIDEO and external links start activities, and
	 * CATEGORY, SEARCH, PRODUCTS and FRED_HOPPER open a product list. A null type returns before
	 * any analytics call. Every other type sets the banner source label at the end, even when it
	 * opens nothing.
	 */
	private void navigate(Banner.NavigationType navItem, String target,
                          String analyticsLabel, JSONObject filters) {
		if (navItem == null) {
			return;
		}
		// This transaction is committed only by the NAV, INSPIRATION and INSPIRATION_COLLECTION
		// cases. The other cases that change fragments begin a transaction of their own.
		FragmentTransaction transaction = getActivity()
				.getSupportFragmentManager().beginTransaction();
		switch (navItem) {
		// Opens a new instance of this fragment with only a target argument, so that page is
		// requested through ConfigLoader in its onCreateView. Filters travel as a JSON string.
		case NAV:
			// Create a home fragment and then set the target.
			Fragment home = new HomePageFragment();
			Bundle args = new Bundle();
			args.putString("target", target);
			if (filters != null) {
				args.putString("filter", filters.toString());
			}
			home.setArguments(args);
			// Replace whatever is in the fragment_container view with this
			// fragment,
			// and add the transaction to the back stack so the user can navigate
			// back
			transaction.replace(R.id.content_frame, home).addToBackStack(null)
					.commit();
			break;
		case INSPIRATION:
			// Create the Inspiration fragment and then set the target.
			Fragment inspatiration = new GetTheLookFragment();
			args = new Bundle();
			args.putString("inspirationID", target);
			args.putString("inspirationCollectionID", null);
			inspatiration.setArguments(args);
			// Replace whatever is in the fragment_container view with this
			// fragment,
			// and add the transaction to the back stack so the user can navigate
			// back
			transaction.replace(R.id.content_frame, inspatiration)
					.addToBackStack(null).commit();
			break;
		case PRODUCT:
            // The target is passed as the product's sku.
            Intent productDetail = new Intent(getContext(), ProductDetailActivity.class);
            productDetail.putExtra("sku", target);
            startActivity(productDetail);
			break;
		case CATEGORY:
            // Filters are passed as a JSON string, or as null when absent.
            String fredhopper_filters = filters != null ? filters.toString() : null;
            ActivityLauncher.getInstance().startProductList(getActivity(), target, fredhopper_filters, null, false, null, false);
            AnalyticsTracker.getInstance().setListName(analyticsLabel);
			break;
		case SEARCH:
            ActivityLauncher.getInstance().startProductList(getActivity(), null, filters != null ? filters.toString() : null, target, false, null, false);
            AnalyticsTracker.getInstance().setListName(analyticsLabel);
			break;
		case INSPIRATION_COLLECTION:
			Fragment collection = new GetTheLookFragment();
			args = new Bundle();
			args.putString("inspirationID", null);
			args.putString("inspirationCollectionID", target);
			collection.setArguments(args);
			// Replace whatever is in the fragment_container view with this
			// fragment,
			// and add the transaction to the back stack so the user can navigate
			// back
			transaction.replace(R.id.content_frame, collection)
					.addToBackStack(null).commit();
			break;
		case VIDEO:
			// launch player activity.
			Intent intent = new Intent(getActivity(), VideoActivity.class);
			intent.putExtra("url", target);
			startActivity(intent);
			break;
		case LINK:
			// Links to the video site open in the app with the package name below, and only when
			// that app is installed; otherwise the tap does nothing. All other links open in a
			// WebViewFragment without controls.
			if (target.contains("youtube.com") || target.contains("youtu.be")) {
				boolean youtubeInstalled = isPackageInstalled(getActivity(), "com.google.android.youtube");
				if (youtubeInstalled) {
					Intent launchYouTube = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
					startActivity(launchYouTube);
				}
			} else {
				Fragment webpage = new WebViewFragment();
				Bundle myargs = new Bundle();
				myargs.putBoolean("showControls", false);
				myargs.putString("target", target);
				webpage.setArguments(myargs);
				// Replace whatever is in the fragment_container view with this
				// fragment,
				// and add the transaction to the back stack so the user can navigate
				// back
				getActivity().getSupportFragmentManager().beginTransaction()
						.replace(R.id.content_frame, webpage)
						.addToBackStack(null).commit();
			}

			break;
		case PRODUCTS:
			// The target is a JSON array of SKUs joined into one filter, so ["1","2"] gives
			// "sku=1,2". A parse error leaves "sku=" plus the SKUs read before the error.
			String filterString = "sku=";
			try {
				JSONArray skus = new JSONArray(target);
				for (int i = 0; i < skus.length(); i++) {
					filterString = filterString + skus.getString(i);

				    if (i < (skus.length() - 1)) {
                        filterString = filterString + ",";
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

            ActivityLauncher.getInstance().startProductList(getActivity(), null, null, filterString, false, null, false);
            AnalyticsTracker.getInstance().setListName(analyticsLabel);

			break;
		case FRED_HOPPER:
			String fredhopperString = null;
			try {
                // The target is URL-encoded as UTF-8 into a single parameter. Every Java platform
                // supports UTF-8, so the exception branch is not expected to run; if it did, the
                // string would stay null.
                fredhopperString = "fredhopper_url=" + URLEncoder.encode(target, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
            ActivityLauncher.getInstance().startProductList(getActivity(), null, null, fredhopperString, true, null, false);
            AnalyticsTracker.getInstance().setListName(analyticsLabel);
			break;
		case IFRAME:
			// Applies the same installed-app check to video-site targets as LINK. On Lollipop and
			// later, targets containing the listed word open in the system browser, and everything
			// else opens in a WebViewFragment.
			if (target.contains("youtube.com") || target.contains("youtu.be")) {
				boolean youtubeInstalled = isPackageInstalled(getActivity(), "com.google.android.youtube");
				if (youtubeInstalled) {
					Intent launchYouTube = new Intent(Intent.ACTION_VIEW,
							Uri.parse(target));
					startActivity(launchYouTube);
				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (target.contains("superstar")) {
						// Launch in standard browser
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(target));
						startActivity(i);
					} else {
						Fragment webpage = new WebViewFragment();
						Bundle myargs = new Bundle();
						myargs.putBoolean("showControls", false);
						myargs.putString("target", target);
						webpage.setArguments(myargs);
						// Replace whatever is in the fragment_container view with this
						// fragment,
						// and add the transaction to the back stack so the user can navigate
						// back
						getActivity().getSupportFragmentManager().beginTransaction()
								.replace(R.id.content_frame, webpage)
								.addToBackStack(null).commit();
					}
				} else {
					Fragment webpage = new WebViewFragment();
					Bundle myargs = new Bundle();
					myargs.putBoolean("showControls", false);
					myargs.putString("target", target);
					webpage.setArguments(myargs);
					// Replace whatever is in the fragment_container view with this
					// fragment,
					// and add the transaction to the back stack so the user can navigate
					// back
					getActivity().getSupportFragmentManager().beginTransaction()
							.replace(R.id.content_frame, webpage)
							.addToBackStack(null).commit();
				}
			}
			break;
		case CUSTOM:

			// The trimmed target is compared against three string resources, and a target that
			// matches none of them does nothing. The my-styles screen opens only on API level 10
			// or later; older devices get a toast instead.
			if (target.trim().equals(
					getResources().getString(R.string.face_of_jd_target))) {

				FaceHomeFragment faceOfJdHome = new FaceHomeFragment();
				getActivity()
						.getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.content_frame, faceOfJdHome)
						.addToBackStack(null).commit();

			}
			// Navigation for rate the app prompt.
			else if (target.trim().equals(
					getResources().getString(R.string.app_store_rate))) {
				((MainActivity) getActivity()).showRatingPrompt();
			} else if (target.trim().equals(
					getResources().getString(R.string.my_styles_target))) {
				// Navigation for my styles
				if (Build.VERSION.SDK_INT >= 10) {
					MyStylesFragment myStyles = new MyStylesFragment();
					getActivity().getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.content_frame, myStyles)
							.addToBackStack(null).commit();
				} else {
					Toast.makeText(
							getActivity(),
							getResources()
									.getString(
											R.string.my_styles_device_not_supported_text),
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		default:
			break;
		}

		// Records the banner as the source of the navigation, labelled with the banner name or
		// "HTML banner".
		AnalyticsTracker.getInstance().setSourceLabel(AnalyticsTracker.EntryPoint.BANNER,
				analyticsLabel);
	}

	/**
	 * Exposed to HTML banners as the "Android" object. The page sends a navigation object as a
	 * JSON string.
	 */
	public class NavigationBridge {
		Context mContext;

		/** Instantiate the interface and set the context */
		public NavigationBridge(Context c) {
			mContext = c;
		}

		// The page calls this on a background thread, so the navigation runs on the main thread.
		@JavascriptInterface
		public void postNavigateMessage(String navigationTarget) {
            try {
				// The message is parsed on the calling thread. Invalid JSON is logged and nothing
				// is posted to the main thread.
				final JSONObject nav = new JSONObject(navigationTarget);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						handleNavigationJson(nav);
					}
				});
            } catch (JSONException e) {
                DeviceUtil.logException(e);
            }
		}
	}

	///////////// helpers ///////////////
	public static boolean isPackageInstalled(Context ctx, String packagename) {
		boolean installed;
		PackageManager pm = ctx.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/** {@inheritDoc} */
	@Override
	public void onListing(boolean success, JSONObject capabilities,
						  JSONArray splashContent, JSONArray navItems, String title, JSONArray bannerHolders,
						  String pageName, ApiResult error) {
		// ConfigLoader replies can arrive after the fragment has been removed; they are ignored
		// then.
		if (!isAdded()) {
			return;
		}
		if (success) {
			// A null title or page name keeps the previous value, so the screen name stays "Home"
			// when no page name is sent.
			if (title != null) {
				mTitle = title;
			}
			if (pageName != null) {
				mScreenName = pageName;
			}

			// Only banner holders start a build, and they follow the same cache-or-build choice as
			// onCreateView.
			if (bannerHolders != null) {
				mBannerData = new ContentSlotList(bannerHolders);
				// We have data. Now ready to process image caches and UI.
				if (mImageCacheReady) {
					loadMissingImages();
				} else {
					checkLoadComplete();
				}
			}
		} else {
			((MainActivity) getActivity()).showAlert(R.string.dialog_loading_error_title, R.string.dialog_landing_error_message);
			((MainActivity) getActivity()).hideLoader();
		}
		// The screen is tracked after both success and failure, with pageName exactly as received,
		// so it can be null.
		AnalyticsTracker.getInstance().trackScreen("Banner screen: " + pageName);
	}

	/** {@inheritDoc} */
	@Override
	public void onList(List<StringPair> result) {
		// Notify the SnackbarManager
		SnackbarManager m = SnackbarManager.getInstance();
		// Every pair is queued in the SnackbarManager before the "uspbanner-home" item is asked to
		// show.
		Iterator<StringPair> resIterator = result.iterator();
		while (resIterator.hasNext()) {
			StringPair pair = resIterator.next();
			m.addItem(pair);
		}

		// Shown only while this page is on screen: a page left before the reply has no view.
		m.showItem(getActivity(), "uspbanner-home", getView(), true, false);
	}

	/** {@inheritDoc} */
	@Override
	public void onError2(String error) {
		// Snippet failures are only logged, and the page is built without them.
		Log.e("HomePageFragment", "Could not load snippets: " + error);
	}

	/**
	 * Opens the "banners" image cache through the activity's fragment manager. It is called only
	 * from onCreateView, on devices where hasHoneycomb is false.
	 */
	private void initImageCache() {
		ImageCache.ImageCacheConfig cacheParams = new ImageCache.ImageCacheConfig(getActivity(),
				"banners");
		mImageCache = ImageCache.create(getActivity()
				.getSupportFragmentManager(), cacheParams);
	}

	private void registerSnippetListener() {
		// Request the snippets.
		PageRepository.getInstance().loadSnippets(this);
	}

	/**
	 * Starts a BannerImageLoader for every banner whose image is not cached and counts each one in
	 * mPendingImageLoads. The loader stays visible until checkLoadComplete sees the count reach
	 * zero. onPostExecute also runs on the main thread, so no task can lower the count before this
	 * loop ends. Two banners that share an image each start their own download.
	 */
	private void loadMissingImages() {
		TimingTracker.getInstance().startTiming("AppStartup",
				"banners_get_images", System.currentTimeMillis());
		((MainActivity) getActivity()).showLoader(R.string.loader_loading);
		mBanners = mBannerData.getSlots();
		for (int i = 0; i < mBanners.size(); i++) {
			// Every slot must have a non-null banner list and non-null banners here, unlike in
			// populateBanners, which skips them.
			List<Banner> rowBanners = mBanners.get(i).getBanners();
			for (int j = 0; j < rowBanners.size(); j++) {
				Banner b = rowBanners.get(j);
				// do we have a bitmap present?
				Bitmap bm = mImageCache.getBitmap(b.getImage());
				if (bm == null) {
					// We don't have it in the cache. start load.
					new BannerImageLoader(b).execute(new String[]{b.getImage()});
					// increment the number of pending loads
					mPendingImageLoads++;
				}
			}
		}
		// we may have exited without any pending image loading
		if (mPendingImageLoads == 0) {
			populateBanners();
			((MainActivity) getActivity()).hideLoader();
		}
	}

	/**
	 * Downloads one banner's image off the main thread and stores it in mImageCache under the
	 * image URL. It then lowers mPendingImageLoads on the main thread. A failed download still
	 * counts down, so the page builds and that banner is missing or empty.
	 */
	class BannerImageLoader extends AsyncTask {
		private Banner mBanner;

		public BannerImageLoader(Banner b) {
			mBanner = b;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadBitmap((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onBitmapLoaded((Boolean) result);
		}

		protected Boolean loadBitmap(String... params) {
			// try to download bitmap
			Bitmap bm = ImageLoader.downloadBitmap(params[0]);
			return processBitmap(bm);
		}

		protected Boolean processBitmap(Bitmap bitmap) {
			// A failed download or decode returns false without touching the cache.
			if (bitmap == null) {
				// not downloaded/decoded successfully
				return false;
			}
			// Without a cache the bitmap is discarded and the task reports false.
			if (mImageCache != null) {
				// store the image in our cache
				BitmapDrawable drawable = BitmapUtils.toDrawable(bitmap, mResources);
				mImageCache.putBitmap(mBanner.getImage(), drawable, false);
				// success
				return true;
			} else {
				return false;
			}
		}

		protected void onBitmapLoaded(Boolean success) {
			// loadMissingImages calls b.getImage() before creating the task, so mBanner is never
			// null there. Each task therefore lowers the count exactly once, and success is not
			// used.
			if (mBanner != null) {
				mPendingImageLoads--;
				checkLoadComplete();
			}
		}
	}
}
