/*
 * Hosts the shop app's main screen: it configures the API clients, shows a stored splash video or
 * the main content, builds the navigation drawer, swaps fragments in content_frame, and routes
 * search, navigation and deep-link intents to product lists, web pages or product detail. Startup
 * runs from onCreate through initServices, which reads FasciaConfig to pick the channel, hosts and
 * keys. Server replies then arrive in callback methods such as onJsonResult, onListing and
 * onResult, which register with ConfigLoader, save the next splash, fill the home page and drawer,
 * and finally reveal the content. The static getInstance reference exposes the latest instance to
 * other code. A photo-campaign flow also lives here: camera, gallery and crop results come back
 * through onActivityResult using the photo fields, and Facebook shares or votes that need extra
 * permissions wait in the pending fields until onSessionStateChanged replays them.
 */
package com.jd.jdsports;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.ResultReceiver;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.d.a.api.DeepLinkApi;
import com.d.a.api.ProductAPI;
import com.d.a.callback.ActionCallback;
import com.d.a.callback.JsonCallback;
import com.d.a.callback.ListingCallback;
import com.d.a.callback.ObjectCallback;
import com.d.a.callback.ProductsCallback;
import com.d.a.callback.ResponseListener;
import com.d.a.callback.StringCallback;
import com.app.sdk.campaign.callback.CampaignCallback;
import com.d.a.feed.CampaignManager;
import com.d.a.feed.Entry;
import com.app.sdk.core.ApiConfig;
import com.app.sdk.core.ResponseDispatcher;
import com.app.sdk.error.ApiResult;
import com.app.sdk.log.ApiLogger;
import com.shop.app.model.content.ConfigLoader;
import com.shop.app.model.content.FilterManager;
import com.shop.app.model.content.PageRepository;
import com.shop.app.model.content.SearchManager2;
import com.app.core.model.payment.Basket;
import com.shop.product.model.ProductReview;
import com.shop.app.data.wishlist.WishListManager;
import com.d.a.request.ApiResponse;
import com.appsee.Appsee;
import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.analytics.TimingTracker;
import com.jd.jdsports.callbacks.NavigationListener;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.castingentry.FaceHomeFragment;
import com.jd.jdsports.castingentry.FaceProfileListFragment;
import com.jd.jdsports.castingentry.PictureConfirmFragment;
import com.jd.jdsports.facebook.callbacks.FacebookCallback;
import com.jd.jdsports.facebook.helpers.FacebookHelper;
import com.jd.jdsports.managers.ActivityLauncher;
import com.jd.jdsports.managers.MenuManager;
import com.jd.jdsports.managers.NavigationManager;
import com.jd.jdsports.ui.MenuItemHandler;
import com.jd.jdsports.ui.ProgressSpinnerGrey;
import com.jd.jdsports.ui.adapters.DrawerAdapter;
import com.jd.jdsports.ui.productdetail.ProductDetailActivity;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.DownloadService;
import com.jd.jdsports.util.SnackbarManager;
import com.jd.jdsports.womens.R;

import io.fabric.sdk.android.Fabric;
import logger.remote.RemoteLogger;
import uk.co.privirio.meshapi.MeshapiClient;
import uk.co.privirio.meshapi.Config;
import uk.co.privirio.meshapi.MeshLogger;
import uk.co.privirio.meshapi.SessionStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the SDK callback interfaces so that API managers can report back to this activity.
 * Among the API callbacks, only onListing, onResult, onJsonResult, onProfileLoaded, onSaved,
 * onStatus and onProductDetail have bodies; the rest are empty.
 */
public class MainActivity extends AppCompatActivity implements CampaignCallback,
        ObjectCallback, JsonCallback, ActionCallback, StringCallback,
        ListingCallback, ProductsCallback,
        AddressEditFragment.OnNewAddressSelectedListener, AddressManagerFragment.OnAddressSelectedListener,
        NavigationListener, ScreenChangeListener {

    /**
     * Assigned in onCreate to the newest instance and returned by getInstance; nothing in this
     * class resets it, so it keeps pointing at the last activity created.
     */
    private static AppCompatActivity activeActivity;
    private static String lastListTag = "ProductList";
    /**
     * Last screen reported through onScreenChanged; passed to MenuManager.setup each time the
     * options menu is rebuilt, and null until the first report.
     */
    private ScreenState currentPage;


    protected LinearLayout titleContainer;
    protected LinearLayout loadingScreen;
    protected LinearLayout splashContainer;

    private VideoView splashVideo;
    /**
     * Set in onResult once the content is revealed; playSplashVideo returns at once while it is
     * true, so a later initServices call does not restart the splash.
     */
    private boolean splashLoaded;

    /**
     * Overlay that fadeInMainContent fades in over the splash video and hides again once the main
     * content is shown.
     */
    private RelativeLayout opaqueView;
    RelativeLayout mainContainer;

    private DrawerLayout drawerLayout;
    private RecyclerView drawerList;
    private AppBarLayout appBar;
    private ActionBarDrawerToggle drawerToggle;

    private Toolbar toolbar;
    private DrawerAdapter menuAdapter;

    private ProgressSpinnerGrey progressSpinner;

    private SharedPreferences sessionPrefs = null;


    /**
     * Set back to true by initServices when it runs with isResume true.
     */
    private boolean refreshOnResume = true;

    private ShareActionProvider shareProvider;

    /**
     * Menu from the last onCreateOptionsMenu; showAddedToBasket reads the basket item's action
     * view from it and skips the animation while it is null.
     */
    private Menu optionsMenu;
    private boolean infoMenuVisible;
    /**
     * Read only when onCreateOptionsMenu rebuilds the menu, which is why both setters invalidate
     * it. While the main menu is visible, the info item keeps whatever visibility the menu
     * resource and MenuManager give it.
     */
    private boolean mainMenuVisible = true;

    /**
     * Channel name chosen in initServices from FasciaConfig's tablet or phone department channel,
     * or a fixed default for the device type. It is also sent as the ApiConfig session token and
     * the mesh client channel, and passed to PageRepository.loadContent at the end of onCreate.
     */
    public String appType;
    /** Names this app in the web pages' user agent. */
    public String platformName;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // handle payload data in order to launch MainActivity
        if (getIntent() != null) {
            // Runs before setContentView, so a push payload or data URI is handed to DeepLinkApi
            // before any view of this activity exists.
            handleDeepLink(getIntent());
        }

        Fabric.with(this, new Crashlytics());

        // Published before the views are built, so code that calls getInstance during the rest of
        // onCreate, such as the drawer callbacks' tablet check, already sees this instance.
        activeActivity = this;

        // Starts the startup timer; onListing ends it with the same category and label once the
        // listing reply arrives.
        TimingTracker.getInstance().startTiming("AppStartup", "mesh_get_banners", System.currentTimeMillis());

        this.setContentView(R.layout.activity_main);

        mainContainer = (RelativeLayout) findViewById(R.id.main_container);
        splashContainer = (LinearLayout) findViewById(R.id.splashscreen_container);
        splashVideo = (VideoView) findViewById(R.id.video_view);
        opaqueView = (RelativeLayout) findViewById(R.id.opaque_view);

        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        toolbar.setLogo(R.drawable.ic_action_launcher);

        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        // The home button is enabled but the up arrow stays off, so the drawer toggle icon is what
        // the toolbar shows; the built-in title is turned off in favour of the custom view set
        // below.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        // Tapping the toolbar's child view at index 1 empties the fragment back stack, returning
        // to the root content.
        toolbar.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearBackStack();
            }
        });

        appBar = (AppBarLayout) findViewById(R.id.appBarLayout);

        // A fresh start configures services and registers this activity, as its JsonCallback, with
        // the installed version name. When the activity is recreated with saved state, restored
        // back-stack entries are popped first and initServices runs with isResume true, which also
        // calls showAlert.
        if (savedInstanceState == null) {
            initServices(false);

            PackageManager manager = this.getPackageManager();
            PackageInfo info = null;
            try {
                info = manager.getPackageInfo(this.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }
            String appVersion = info.versionName;

            ResponseDispatcher.getInstance().registerJsonCallback(this, appVersion);

        } else {
            clearBackStack();
            initServices(true);
        }

        // Used only as the parent for inflating the custom header, so the header's layout params
        // are resolved; attachToRoot is false, so the header is not added to it.
        LinearLayout emptyView = new LinearLayout(this);

        // inflate custom title view in the action bar
        View customHomeHeader = getLayoutInflater().inflate(R.layout.actionbar_custom, emptyView, false);
        titleContainer = (LinearLayout) findViewById(R.id.toolbar_title_container);

        customHomeHeader.setVisibility(View.VISIBLE);
        actionBar.setCustomView(customHomeHeader);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (RecyclerView) findViewById(R.id.left_drawer);

        drawerList.setHasFixedSize(true);

        // Kept as a field so onPairSelected can scroll the drawer to a given position.
        drawerLayoutManager = new LinearLayoutManager(this);
        drawerList.setLayoutManager(drawerLayoutManager);

        // Two drawers share this layout: drawerList on the start side and any other drawer view.
        // Opening or closing drawerList hides or shows the title on tablets; closing the other
        // drawer locks the right side closed again and opening it unlocks it. Both paths rebuild
        // the options menu so its items follow the drawer state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {

                if (drawerView == drawerList) {

                    if (DeviceUtil.isTablet(MainActivity.getInstance())) {
                        titleContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
                }
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {

                if (drawerView == drawerList) {

                    if (DeviceUtil.isTablet(MainActivity.getInstance())) {
                        titleContainer.setVisibility(View.GONE);
                    }
                    // Raised above its siblings, including the loading screen, so the open menu is
                    // not drawn underneath them.
                    drawerList.bringToFront();

                } else {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
                }

                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

                super.onDrawerSlide(drawerView, slideOffset);

            }
        };

        drawerLayout.addDrawerListener(drawerToggle);
        // The right drawer starts locked closed, so a swipe cannot open it; only a call such as
        // openDrawer can.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);

        // Runs after each back-stack change and inspects the fragment now in content_frame:
        // address screens get onResume again, the home page hides the soft keyboard, payment
        // details with an empty basket pops every entry, Facebook fragments force portrait, and
        // any snackbar is dismissed.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {

                Fragment newFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

                if (newFragment instanceof AddressEditFragment || newFragment instanceof AddressManagerFragment) {

                    // Called by hand so the address fragments refresh each time the back stack
                    // lands on them.
                    newFragment.onResume();
                }

                if (newFragment instanceof HomePageFragment) {

                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(MainActivity.INPUT_METHOD_SERVICE);

                    if (inputManager != null)
                        if (getCurrentFocus() != null)
                            inputManager.hideSoftInputFromWindow(MainActivity.this.getCurrentFocus().getWindowToken(),
                                    0);
                }

                if (newFragment instanceof PaymentDetailsFragment) {

                    if (Basket.getInstance().getItemCount() == 0) {

                        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving only
                        // the root content in content_frame.
                        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }

                if (FacebookHelper.isFacebookFragment(newFragment)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                SnackbarManager.getInstance().dismiss();

            }
        });

        // loadingScreen and drawerList must both be found before hideLoader below, which uses
        // both.
        loadingScreen = (LinearLayout) findViewById(R.id.loading_screen);

        progressSpinner = (ProgressSpinnerGrey) findViewById(R.id.progress);

        // hide the loading screen on load
        hideLoader();

        // The cart is restored before the check below, so the cart ID comes from storage; a null
        // or empty ID skips loading delivery methods.
        CartPersistence.getInstance().restoreCart(this);

        if (Basket.getInstance().getCartId() != null) {

            if (Basket.getInstance().getCartId().length() > 0) {

                Basket.getInstance().loadDeliveryMethods(this);
            }
        }

        // Uses appType set by initServices above, which runs in both savedInstanceState branches.
        PageRepository.getInstance().loadContent(this, appType);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // syncState is posted so it runs after the drawer has been laid out and its restored open
        // or closed state is known, setting the toggle icon to match.
        super.onPostCreate(savedInstanceState);

        // sync toggle button state
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
    }

    /**
     * Saves the drawer list's scroll state in the NavigationManager singleton rather than the
     * instance bundle; onResume restores it and resetNavigation clears it.
     */
    @Override
    public void onPause() {
        super.onPause();

        // disable any transition to prevent flicker
        overridePendingTransition(0, 0);

        // save recycler view state
        NavigationManager.getInstance().setSavedState(drawerList.getLayoutManager().onSaveInstanceState());

    }

    @Override
    public void onResume() {

        super.onResume();

        // Replays the current Facebook session state, so a permission request that completed while
        // this activity was in the background reaches onSessionStateChanged.
        Session session = Session.getActiveSession();
        if (session != null &&
                (session.isOpened() || session.isClosed())) {
            onSessionStateChanged(session, session.getState(), null);
        }

        // Each return to this activity drops the sort option, filters, search state and menu
        // selection left over from a product list, then redraws the drawer to match.
        SearchManager2.getInstance().setSortOption(0);
        MenuManager.getInstance().onMenuReset();
        FilterManager.getInstance().release();
        SearchManager2.getInstance().reset();

        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }

        // restore recycler view state
        if (NavigationManager.getInstance().getSavedState() != null) {
            drawerList.getLayoutManager().onRestoreInstanceState(NavigationManager.getInstance().getSavedState());
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // sync toggle button state, as in onPostCreate
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
    }

    /**
     * Intents delivered to the running activity go through handleIntent; the launch intent goes
     * only through handleDeepLink in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        handleIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);

        supportInvalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Stores the two Facebook reauthorization flags under the keys declared below.
        outState.putBoolean(PENDING_PROFILE_REAUTH_KEY, pendingProfileReauth);
        outState.putBoolean(PENDING_PUBLISH_REAUTH_KEY, pendingPublishReauth);

    }

    /**
     * REQUEST_VIDEO has no case in onActivityResult, so its result goes to the Facebook session.
     * REQUEST_BARCODE_SCAN is the barcode scan that ActivityLauncher.startBarcodeScan starts.
     */
    private static final int REQUEST_CAPTURE_IMAGE = 1;
    private static final int REQUEST_CROP_IMAGE = 2;
    private static final int REQUEST_GALLERY = 3;
    private static final int REQUEST_VIDEO = 4;
    private static final int REQUEST_BARCODE_SCAN = 5;
    /**
     * Request code for LiveSearchActivity, started from the search menu item; its result carries a
     * keyword extra and an optional userSearch flag.
     */
    private static final int REQUEST_AUTOCOMPLETE = 839;

    private static final String PENDING_PROFILE_REAUTH_KEY = "pendingProfileReauthorization";
    private static final String PENDING_PUBLISH_REAUTH_KEY = "pendingPublishReauthorization";
    /**
     * Facebook read permissions requested when openSession opens a session; the granted list is
     * checked against them with FacebookHelper.containsAll.
     */
    private static final List<String> readPermissions = Arrays.asList("email", "user_birthday");
    /**
     * Publish permission required before shareProfile or postVote posts; a missing one starts a
     * new permission request.
     */
    private static final List<String> publishPermissions = Arrays.asList("publish_actions");
    /**
     * createCaptureUri sets photoPath and photoUri before the camera starts, and createCropUri
     * sets cropPath and cropUri before the crop starts; onActivityResult reads them back, so they
     * must be unchanged when the result arrives.
     */
    private String photoPath;
    private String cropPath;
    private Bitmap photoBitmap;
    private Uri photoUri;
    private Uri cropUri;
    /**
     * Set from FacebookHelper.isSupported() when a gallery image is picked; when false, no crop is
     * started.
     */
    private boolean needsCrop = true;
    /**
     * Narrowest photo width, in pixels, that onProfileLoaded accepts from the server's imageWidth;
     * for example 400 is refused as too small and 480 passes.
     */
    private int minImageWidth = 480;
    /**
     * State carried across a Facebook permission request: the reauth flags say which request is
     * outstanding, pendingShare or pendingVote says which post to replay, and pendingPost,
     * pendingEntry and pendingMessage hold its arguments until onSessionStateChanged sees
     * OPENED_TOKEN_UPDATED.
     */
    private boolean pendingProfileReauth = false;
    private boolean pendingPublishReauth = false;
    private boolean pendingShare = false;
    private FacebookCallback pendingCallback;
    private FacebookCallback pendingPost;
    private Entry pendingEntry;
    private String pendingMessage;
    private boolean pendingVote = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {

            data.getIntExtra("com.google.android.gms.wallet.EXTRA_ERROR_CODE", -1);
        }

        Session session = null;

        // Codes without a case here are passed to the active Facebook session, so its login and
        // permission dialogs can complete.
        switch (requestCode) {

            case REQUEST_CAPTURE_IMAGE:

                try {
                    photoBitmap = null;
                    // The camera writes to the photoUri given in startCameraCapture; a capture
                    // that left no file yields a null bitmap from loadBitmap, so nothing is sent.
                    photoBitmap = loadBitmap(photoUri);

                    if (photoBitmap != null) {

                        // show loading screen
                        MainActivity.getInstance().showLoader(R.string.loader_updating);

                        // Evaluate the image uploaded
                        CampaignManager.getInstance().loadEntryPage(photoPath, 0, this);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case REQUEST_CROP_IMAGE:
            case REQUEST_GALLERY:

                // Crop and gallery results share one case and are told apart here by the request
                // code.
                if (requestCode == REQUEST_CROP_IMAGE) {

                    if (cropUri != null) {

                        photoBitmap = null;
                        photoBitmap = loadBitmap(cropUri);

                        if (photoBitmap != null) {

                            // show loading screen
                            MainActivity.getInstance().showLoader(R.string.loader_updating);

                            // Evaluate the crop image uploaded
                            CampaignManager.getInstance().loadEntryPage(cropPath, 0, this);
                        }
                    }
                } else if (requestCode == REQUEST_GALLERY) {

                    // The picked image's URI becomes photoUri, the source for the crop; when
                    // cropping is not supported, nothing further happens.
                    if (resultCode == RESULT_OK && data != null && data != null) {

                        Uri uri = data.getData();

                        photoUri = uri;
                        needsCrop = FacebookHelper.isSupported();

                        if (needsCrop) {
                            startCropPhoto();
                        }
                    }
                }
                break;

            case REQUEST_BARCODE_SCAN:

                // A product barcode is looked up and opened in onProductDetail. A QR code (format
                // 256) names no product.
                if (resultCode == RESULT_OK && data != null && data.getIntExtra("format", 0) != 256) {

                    showLoader(R.string.loader_loading);
                    // The scanned text in the target extra is the lookup key; the loader shown
                    // above stays up until onProductDetail hides it.
                    SearchManager2.getInstance().trackProduct(this, data.getStringExtra("target"));
                }
                break;

            case REQUEST_AUTOCOMPLETE:

                // A missing keyword does nothing. A keyword resets sort and filters, opens the
                // product list for it and labels the analytics source as search; userSearch
                // defaults to false when absent.
                if (resultCode == RESULT_OK && data.getExtras() != null) {

                    String query = data.getExtras().getString("keyword");
                    boolean isUserSearch = data.getExtras().getBoolean("userSearch", false);

                    if (query != null) {

                        // Reset any previous search options or filters
                        SearchManager2.getInstance().setSortOption(0);
                        FilterManager.getInstance().release();

                        ActivityLauncher.getInstance().startProductList(this, null, null, query, false, null, isUserSearch);

                        AnalyticsTracker.getInstance().setSourceLabel(AnalyticsTracker.EntryPoint.SEARCH, query);

                    }
                }
                break;
            default:
                session = Session.getActiveSession();
                if (session != null) {
                    session.onActivityResult(this, requestCode, resultCode, data);
                }
                break;
        }
    }

    /**
     * Configures the app's services for this device and chooses between splash and main content.
     * Order matters: the splash check reads stored preferences, FasciaConfig must load before
     * appType and the hosts are read, and appType must be set before ApiConfig and the mesh client
     * use it.
     */
    public void initServices(boolean isResume) {

        // Hidden until the content is revealed; fadeInMainContent or onResult shows it again.
        actionBar.hide();

        try {

            // A stored splash that is active and inside its date window plays as video; otherwise
            // the main container is shown at once. A JSONException while reading the stored splash
            // skips both branches.
            if (shouldShowSplash()) {

                playSplashVideo();

            } else {

                showMainContent();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        FasciaConfig.getInstance().load(this);

        // Tablets are locked to sensor landscape; phones keep the default orientation.
        if (DeviceUtil.isTablet(this)) {

            if (FasciaConfig.getInstance().getTabletDepartmentChannel() != null) {
                appType = FasciaConfig.getInstance().getTabletDepartmentChannel();
            } else {
                appType = "android-app-tablet";
            }

            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        } else {

            if (FasciaConfig.getInstance().getPhoneDepartmentChannel() != null) {
                appType = FasciaConfig.getInstance().getPhoneDepartmentChannel();
            } else {
                appType = "android-app-phone";
            }
        }

        platformName = appType;

        ApiConfig.getInstance().setSessionToken(appType);
        ApiConfig.getInstance().setAppName(FasciaConfig.getInstance().getApiKey());

        // The test analytics key and verbose API logging are the defaults; only the store
        // environment switches to the live key and turns debug off, so dev and uat both count as
        // debug.
        boolean debug = true;
        String appseeID = getString(R.string.com_appsee_apikey_testing);
        String commerceBaseUrl;
        String socialBaseUrl;

        // Hosts follow the environment: dev and uat have their own hosts, and any other
        // environment, including store, uses the production hosts.
        if (FasciaConfig.getInstance().getEnvironment() == FasciaConfig.Environment2.dev) {

            commerceBaseUrl = "https://dev-commerce.platform.example";
            socialBaseUrl = "https://dev-social.platform.example";
        } else if (FasciaConfig.getInstance().getEnvironment() == FasciaConfig.Environment2.uat) {

            commerceBaseUrl = "https://uat-commerce.platform.example";
            socialBaseUrl = "https://uat-social.platform.example";
        } else {
            commerceBaseUrl = "https://commerce.platform.example";
            socialBaseUrl = "https://social.platform.example";
        }

        // The properties file may name the hosts itself, e.g. a local server.
        if (FasciaConfig.getInstance().getCommerceBaseUrl() != null) {
            // Only the presence of a commerce URL is checked; the social URL is then taken from
            // the same configuration as it stands.
            commerceBaseUrl = FasciaConfig.getInstance().getCommerceBaseUrl();
            socialBaseUrl = FasciaConfig.getInstance().getSocialBaseUrl();
        }

        if (FasciaConfig.getInstance().getEnvironment() == FasciaConfig.Environment2.store) {
            appseeID = getString(R.string.com_appsee_apikey_live);
            debug = false;
        }

        ApiConfig.getInstance().setAppPath(commerceBaseUrl, "stores", FasciaConfig.getInstance().getStore());

        // Commerce API client built with the same host, channel and store as ApiConfig plus the
        // OAuth key; its debug flag stays false whatever the environment.
        Config config = new Config.ConfigBuilder()
                .setBaseUrl(commerceBaseUrl)
                .setChannel(appType)
                .setStore(FasciaConfig.getInstance().getStore())
                .setApiKey(FasciaConfig.getInstance().getApiKeyOAuth())
                .setDebug(false)
                .build();

        // A token saved by SessionStore from an earlier run is passed in, so the client starts
        // with that session; without one it is initialised with no token.
        if (SessionStore.getInstance().hasToken(this)) {
            MeshapiClient.getInstance().init(getApplicationContext(), config, SessionStore.getInstance().loadToken(this));
        } else {
            MeshapiClient.getInstance().init(getApplicationContext(), config);
        }

        // forward API log messages to the remote logger
        MeshLogger.getInstance().setListener(new MeshLogger.LogListener() {

            @Override
            public void log(String msg) {

                RemoteLogger.log(msg);
            }
        });

        ApiConfig.getInstance().setBaseUrl(socialBaseUrl);

        // Only a restored activity or reload(true) calls showAlert here; on a fresh start
        // showAlert is reached from onJsonResult instead.
        if (isResume) {
            showAlert();
            refreshOnResume = true;
        }

        // setup push notification
        if (FasciaConfig.getInstance().getPushCampaign() != null) {

            String apiUrl = socialBaseUrl + "/campaigns/" + FasciaConfig.getInstance().getPushCampaign() + "/tokens";

            ((JDApplication) getApplication()).registerMeshPush(apiUrl, appType, "en-GB");
        }

        WishListManager.getInstance().init(MainActivity.this, getResources().getString(R.string.wish_list_on_device_name));

        CartPersistence.getInstance().setEnabled(true);

        CustomerApplication.getInstance().setBaseUrl(commerceBaseUrl);

        // API logging is turned off, while its verbose setting still follows debug.
        ApiLogger.getInstance().setLogging(false);
        ApiLogger.getInstance().setVerbose(debug);

        Appsee.start(appseeID);

        AppsFlyerLib.getInstance().startTracking(getApplication(), getString(R.string.appsflyer_dev_id));
        // Each call generates a new random UUID as the customer user ID; the value is not stored
        // anywhere in this class.
        String cusId = UUID.randomUUID().toString();
        AppsFlyerLib.getInstance().setCustomerUserId(cusId);
    }

    /**
     * get splash session preferences
     */
    private SharedPreferences getSessionPrefs(Context context) {
        // Opened once and cached in sessionPrefs; every later call returns the same instance
        // whatever context is passed.
        if (sessionPrefs == null) {
            sessionPrefs = context.getSharedPreferences("com.jd.jdsports.SESSION_PREFS", Context.MODE_PRIVATE);
        }
        return sessionPrefs;
    }

    /**
     * save splash content on preferences
     */
    private void saveSplashContent(JSONArray content) throws JSONException {
        // Saves only a splash that isNewSplash accepts. For a video splash, each listed variant is
        // downloaded into internal storage; the whole array is then stored as JSON right away,
        // while the downloads are still running. Until a file arrives, playSplashVideo finds
        // nothing, removes the stored splash and shows the main content, so the next listing
        // counts as new again.
        if (isNewSplash(content)) {
            JSONObject splash = content.getJSONObject(0);
            if (splash != null) {
                switch (splash.getString("type")) {

                    case "video":
                        JSONArray array = splash.getJSONArray("content");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject video = array.getJSONObject(i);
                            downloadSplashVideo(video);
                        }
                        break;

                    case "image":
                    default:
                        break;
                }

                // save splash data into shared preference
                getSessionPrefs(this).edit()
                        .putString("com.jd.jdsports.PREF_KEY_SPLASH_CONTENT", content.toString())
                        .apply();
            }
        }
    }

    /**
     * whether the given splash is a new, active and unexpired one; true as well when it cannot be read
     */
    private boolean isNewSplash(JSONArray listing) {
        // Accepts a splash whose ID differs from the stored one, whose status is ACTIVE and whose
        // date window contains now. Example: stored ID 7 and new ID 8, ACTIVE and in its window,
        // gives true; the same ID 7 gives false.
        boolean newer = true;
        try {
            if (!isSameSplash(listing) && isSplashActive(listing) && (!isSplashExpired(listing))) {
                return newer;
            }
            newer = false;
        } catch (JSONException e) {
            DeviceUtil.logException(e);
        }

        return newer;
    }

    /**
     * return splash content from shared preferences
     */
    private JSONArray getSplashContent() throws JSONException {

        String content = getSessionPrefs(this).getString("com.jd.jdsports.PREF_KEY_SPLASH_CONTENT", null);

        return content != null ? new JSONArray(content) : null;
    }

    /**
     * download a new splash video
     */
    private void downloadSplashVideo(JSONObject video) {
        // The file name is width, then x, then height, then splash_video.mp4 in getFilesDir; for
        // example width 720 and height 1280 give 720x1280splash_video.mp4. playSplashVideo
        // rebuilds the name the same way to find the file, so the two formats must stay in step.
        String url = video.optString("URI");
        String width = video.optString("width");
        String height = video.optString("height");
        String filename = width + "x" + height + "splash_video.mp4";
        File destination = new File(getFilesDir(), filename);
        startDownload(url, Uri.fromFile(destination));
        Log.d(TAG, "Downloading splash video...");
    }

    /**
     * download splash video
     */
    private void startDownload(String url, Uri destination) {
        // DownloadService gets the source URL, the destination as a string URI and a
        // DownloadReceiver whose Handler is created on this thread, so progress reports arrive on
        // the main thread.
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("url", url);
        intent.putExtra("receiver", new DownloadReceiver(new Handler()));
        intent.putExtra("fileUri", destination.toString());
        startService(intent);
    }

    /**
     * True only when a splash is stored, its first entry is ACTIVE and now lies inside its window;
     * a missing status key throws JSONException up to initServices.
     */
    private boolean shouldShowSplash() throws JSONException {
        JSONArray content = getSplashContent();
        return content != null && isSplashActive(content) && !isSplashExpired(content);
    }

    /**
     * return if is an expired splash
     */
    private boolean isSplashExpired(JSONArray content) throws JSONException {
        // The window is open at both ends: now must be strictly after startFrom and strictly
        // before expireAt. A missing date key is caught and leaves expired true. An unparsable
        // expireAt becomes the moment of parsing, which is not after the current time read later,
        // so the splash counts as expired.
        boolean expired = true;
        JSONObject splash = content.getJSONObject(0);
        if (splash != null) {
            try {
                Date startFrom = parseDate(splash.getString("startFrom"));
                Date expireAt = parseDate(splash.getString("expireAt"));
                Date currentDate = Calendar.getInstance().getTime();

                expired = !(currentDate.after(startFrom) && currentDate.before(expireAt));

            } catch (JSONException e) {
                DeviceUtil.logException(e);
            }
        }
        return expired;
    }

    /**
     * check if is the same splash
     */
    private boolean isSameSplash(JSONArray newContent) throws JSONException {
        // Compares the first stored splash's ID with the first new one's. With nothing stored the
        // result is false, so any first splash counts as new; a stored entry without an ID throws
        // to the caller, while a new entry without one is caught and counts as different.
        boolean same = false;
        // get current splash
        JSONArray content = getSplashContent();
        if (content != null) {
            String currentSplashID = content.getJSONObject(0).getString("ID");

            // check with the new content
            JSONObject newSplash = newContent.getJSONObject(0);
            if (newSplash != null) {
                try {
                    same = newSplash.getString("ID").equals(currentSplashID);

                } catch (JSONException e) {
                    DeviceUtil.logException(e);
                }
            }
        }

        return same;
    }

    /**
     * parse string date object to Date
     */
    private Date parseDate(String string) {
        // Parses a date and time without zone or milliseconds in the device's default time zone;
        // since parse reads from the start of the string, trailing text such as a zone suffix is
        // ignored. Unparsable text is logged and the current time is returned, never null.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date date = new Date();
        try {
            date = format.parse(string);
        } catch (ParseException e) {
            DeviceUtil.logException(e);
        }

        return date;
    }

    /**
     * play splash video
     */
    private void playSplashVideo() {

        // double check if already loaded
        if (splashLoaded) {
            return;
        }

        File videoStored = null;
        try {
            JSONArray content = getSplashContent();
            // Only the first stored splash is used; a null or empty array, or a splash without
            // content, goes straight to the fallback below.
            JSONObject splash = content != null && content.length() > 0 ? content.getJSONObject(0) : null;

            if (splash != null && !splash.isNull("content")) {
                String fileName = "";
                JSONObject selectedVideo = null;
                JSONObject alternativeVideo = null;

                JSONArray videoArray = splash.getJSONArray("content");

                // pick the first two videos matching the current orientation
                for (int i = 0; i < videoArray.length(); i++) {
                    JSONObject videoInfo = videoArray.getJSONObject(i);
                    String orientation = videoInfo.optString("orientation");

                    String locOrientation = (getResources().getConfiguration().orientation ==
                            Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape");

                    if (orientation.equals(locOrientation)) {

                        if (selectedVideo == null) selectedVideo = videoInfo;
                        else {
                            alternativeVideo = videoInfo;
                            break;
                        }
                    }
                }

                String width = "";
                String height = "";

                // Of the two candidates, screens above DENSITY_HIGH (240 dpi) take the one larger
                // in both dimensions and others keep the smaller. Example: 720x1280 first,
                // 1080x1920 second, a 480 dpi screen plays 1080x1920 and a 240 dpi screen keeps
                // 720x1280. If the second is not larger in both, it is taken on screens at or
                // below 240 dpi. A non-numeric size throws, is caught below, and leads to the
                // fallback.
                if (selectedVideo != null) {

                    width = selectedVideo.optString("width");
                    height = selectedVideo.optString("height");

                    if (alternativeVideo != null) {
                        String width2 = alternativeVideo.optString("width");
                        String height2 = alternativeVideo.optString("height");

                        if (Integer.parseInt(width2) > Integer.parseInt(width) &&
                                Integer.parseInt(height2) > Integer.parseInt(height)) {

                            if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH) {
                                width = width2;
                                height = height2;
                            }

                        } else {
                            if (getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH) {

                                width = width2;
                                height = height2;
                            }
                        }
                    }
                }

                // With no video for the current orientation, width and height stay empty and the
                // name becomes xsplash_video.mp4, which exists only if a variant without sizes was
                // downloaded.
                fileName = width + "x" + height + "splash_video.mp4";
                videoStored = new File(getFilesDir() + "/" + fileName);

            }
        } catch (Exception e) {
            DeviceUtil.logException(e);
        }

        if (videoStored != null && videoStored.exists()) {

            playVideo(Uri.fromFile(videoStored));

        } else {

            Log.e(TAG, "Can't read splash video file.");
            // The stored splash is removed with commit, which writes synchronously, so the next
            // listing sees no stored ID and saves and downloads the splash again.
            getSessionPrefs(this).edit()
                    .remove("com.jd.jdsports.PREF_KEY_SPLASH_CONTENT").commit();
            showMainContent();
        }
    }

    /**
     * Status must equal ACTIVE exactly, case included; a missing status key throws JSONException
     * to the caller.
     */
    private boolean isSplashActive(JSONArray content) throws JSONException {
        JSONObject splash = content.getJSONObject(0);
        return splash != null && splash.getString("status").equals("ACTIVE");
    }

    /**
     * play the splash video with the VideoView
     */
    private void playVideo(Uri uri) {
        // The video loops once prepared, so it keeps playing until onResult calls
        // fadeInMainContent, which hides the view.
        splashVideo.setVisibility(View.VISIBLE);

        splashVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // loop animation
                mp.setLooping(true);
                splashVideo.start();
            }
        });

        splashVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

            }
        });

        splashVideo.setVideoURI(uri);
    }

    public void openBasket() {

        ActivityLauncher.getInstance().startCheckout(this);
    }

    /**
     * Refreshes the basket badge and bounces it once over the given time.
     */
    public void showAddedToBasket(long duration) {

        // Example: a duration of 600 gives a 300 ms growth to 130% around the view's centre and,
        // through one REVERSE repeat, a 300 ms shrink back, so the bounce lasts the full duration.
        MenuManager.getInstance().updateBasketIcon(this, Basket.getInstance().getItemCount());
        View basketView = optionsMenu != null ? MenuItemCompat.getActionView(optionsMenu.findItem(R.id.menu_basket)) : null;
        if (basketView != null) {
            ScaleAnimation bounce = new ScaleAnimation(1f, 1.3f, 1f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            bounce.setDuration(duration / 2);
            bounce.setRepeatMode(Animation.REVERSE);
            bounce.setRepeatCount(1);
            basketView.startAnimation(bounce);
        }
    }

    /**
     * Opens the app's page in the store, for an upgrade or a rating.
     */
    public void upgradeApp() {

        // startActivity throws ActivityNotFoundException when no installed app handles the market:
        // scheme.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    /**
     * Sends the user to the same store page that upgradeApp opens.
     */
    public void showRatingPrompt() {

        upgradeApp();
    }

    /**
     * An optional upgrade that is skipped goes on with the start: the navigation loads.
     */
    public void skipUpgrade() {

        showAlert();
    }

    /**
     * Empties the back stack and the drawer before the navigation is loaded again.
     */
    public void resetNavigation() {

        clearBackStack();
        drawerLayout.closeDrawers();
        NavigationManager.getInstance().setSavedState(null);
        if (menuAdapter != null) {
            drawerList.setAdapter(null);
            menuAdapter = null;
        }
    }

    /**
     * Reads the configuration again and, when resuming, loads the navigation and home page again.
     */
    public void reload(boolean isResume) {

        initServices(isResume);
    }

    public void toggleMenu() {

        // Acts only on the start drawer; the right drawer is not affected.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Shows the back arrow in place of the drawer icon.
     */
    public void setBackNavigation(boolean back) {

        // With the indicator off, the toolbar's home tap is no longer consumed by drawerToggle and
        // reaches the android.R.id.home case in onOptionsItemSelected.
        drawerToggle.setDrawerIndicatorEnabled(!back);
    }

    public void setDisplayHomeAsUp(boolean show) {

        actionBar.setDisplayHomeAsUpEnabled(show);
    }

    /**
     * This layout has no tab bar and no bottom navigation; the drawer is the only navigation.
     */
    public void setTabBarVisible(boolean visible) {
    }

    public void setBottomNavigationVisible(boolean visible) {
    }

    public void setNavigationVisible(boolean visible) {

        drawerList.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * When disabled, the start drawer is locked closed and its toggle icon hidden; the right
     * drawer's lock is managed separately by the drawer listener.
     */
    public void setNavigationEnabled(boolean enabled) {

        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
        drawerToggle.setDrawerIndicatorEnabled(enabled);
    }

    /**
     * While the main menu is hidden, the info item is shown in its place when asked for.
     */
    public void setInfoMenuVisible(boolean visible) {

        infoMenuVisible = visible;
        supportInvalidateOptionsMenu();
    }

    /**
     * Both visibility flags take effect only when the invalidated menu is rebuilt in
     * onCreateOptionsMenu.
     */
    public void setMainMenuVisible(boolean visible) {

        mainMenuVisible = visible;
        supportInvalidateOptionsMenu();
    }

    /**
     * Rebuilt on every supportInvalidateOptionsMenu call, from drawer events, screen changes,
     * configuration changes and the visibility setters. MenuManager.setup gets the current screen
     * first; a hidden main menu then forces search and basket off and shows info only when
     * infoMenuVisible is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // configure the mobile sharing icons
        MenuItem shareItem = menu.findItem(R.id.menu_share);
        shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        MenuManager.getInstance().setup(this, menu, actionBar, currentPage);
        optionsMenu = menu;

        if (!mainMenuVisible) {
            menu.findItem(R.id.menu_search).setVisible(false);
            menu.findItem(R.id.menu_basket).setVisible(false);
            menu.findItem(R.id.menu_info).setVisible(infoMenuVisible);
        }


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = true;
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return consumed;
        }
        // Handle action buttons
        switch (item.getItemId()) {
            case R.id.menu_basket:

                ActivityLauncher.getInstance().startCheckout(this);

                break;
            case R.id.menu_search:

                // Live search returns its keyword through onActivityResult under
                // REQUEST_AUTOCOMPLETE.
                Intent intent = new Intent(this, LiveSearchActivity.class);
                startActivityForResult(intent, REQUEST_AUTOCOMPLETE);

                break;

            // Reached only while the drawer indicator is off; the tap is consumed and nothing else
            // happens here.
            case android.R.id.home:

                break;
            default:

                consumed = super.onOptionsItemSelected(item);

                break;
        }
        return consumed;
    }


    /**
     * Set by other code through setCurrentFragment; handleIntent checks it only to send a search
     * to the profile list, and clears it after that one search.
     */
    private Fragment currentFragment;

    public void setCurrentFragment(Fragment fragment) {
        this.currentFragment = fragment;
    }

    private void handleIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            // search actions from search fragment
            if (currentFragment instanceof FaceProfileListFragment) {
                // Cleared so only this one search goes to the profile list; later searches open
                // product lists until a fragment sets it again.
                currentFragment = null;

                String query = intent.getStringExtra(SearchManager.QUERY);

                FaceProfileListFragment.getInstance().searchProfiles(query);

            } else {

                String query = intent.getStringExtra(SearchManager.QUERY);

                // Reset any previous search options or filters
                SearchManager2.getInstance().setSortOption(0);
                FilterManager.getInstance().release();

                ActivityLauncher.getInstance().startProductList(this, null, null, query, false, null, false);

                AnalyticsTracker.getInstance().setSourceLabel(AnalyticsTracker.EntryPoint.SEARCH, query);

            }
        } else if ("com.jd.jdsports.managers.ACTION_NAV_MANAGER".equals(intent.getAction())) {

            super.onActivityResult(0, 0, null);

            // The position extra picks the menu entry that NavigationManager.createFragment
            // builds, defaulting to 0; the other extras configure that fragment in showFragment.
            int objectID = intent.getIntExtra("position", 0);
            String tag = intent.getStringExtra("tag");
            String target = intent.getStringExtra("target");
            String filters = intent.getStringExtra("filters");
            String searchString = intent.getStringExtra("searchString");
            boolean isInspirationCollection = intent.getBooleanExtra("isInspirationCollection", false);
            // check if selected item is a fragUri item og static menu item
            Fragment navFragment = NavigationManager.getInstance().createFragment(objectID, getApplicationContext());
            showFragment(navFragment, tag, target, filters, searchString, isInspirationCollection);

        } else if ("com.privirio.meshcommercesdk.api.ACTION_DEEP_LINK_CATEGORY".equals(intent.getAction())) {

            // handle category deeplink
            String target = intent.getStringExtra("target");
            String filters = intent.getStringExtra("filters");
            String webUrl = intent.getStringExtra("webUrl");

            ActivityLauncher.getInstance().startProductList(this, target, filters, null, false, webUrl, false);

        } else if ("com.privirio.meshcommercesdk.api.ACTION_DEEP_LINK_SEARCH".equals(intent.getAction())) {

            String searchString = intent.getStringExtra("searchString");
            String filters = intent.getStringExtra("filters");
            String webUrl = intent.getStringExtra("webUrl");

            ActivityLauncher.getInstance().startProductList(this, null, filters, searchString, false, webUrl, false);

        } else if ("com.privirio.meshcommercesdk.api.ACTION_DEEP_LINK_NAV".equals(intent.getAction())) {

            String target = intent.getStringExtra("target");
            // show live hub fragment to force back button
            Fragment hubFragment = new HomePageFragment();

            Bundle bundle = new Bundle();
            bundle.putString("target", target);
            hubFragment.setArguments(bundle);


            // Added to the back stack so back returns to the previous content instead of leaving
            // the activity.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, hubFragment).addToBackStack(null).commit();

        } else {

            // Any other action, including a plain launch intent, goes through deep-link handling.
            handleDeepLink(intent);
        }
    }

    /**
     * handle deep link url
     */
    private void handleDeepLink(Intent intent) {

        // check if deeplink for push notification
        if (intent.hasExtra("push")) {
            // A push intent without a payload extra is ignored. The payload is handed to
            // DeepLinkApi along with product detail and this activity as target screens, and with
            // the action string that handleIntent routes to NavigationManager.
            if (intent.hasExtra("payload")) {

                String payload = intent.getStringExtra("payload");

                DeepLinkApi.getInstance().handleDeepLink2(this, payload, ProductDetailActivity.class, null, MainActivity.class, "com.jd.jdsports.managers.ACTION_NAV_MANAGER");
            }
        } else {

            // Deep link Uri passed to the app
            String action = intent.getAction();
            Uri dataUri = intent.getData();

            // Without a data URI nothing happens. Otherwise the URI is resolved to navigation JSON
            // on the server and handled like a push payload, while the referrer is tracked at
            // once, before that reply arrives.
            if (dataUri != null) {

                // get Json data to handle it
                DeepLinkApi.getInstance().getNavJson(dataUri.toString(), new ResponseListener() {
                    @Override
                    public void onResponse(ApiResponse response) {

                        DeepLinkApi.getInstance().handleDeepLinkResponse(MainActivity.this, response, ProductDetailActivity.class, null, MainActivity.class, "com.jd.jdsports.managers.ACTION_NAV_MANAGER");
                    }
                });

                AnalyticsTracker.getInstance().trackReferrer(intent, getReferrer());
            }
        }
    }

    @Override
    public Uri getReferrer() {

        Uri referrer = null;

        // From API 22 the platform's own referrer is used; earlier, the EXTRA_REFERRER extra is
        // read as a Uri, then the REFERRER_NAME string is parsed, and null is returned when
        // neither is present.
        if (Build.VERSION.SDK_INT >= 22)
            referrer = super.getReferrer();
        else {

            Intent intent = getIntent();
            referrer = intent.getExtras() != null ? (Uri) intent.getExtras().get("android.intent.extra.REFERRER") : null;

            if (referrer == null) {
                // some browsers might use the following extra field
                String referrer_name = intent.getStringExtra("android.intent.extra.REFERRER_NAME");
                if (referrer_name != null) {
                    try {
                        return Uri.parse(referrer_name);
                    } catch (android.net.ParseException e) {
                        // not a valid uri
                        DeviceUtil.logException(e);
                    }
                }
            }
        }

        return referrer;
    }

    /**
     * Acts only when titleContainer and the title view exist; each text view is hidden for null or
     * empty text, so setTitles("Shoes", "") shows only the title. Fonts come from FasciaConfig.
     */
    public void setTitles(String title, String subtitle) {


        if (titleContainer != null) {

            CustomTextView titleView = (CustomTextView) findViewById(R.id.toolbar_title);

            if (titleView != null) {

                titleView.setTypeface(FasciaConfig.getInstance().getBoldFont());
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                titleView.setTextColor(ContextCompat.getColor(this, R.color.tablet_actionbar_text_colour));

                CustomTextView subtitleView = (CustomTextView) findViewById(R.id.toolbar_subtitle);
                subtitleView.setTypeface(FasciaConfig.getInstance().getFont());

                subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                subtitleView.setTextColor(ContextCompat.getColor(this, R.color.tablet_actionbar_text_colour));

                if (title != null && title.length() > 0) {

                    titleView.setText(title);
                    titleView.setVisibility(View.VISIBLE);

                } else {

                    titleView.setVisibility(View.GONE);
                }

                if (subtitle != null && subtitle.length() > 0) {

                    subtitleView.setText(subtitle);
                    subtitleView.setVisibility(View.VISIBLE);

                } else {

                    subtitleView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onScreenChanged(ScreenState newScreen) {

        // currentPage is written before the menu is invalidated, so the rebuilt menu passes the
        // new screen to MenuManager; runOnUiThread runs at once when already on the main thread.
        currentPage = newScreen;

        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                supportInvalidateOptionsMenu();
            }
        });
    }

    public void setAppBarExpanded(boolean expanded) {
        appBar.setExpanded(expanded, true);
    }

    public void setScrollEnabled(boolean scrollable)
    {
        // The toolbar's existing layout params are changed in place: with SCROLL it scrolls away
        // with the content, with 0 it stays pinned.
        AppBarLayout.LayoutParams params =
                (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        if(scrollable)
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
        else
            params.setScrollFlags(0);
    }

    /**
     * Sets arguments for three fragment types, then places the fragment. HomePageFragment only
     * pops the back stack and is not added here; InfoPageFragment replaces the content on phones
     * and shows as a dialog on tablets; any other fragment clears the stack and replaces
     * content_frame under tag with one back-stack entry. A null fragment is ignored.
     */
    public void showFragment(Fragment fragment, String tag, String target, String filters, String searchString, boolean isInspirationCollection) {

        // in case of tag exist reinitialize fragment with specified data
        if (fragment instanceof GetTheLookFragment) {

            Bundle bundle = new Bundle();

            if (target != null) {
                // isInspirationCollection decides which key holds target; with no target the
                // bundle stays empty but still replaces any earlier arguments.
                if (isInspirationCollection) {
                    bundle.putString("inspirationCollectionID", target);
                } else {

                    bundle.putString("inspirationID", target);
                }
            }
            fragment.setArguments(bundle);

        } else if (fragment instanceof WebViewFragment) {

            Bundle bundle = new Bundle();

            if (target != null) {

                // The web view shows its controls only when a target URL is given.
                bundle.putBoolean("showControls", true);
                bundle.putString("target", target);
            }
            fragment.setArguments(bundle);

        } else if (fragment instanceof InfoPageFragment) {

            Bundle bundle = new Bundle();

            if (target != null) {
                bundle.putString("target", target);
                // The filters argument carries the page name for info pages.
                bundle.putString("name", filters);
            }
            fragment.setArguments(bundle);
        }

        if (fragment != null) {
            if (fragment instanceof HomePageFragment) {
                // check if a fragment already inside a stack and popup if needed
                if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                    for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                        getSupportFragmentManager().popBackStack();
                    }
                }

            } else if (fragment instanceof InfoPageFragment) {

                // if phone, display as new page ,else, launch dialog fragment for tablets
                if (!DeviceUtil.isTablet(this)) {

                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    // Skipped while the activity is finishing, so no transaction is committed to a
                    // closing fragment manager.
                    if (!isFinishing()) {
                        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, tag).addToBackStack(null).commit();
                    }

                } else {

                    ((DialogFragment) fragment).show(getSupportFragmentManager().beginTransaction(), "InfoPageFragment");
                }

            } else {

                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                if (!isFinishing()) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, tag).addToBackStack(null).commit();
                }
            }
        }
    }

    /**
     * Registers this activity with ConfigLoader. Called after the version check passes, when
     * initServices runs for a restored activity, and when an upgrade is skipped.
     */
    public void showAlert() {

        ConfigLoader.getInstance().register(this, null);
    }

    @Override
    public void onPairSelected(String catID, String entryID) {

        // Scrolls the drawer so the matching category and entry pair sits at the top; menuAdapter
        // must already have been built by onListing.
        int position = menuAdapter.findPosition(catID, entryID);
        drawerLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void onRefresh() {

        menuAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAddressSelected() {

    }


    /**
     * Assigned in onCreate before initServices runs, which hides it straight away.
     */
    private ActionBar actionBar;
    private LinearLayoutManager drawerLayoutManager;

    @Override
    public void onAddressChanged() {

    }

    /**
     * Makes the main content visible while the splash container stays visible over it; onResult
     * later hides the splash through hideSplashScreen.
     */
    private void showMainContent() {

        mainContainer.setVisibility(View.VISIBLE);
        splashContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Recycles the splash image's bitmap to free its memory at once, then clears the view so
     * nothing draws the recycled bitmap.
     */
    private void hideSplashScreen() {

        splashContainer.setVisibility(View.GONE);

        ImageView image = (ImageView) findViewById(R.id.splashscreen_image);
        Drawable drawable = image.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        image.setImageDrawable(null);
        image.setImageBitmap(null);
    }

    /**
     * The overlay fades in over 500 ms above the playing video; only when it ends are the video
     * and overlay hidden and the action bar and main content shown, so the switch happens behind a
     * full cover.
     */
    private void fadeInMainContent() {

        Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(500);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                splashVideo.setVisibility(View.GONE);
                opaqueView.setVisibility(View.GONE);
                actionBar.show();
                mainContainer.setVisibility(View.VISIBLE);
            }
        });

        opaqueView.setVisibility(View.VISIBLE);
        opaqueView.startAnimation(fadeInAnimation);
    }

    /**
     * show loading screen
     */
    public void showLoader(int messageId) {

        // Repeated calls while the loader is already showing do nothing.
        if (loadingScreen.getVisibility() != View.VISIBLE) {

            loadingScreen.setVisibility(View.VISIBLE);
            bringLoadingToFront();
        }
    }

    /**
     * hide loading screen
     */
    public void hideLoader() {

        loadingScreen.setVisibility(View.GONE);
        // drawerList is raised again so an open drawer stays above the content once the loader is
        // gone.
        drawerList.bringToFront();
        loadingScreen.invalidate();
    }

    /**
     * show loading screen after the content_drawer
     */
    public void bringLoadingToFront() {

        loadingScreen.bringToFront();
    }

    public boolean isLoadingVisible() {

        // Safe to call before onCreate has found the loading screen; it then reports false.
        return (loadingScreen != null && loadingScreen.getVisibility() == View.VISIBLE);
    }

    /**
     * The snackbar shows the text for textId anchored on content_frame; nothing is shown once the
     * activity is finishing.
     */
    public void showAlert(int messageId, int textId) {

        if (!isFinishing()) {

            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
            SnackbarManager.getInstance().showMessage(this, getResources().getString(textId), frameLayout, true, 0);
        }
    }

    /**
     * Shows message in a snackbar over content_frame; nothing is shown once the activity is
     * finishing.
     */
    public void showAlert(String title, String message) {

        if (!isFinishing()) {
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
            SnackbarManager.getInstance().showMessage(this, message, frameLayout, true, 0);

        }
    }

    /**
     * shows or hide drop shadow from header
     */
    public void setHeaderShadowVisible(boolean visible) {
        View shadow = findViewById(R.id.main_header_shadow);
        if (visible) {
            shadow.setVisibility(View.VISIBLE);
        } else {
            shadow.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the reference set in onCreate, cast back to MainActivity; null before the first
     * onCreate.
     */
    public static MainActivity getInstance() {
        return (MainActivity) activeActivity;
    }


    /**
     * Vibrates for time milliseconds; the Vibrator service needs the VIBRATE permission.
     */
    public void vibrate3(long time) {
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(time);
    }


    public void openRecommendLink() {

        String url = getResources().getString(R.string.recommend_link);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Each back press first resets orientation, sensor landscape on tablets and unspecified on
     * phones, which undoes the portrait lock set for Facebook fragments; it also hides the loader
     * and shows the action bar. Then an open right drawer is closed, a web page with history goes
     * back, and otherwise default back handling runs.
     */
    @Override
    public void onBackPressed() {

        if (DeviceUtil.isTablet(this)) {

            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        } else {

            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        if (isLoadingVisible()) {

            hideLoader();
        }

        if (!getSupportActionBar().isShowing()) {

            getSupportActionBar().show();
        }

        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else {

            // if visible child fragment is WebView, back in History
            Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

            if (contentFragment instanceof WebViewFragment) {

                if (((WebViewFragment) contentFragment).canGoBack()) {

                    ((WebViewFragment) contentFragment).goBack();

                } else {

                    super.onBackPressed();
                }

            } else {

                super.onBackPressed();
            }

        }
    }


    /**
     * popBackStack only queues the pop, so the entry count does not fall during the loop and each
     * entry gets one queued pop.
     */
    public void clearBackStack() {
        // clear backstack
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {


            for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Opens a new Facebook session with the read permissions and keeps callback for the user
     * request. If the opened session lacks a read permission, pendingProfileReauth is set and a
     * new permission request made; onSessionStateChanged later calls openSession(null). With a
     * null callback the loaded user goes to FaceHomeFragment and also becomes the current campaign
     * entry.
     */
    public void openSession(FacebookCallback callback) {

        pendingCallback = callback;

        Session.StatusCallback statusCallback = new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (state == SessionState.OPENED) {
                    if (!session.isClosed()) {

                        List<String> permissions = session.getPermissions();

                        if (!FacebookHelper.containsAll(readPermissions, permissions)) {
                            pendingProfileReauth = true;
                            session.requestNewPublishPermissions(
                                    new Session.NewPermissionsRequest(activeActivity, readPermissions));
                            return;
                        }
                    }

                    if (session.isOpened()) {

                        Session.setActiveSession(session);

                        // Fetches the signed-in user asynchronously; pendingCallback is cleared
                        // after one use, so a later event does not report to it twice.
                        Request req = Request.newMeRequest(session, new Request.GraphUserCallback() {
                            @Override
                            public void onCompleted(GraphUser user, Response response) {

                                if (pendingCallback != null) {

                                    pendingCallback.onUserCompleted(true, user, null);
                                    pendingCallback = null;

                                } else {

                                    if (user != null) {

                                        Entry entry = FacebookHelper.toVoteItem(user);
                                        CampaignManager.getInstance().setCurrentEntry(entry);

                                        FaceHomeFragment.getInstance().onFacebookUserLoaded(user);

                                    } else {

                                        FaceHomeFragment.getInstance().onFacebookUserLoaded(user);
                                    }
                                }
                            }

                        });
                        req.executeAsync();

                    } else {

                        FaceHomeFragment.getInstance().setEnterButtonText("CONTINUE");
                        FaceHomeFragment.getInstance().setEnterPending(false);
                    }

                } else if (exception != null) {

                    // An error on open marks logout pending on the home fragment and reports
                    // failure to any waiting callback.
                    FaceHomeFragment.getInstance().setLogoutPending(true);
                    FaceHomeFragment.getInstance().setEnterPending(false);

                    if (pendingCallback != null) {

                        pendingCallback.onUserCompleted(false, (GraphUser) null, (JSONObject) null);
                        pendingCallback = null;
                    }
                }

            }
        };

        Session.OpenRequest request = new Session.OpenRequest(this).setPermissions(readPermissions).setCallback(statusCallback);
        Session session = new Session.Builder(this).build();
        Session.setActiveSession(session);
        session.openForRead(request);
    }


    /**
     * Acts only on opened states with an updated token, i.e. after a permission request has
     * finished. A finished profile reauth reopens the session without a callback; a finished
     * publish reauth replays the saved share or vote, and share wins when both flags are set.
     */
    private void onSessionStateChanged(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {

            if (pendingProfileReauth) {

                if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                    pendingProfileReauth = false;
                    openSession(null);
                }
            }

            if (pendingPublishReauth) {

                if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                    pendingPublishReauth = false;
                    if (pendingShare) {
                        pendingShare = false;
                        shareProfile(pendingPost, pendingEntry, pendingMessage);
                    } else if (pendingVote) {
                        pendingVote = false;
                        postVote(pendingPost, pendingEntry, pendingMessage);
                    }
                }
            }
        }
    }

    /**
     * Posts the create action for the entry's profile URL and message, marked as explicitly
     * shared, through a background graph request. If the active session lacks publish permission,
     * it asks for it and returns, leaving onSessionStateChanged to call this method again; with no
     * active session the post is attempted straight away.
     */
    public void shareProfile(FacebookCallback callback, Entry entry, String message) {

        // Callback, entry and message are stored before the permission check so they survive the
        // reauth round trip and can be replayed from onSessionStateChanged.
        pendingPost = callback;
        pendingEntry = entry;
        pendingMessage = message;

        Session session = Session.getActiveSession();
        if (session != null) {
            List<String> permissions = session.getPermissions();
            if (!FacebookHelper.containsAll(publishPermissions, permissions)) {
                pendingShare = true;
                pendingPublishReauth = true;
                session.requestNewPublishPermissions(
                        new Session.NewPermissionsRequest(this, publishPermissions));
                return;
            }
        }

        // show loading
        MainActivity.getInstance().showLoader(R.string.loader_loading);

        Bundle params = new Bundle();
        params.putString("profile", pendingEntry.getFullUrl());
        params.putString("message", pendingMessage);
        params.putBoolean("fb:explicitly_shared", true);

        FacebookHelper.GraphRequestTask task = new FacebookHelper.GraphRequestTask(callback, params, "me/faceofjd:create");
        task.execute();
    }

    /**
     * Same flow as shareProfile, with the vote action and pendingVote as the replay flag.
     */
    public void postVote(FacebookCallback callback, Entry entry, String message) {

        pendingPost = callback;
        pendingEntry = entry;
        pendingMessage = message;

        Session session = Session.getActiveSession();
        if (session != null) {
            List<String> permissions = session.getPermissions();
            if (!FacebookHelper.containsAll(publishPermissions, permissions)) {
                pendingVote = true;
                pendingPublishReauth = true;
                session.requestNewPublishPermissions(
                        new Session.NewPermissionsRequest(this, publishPermissions));
                return;
            }
        }

        // show loading
        MainActivity.getInstance().showLoader(R.string.loader_loading);

        Bundle params = new Bundle();
        params.putString("profile", pendingEntry.getFullUrl());
        params.putString("message", pendingMessage);
        params.putBoolean("fb:explicitly_shared", true);

        FacebookHelper.GraphRequestTask task = new FacebookHelper.GraphRequestTask(callback, params, "me/faceofjd:vote_for");
        task.execute();
    }

    /**
     * photoUri must be set before the intent goes out, since the camera writes only to
     * EXTRA_OUTPUT and onActivityResult decodes from photoUri; captureRequest selects the
     * onActivityResult case that handles the result.
     */
    public void startCameraCapture(int captureRequest) {

        photoUri = null;
        photoUri = createCaptureUri();

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(takePictureIntent, captureRequest);
    }

    /**
     * Uses DeviceUtil's cache directory when external storage is mounted or not removable, else
     * the internal cache; a millisecond timestamp in the name keeps captures apart. Also sets
     * photoPath, which the capture result sends to the campaign manager.
     */
    public Uri createCaptureUri() {

        photoPath = null;

        String cacheDir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !DeviceUtil.isExternalStorageRemovable() ? DeviceUtil.getCacheDir(this).getPath() : getCacheDir().getPath();

        File file = new File(cacheDir, "capturePhoto" + new Date().getTime() + ".jpg");

        Uri photoUri = Uri.fromFile(file);
        photoPath = file.getAbsolutePath();
        return photoUri;
    }

    /**
     * Plays the campaign intro video in an external player; its result falls through to the
     * Facebook session in onActivityResult.
     */
    public void openVideo() {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(CampaignManager.getInstance().getIntroVideoUrl()), "video/mp4");
        startActivityForResult(intent, REQUEST_VIDEO);
    }

    public void pickImage() {

        // The picked image comes back under REQUEST_GALLERY and may then be cropped.
        startActivityForResult(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                REQUEST_GALLERY);
    }

    /**
     * Starts the system crop action with a 3:4 aspect, writing to cropUri. When no app handles
     * that action, the whole photo is loaded and shown directly in PictureConfirmFragment with its
     * file path; photoBitmap is null there if loading fails.
     */
    private void startCropPhoto() {
        try {
            cropUri = createCropUri();
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(photoUri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 3);
            cropIntent.putExtra("aspectY", 4);
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);

            startActivityForResult(cropIntent, REQUEST_CROP_IMAGE);
        } catch (ActivityNotFoundException anfe) {

            try {
                photoBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // show loading screen
            MainActivity.getInstance().showLoader(R.string.loader_loading);

            String photoPath = FacebookHelper.getFilePathFromUri(this, photoUri);

            PictureConfirmFragment confirmFragment = new PictureConfirmFragment();
            confirmFragment.setPhoto(photoBitmap, photoPath);

            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, confirmFragment).addToBackStack(null).commit();

        }
    }

    /**
     * Builds a timestamped PNG path in the same cache directory as captures and records it in
     * cropPath, which the crop result sends on.
     */
    public Uri createCropUri() {

        String cacheDir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !DeviceUtil.isExternalStorageRemovable() ? DeviceUtil.getCacheDir(this).getPath() : getCacheDir().getPath();

        File file = new File(cacheDir, "cropPhoto" + new Date().getTime() + ".png");

        Uri photoUri = Uri.fromFile(file);
        cropPath = file.getAbsolutePath();
        return photoUri;
    }

    /**
     * The decoder rounds inSampleSize 5 down to a power of two, 4, so a 3000x4000 photo decodes at
     * about 750x1000. Returns null when the URI cannot be opened or decoded.
     */
    public Bitmap loadBitmap(Uri uri) {

        AssetFileDescriptor fileDescriptor = null;

        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 5;

        try {

            fileDescriptor = getContentResolver().openAssetFileDescriptor(uri, "r");
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
            fileDescriptor.close();

        } catch (FileNotFoundException e) {

            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    /**
     * Ends the startup timer, stores the live search URL, saves a new splash for a later launch,
     * shows the home page with the banner holders, loads navigation and builds the drawer adapter.
     * The home fragment uses commitAllowingStateLoss because the reply can arrive after state has
     * been saved; the adapter is built even when navItems is null, from whatever NavigationManager
     * already holds.
     */
    @Override
    public void onListing(boolean success, JSONObject capabilities, JSONArray splashContent,
                          JSONArray navItems, String title, JSONArray bannerHolders, String pageName,
                          ApiResult error) {
        TimingTracker.getInstance().endTiming("AppStartup", "mesh_get_banners", System.currentTimeMillis());
        // check if valid live search data exist
        if (capabilities != null) {

            String liveSearch = capabilities.optString("liveSearch");
            ProductAPI.getInstance().setLiveSearchUrl(liveSearch);

        } else {

            // An empty string is stored when there are no capabilities. optString above also
            // gives "" when the key is missing.
            ProductAPI.getInstance().setLiveSearchUrl("");
        }

        // stored splash data in device
        if (splashContent != null && splashContent.length() > 0) {
            try {
                saveSplashContent(splashContent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // start content loading to get all banners sent
        if (bannerHolders != null) {

            Fragment homeFragment = new HomePageFragment();

            Bundle bundle = new Bundle();
            bundle.putString("holders", bannerHolders.toString());
            homeFragment.setArguments(bundle);

            if (!isFinishing()) {

                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                        .replace(R.id.content_frame, homeFragment).commitAllowingStateLoss();
            }
        }

        if (navItems != null) {
            // load navigation content
            NavigationManager.getInstance().load(navItems, this);
            // This activity is registered as object callback only after navigation has loaded.
            ResponseDispatcher.getInstance().registerObjectCallback(this);
        } else {

            showAlert(R.string.dialog_loading_error_title, R.string.dialog_nav_error_message);
        }

        menuAdapter = new DrawerAdapter(NavigationManager.getInstance().getItems(),
                new MenuItemHandler(drawerList, drawerLayout, this, this));
        drawerList.setAdapter(menuAdapter);
    }

    /**
     * Saves the configuration's analytics ID when none is stored or it differs; then, once an ID
     * exists, starts analytics and reveals the app, fading out a visible splash video or hiding
     * the static splash. Without any stored ID an API version error is shown and the splash stays.
     * A failed call still proceeds when an ID was stored earlier.
     */
    @Override
    public void onResult(boolean success, JSONObject result) {

        if (success) {
            try {
                JSONObject conf = result.getJSONObject("configuration");
                String old_GA = conf.getString("GoogleAnalyticsID");

                if (FasciaConfig.getInstance().getGaId(MainActivity.this) == null) {

                    FasciaConfig.getInstance().saveGaId(old_GA, MainActivity.this);

                } else if (!FasciaConfig.getInstance().getGaId(MainActivity.this).equals(old_GA)) {

                    FasciaConfig.getInstance().saveGaId(old_GA, MainActivity.this);
                }
            } catch (JSONException e) {
                DeviceUtil.logException(e);
            }

        }

        if (FasciaConfig.getInstance().getGaId(MainActivity.this) != null) {

            // now that we have a UA id, init AnalyticsTracker
            AnalyticsTracker.getInstance().initialize((JDApplication) getApplication(),
                    FasciaConfig.getInstance().getAffiliateId(), FasciaConfig.getInstance().getGaId(MainActivity.this));

            if (splashVideo.getVisibility() == View.VISIBLE) {

                fadeInMainContent();

            } else {

                hideSplashScreen();
                actionBar.show();
            }
            splashLoaded = true;

        } else {

            showAlert(R.string.dialog_loading_error_title, R.string.api_version_error);
        }
    }

    @Override
    public void onEntryAdded2(boolean success, ApiResult error, JSONObject entryInfo) {

    }

    @Override
    public void onEntryDeleted(boolean success, ApiResult error, JSONObject user) {

    }

    @Override
    public void onEntriesLoaded(boolean success, Entry entry, ApiResult error, JSONObject entriesJSON) {

    }

    @Override
    public void onProfileLoaded(boolean success, ApiResult error, JSONObject result) {

        // Checks the server-reported size of the uploaded photo: landscape (width greater than
        // height) and widths under minImageWidth are refused. For example, 600x800 passes, 800x600
        // is landscape and 400x600 is too small. A success with a null result only hides the
        // loader.
        MainActivity.getInstance().hideLoader();

        if (success) {
            if (result != null) {


                int width = result.optInt("imageWidth");
                int height = result.optInt("imageHeight");


                if (width > height) {
                    MainActivity.getInstance().showAlert("Sorry!",
                            "Photo must be portrait. Please try again.");
                } else if (width < minImageWidth) {

                    MainActivity.getInstance().showAlert("Sorry!",
                            "Photo is too small. PLease try again.");
                } else {

                    // show loading screen
                    MainActivity.getInstance().showLoader(R.string.loader_loading);

                    PictureConfirmFragment confirmFragment = new PictureConfirmFragment();
                    confirmFragment.applyResult(true, result);

                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, confirmFragment)
                            .addToBackStack(null).commit();

                }
            }

        } else {
            MainActivity.getInstance().showAlert("ERROR", "Failed to upload photo.");
        }
    }

    @Override
    public void onImageUploaded(boolean success, ApiResult error, JSONObject result) {

    }

    @Override
    public void onVoteSubmitted(boolean success, ApiResult error, JSONObject result) {

    }

    @Override
    public void onCampaignLoaded(boolean success, ApiResult error, JSONObject campaign) {

    }

    @Override
    public void onNumberEntriesLoaded(boolean success, ApiResult error, JSONObject user) {

    }

    /**
     * Refreshes the basket badge whether or not the save succeeded.
     */
    @Override
    public void onSaved(boolean success, ApiResult error, JSONObject data) {
        MenuManager.getInstance().updateBasketIcon(this, Basket.getInstance().getItemCount());
    }

    @Override
    public void onDeleted(boolean success, ApiResult error, JSONObject data) {

    }

    @Override
    public void onUpdated(boolean success, ApiResult error, JSONObject data) {

    }

    @Override
    public void onFetched(boolean success, ApiResult error, JSONObject summary) {
    }

    @Override
    public void onArrayResult(boolean success, ApiResult error, JSONArray result) {

    }

    @Override
    public void onFollowed(boolean success, ApiResult error, JSONObject result) {

    }

    @Override
    public void onLoaded(boolean success, ApiResult error, JSONObject content) {

    }

    @Override
    public void onSubscribed(boolean success, ApiResult error, JSONObject result) {

    }

    @Override
    public void onLiked(boolean success, ApiResult error, JSONObject result) {

    }

    @Override
    public void onShared(boolean success, ApiResult error, JSONObject result) {

    }

    @Override
    public void onReported(boolean success, ApiResult error, JSONObject result) {

    }

    /**
     * On success opens checkout, refreshes the badge and saves the cart locally. On failure, codes
     * 1, 2 and 3 show the completed, expired and general basket messages, and any other code shows
     * nothing.
     */
    @Override
    public void onStatus(boolean success, ApiResult error) {
        hideLoader();

        if (success) {

            // open the checkout activity
            openBasket();

            MenuManager.getInstance().updateBasketIcon(this, Basket.getInstance().getItemCount());

            CartPersistence.getInstance().saveCart(this);
        } else {

            switch (error.getCode()) {

                case 1:

                    showAlert(getResources().getString(R.string.basket_error_text),
                            getResources().getString(R.string.basket_error_completed_text));

                    break;

                case 2:

                    showAlert(getResources().getString(R.string.basket_error_text),
                            getResources().getString(R.string.basket_error_expired_text));

                    break;
                case 3:

                    showAlert(getResources().getString(R.string.basket_error_text),
                            getResources().getString(R.string.basket_error_error_text));

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onError(boolean success, ApiResult error) {

    }

    /**
     * A null result or force false lets startup continue through showAlert. Force true replaces
     * any dialog tagged dialog with a forced ApiUpgradeDialog added to the back stack; a
     * non-boolean force is caught and counts as not forced. A failed call shows a toast and goes
     * no further.
     */
    @Override
    public void onJsonResult(boolean success, JSONObject result) {

        if (success) {

            if (result == null) {

                showAlert();

            } else {

                boolean isForced = false;

                if (!result.isNull("force")) {

                    try {

                        isForced = result.getBoolean("force");

                    } catch (JSONException e) {
                        // null value doesn't show message and doesn't block
                    }
                }

                if (isForced) {

                    String message = getString(R.string.api_version_forced);

                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {

                        ft.remove(prev);
                    }

                    ft.addToBackStack(null);

                    // Create and show the dialog.
                    ApiUpgradeDialog upgradeFragment = ApiUpgradeDialog.newInstance(isForced, message);

                    upgradeFragment.show(ft, "dialog");

                } else {

                    showAlert();
                }
            }
        } else {

            Toast.makeText(this, getString(R.string.api_version_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onString(boolean success, String result) {

    }

    /**
     * Success with a trackingSKU clears the back stack and loader and opens ProductDetailActivity
     * for that SKU. Success without a product or SKU shows a generic error; failure shows the
     * server message and leaves the loader as it is.
     */
    @Override
    public void onProductDetail(boolean success, ApiResult error, JSONObject product) {

        if (success) {

            clearBackStack();
            hideLoader();

            if (product != null) {

                if (!product.isNull("trackingSKU")) {

                    try {
                        String sku = product.getString("trackingSKU");
                        Intent intent = new Intent(this, ProductDetailActivity.class);
                        intent.putExtra("sku", sku);
                        startActivity(intent);

                    } catch (JSONException e) {
                        showAlert(getResources().getString(R.string.product_detail_error_text),
                                getResources().getString(R.string.dialog_product_detail_error_message));
                    }
                } else {
                    showAlert(getResources().getString(R.string.product_detail_error_text),
                            getResources().getString(R.string.dialog_product_detail_error_message));
                }
            } else {

                showAlert(getResources().getString(R.string.product_detail_error_text),
                        getResources().getString(R.string.dialog_product_detail_error_message));
            }

        } else {

            showAlert(getResources().getString(R.string.product_detail_error_text), error.getMessage());
        }
    }

    @Override
    public void onProducts(boolean success, List<ProductReview> productList, ApiResult error) {
    }

    @Override
    public void onProductsJson(boolean success, JSONArray products, ApiResult error) {

    }

    @Override
    public void onProductsError(boolean success, String result) {

    }

    private static final String TAG = "MainActivity";
    private static final int REQUEST_SPLASH_VIDEO_PERMISSION = 4;

    /**
     * Receives DownloadService reports on the handler passed in; only UPDATE_PROGRESS is logged.
     * The finished file is found by name the next time playSplashVideo runs.
     */
    private class DownloadReceiver extends ResultReceiver {

        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // download still running
            if (resultCode == DownloadService.UPDATE_PROGRESS) {
                int progress = resultData.getInt("progress");
                Log.d(TAG, "Downloading... " + progress + "%");
            }
        }
    }

    /**
     * A grant plays the splash; a denial, or an empty grantResults from an interrupted request,
     * shows a toast and the main content.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // The value 4 is in the permission-request space, separate from REQUEST_VIDEO.
            case REQUEST_SPLASH_VIDEO_PERMISSION: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    playSplashVideo();
                } else {

                    Toast.makeText(this, getResources().getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                    showMainContent();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Screens reported through onScreenChanged and handed to MenuManager when the options menu is
     * rebuilt.
     */
    public enum ScreenState {

        FaceJDProfileList,
        ProductList,
        Refine,
        ProductDetails,
        FacetValues,
        StoreDetailPhone,
        StoreDetail,
        WebView,
        GetTheLookDetail,
        MyAccountDetails,
        AddressEdit,
        Logout,
        Empty,
        Default
    }
}
