/*
 * Shows the page named by the "target" argument in a WebView, either embedded through onCreateView
 * or inside an AlertDialog with a close button, where the WebView stays hidden until the first
 * page finishes. setupWebView configures JavaScript, a user agent suffix and cookies, then reads
 * the URL's "nativeAppPerms" query parameter; when storage or camera permission is missing it
 * requests it and leaves loadPage to onRequestPermissionsResult. loadPage installs a
 * WebChromeClient that answers the page's file inputs with an image chooser or a camera capture,
 * holding the WebView's callback in uploadCallback or legacyUploadCallback until onActivityResult
 * answers it with request code 0 or 1. Camera photos are rewritten upright from their EXIF
 * orientation before their URI is delivered to the page.
 */
package com.jd.jdsports;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.image.BitmapUtils;
import com.jd.jdsports.womens.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class WebViewFragment extends DialogFragment {

    protected View rootView;
    private WebView webView;
    private ScreenChangeListener listener;
    // Set in onCreateDialog; when that has already run, onCreateView returns the inherited view
    // instead of inflating a second layout.
    private boolean isDialog = false;
    final Activity activity = getActivity();
    private String cameraImagePath;
    // Read from the "showControls" argument; it decides whether the control bar is visible.
    boolean showControls = false;
    private Uri cameraImageUri;
    // Pending callback from onShowFileChooser; it must be answered exactly once, with URIs or
    // null, before the page can open another chooser.
    private ValueCallback<Uri[]> uploadCallback;
    // Callback from the pre-19 openFileChooser hooks, answered in onActivityResult with request
    // code 1.
    private ValueCallback<Uri> legacyUploadCallback;
    // Kept so that onRequestPermissionsResult can load the page once permissions are granted.
    private String targetUrl;

    protected RelativeLayout loaderLayout;
    protected WebView loaderGifView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    /* check that the hosting activity implements the listener, save
    the parent if so */
        try {
            listener = (ScreenChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentUpdatedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); // enable the menu entries
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (isDialog) {
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            // Both loader and WebView setup need rootView, so it is inflated first.
            rootView = inflater.inflate(R.layout.fragment_webview, container, false);
            setupLoader();
            setupWebView();
            // Only the embedded path reports the WebView screen state to the host.
            listener.onScreenChanged(MainActivity.ScreenState.WebView);
            return rootView;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // flag that we are using it as a dialog
        isDialog = true;

        // create the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // get the layout inflater
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_webview, null);

        // now put the view for the dialog in...
        builder.setView(rootView);

        // The loader overlay and the activity loader stay up and the WebView stays gone until
        // onPageFinished reveals it.
        setupLoader();
        MainActivity.getInstance().showLoader(R.string.loader_loading);
        setupWebView();
        webView.setVisibility(View.GONE);

        // add the buttons
        builder.setPositiveButton(getResources().getString(R.string.info_page_dialog_close_button_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // create the dialog
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DeviceUtil.isTablet(getActivity())) {
            // On tablets the activity titles are cleared while this page is showing.
            MainActivity.getInstance().setTitles(null, null);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setupWebView() {
        webView = (WebView) rootView.findViewById(R.id.webview_page_webview);
        RelativeLayout controls = (RelativeLayout) rootView.findViewById(R.id.webview_page_controls);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Allow webview debugging in API level 19 (KitKat) and up for debuggable builds
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // A non-zero result of masking the flags with FLAG_DEBUGGABLE means a debuggable
            // build, and only then is remote WebView inspection turned on.
            if (0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // Read the show controls flag from the arguments
        this.showControls = (Boolean) getArguments().get("showControls");
        // The "showControls" argument must be supplied as a Boolean; the unboxing above fails when
        // it is missing.
        if (showControls) {
            controls.setVisibility(View.VISIBLE);
        } else {
            controls.setVisibility(View.GONE);
        }

        String originalUserAgent = webView.getSettings().getUserAgentString();

        PackageManager pm = getActivity().getPackageManager();
        PackageInfo pInfo = null;
        try {
            pInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            DeviceUtil.logException(e);
        }
        // Appends a marker to the stock user agent in the form "<stock agent>
        // <store>_<platformName>/<versionName>".
        String newUserAgent = originalUserAgent + " " + FasciaConfig.getInstance().getStore() + "_" + MainActivity.getInstance().platformName + "/" + pInfo.versionName;
        webView.getSettings().setUserAgentString(newUserAgent);

        CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookies can only be set per WebView from API 21; older versions only get the
        // global accept-cookie switch.
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        } else cookieManager.setAcceptCookie(true);

        // go to the page specified in the arguments.
        this.targetUrl = (String) getArguments().get("target");

        Uri uri = Uri.parse(targetUrl);
        // A comma-separated list such as "filechooser,camera" names the native features the page
        // needs; without it the page loads at once.
        String nativeAppPermsString = uri.getQueryParameter("nativeAppPerms");
        if (nativeAppPermsString != null) {
            List<String> nativeAppPermsStringList = Arrays.asList(nativeAppPermsString.split(","));
            final List<String> permissionsNeeded = new ArrayList<>();
            List<String> nativePermsNeeded = new ArrayList<>();

            // checkPermission adds each missing permission to permissionsNeeded, but returns
            // false, putting the feature into nativePermsNeeded, only when no rationale is to be
            // shown.
            if (nativeAppPermsStringList.contains("filechooser") && !checkPermission(permissionsNeeded, Manifest.permission.READ_EXTERNAL_STORAGE))
                nativePermsNeeded.add("filechooser");
            if (nativeAppPermsStringList.contains("camera") && !checkPermission(permissionsNeeded, Manifest.permission.CAMERA))
                nativePermsNeeded.add("camera");
            // Example: "filechooser,camera" with storage missing and no rationale, and camera
            // granted, gives permissionsNeeded of READ_EXTERNAL_STORAGE and nativePermsNeeded of
            // "filechooser", so the message reads "You need to grant access to filechooser".
            if (permissionsNeeded.size() > 0) {

                if (nativePermsNeeded.size() > 0) {
                    String message = "You need to grant access to " + nativePermsNeeded.get(0);
                    for (int i = 1; i < nativePermsNeeded.size(); i++) {
                        message = message + ", " + nativePermsNeeded.get(i);
                    }
                    // The permission request waits for OK in the explanation dialog; Cancel just
                    // closes it and the page is not loaded.
                    showPermissionDialog(message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), MY_PERMISSIONS_REQUEST);
                        }
                    });
                    // Returning here skips the screen tracking below; the page is loaded later
                    // from onRequestPermissionsResult if every permission is granted.
                    return;
                } else {
                    requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), MY_PERMISSIONS_REQUEST);
                    return;
                }
            } else {
                loadPage(targetUrl);
            }
        } else {
            loadPage(targetUrl);
        }

        AnalyticsTracker.getInstance().trackScreen("Webview: " + targetUrl);
    }

    // Returns true when the permission is granted or a rationale should be shown, and false only
    // when it is missing and no rationale is to be shown.
    private boolean checkPermission(List<String> permissionsNeeded, String permission) {
        int hasPermission = ContextCompat.checkSelfPermission(getActivity(), permission);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(permission);
            if (!shouldShowRequestPermissionRationale(permission)) {
                return false;
            }
        }
        return true;
    }

    private void loadPage(String url) {
        // Shows the activity loader; the WebViewClient installed at the end of this method hides
        // it again.
        MainActivity.getInstance().showLoader(R.string.loader_loading);
        webView.loadUrl(url);

        if (Build.VERSION.SDK_INT >= 19) {
            webView.setWebChromeClient(new WebChromeClient() {

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                    // First check if there are any existing modal dialogs and cancel if necessary
                    if (uploadCallback != null)
                        uploadCallback.onReceiveValue(null);
                    uploadCallback = filePathCallback;

                    // determine if we have a camera available
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // if we have a camera put the option to take a photo in the modal dialog
                    if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        File imageFile = null;
                        try {
                            imageFile = BitmapUtils.createImageFile();
                        } catch (IOException e) {
                            DeviceUtil.logException(e);
                        }
                        if (imageFile != null) {
                            // The userFacing Uri describes the location of the camera image
                            cameraImagePath = "file://" + imageFile.getAbsolutePath();
                            cameraImageUri = Uri.fromFile(imageFile);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                        } else takePictureIntent = null;
                    }

                    // The chooser's main choice is any openable image content, and the camera
                    // capture, when present, is added as an extra initial intent.
                    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    contentSelectionIntent.setType("image/*");

                    // This will be our modal dislog intent for choosing between pick from folder or take photo
                    Intent[] intentArray;
                    if (takePictureIntent != null) {
                        intentArray = new Intent[]{takePictureIntent};
                    } else {
                        intentArray = new Intent[0];
                    }

                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                    // Request code 0 routes the result back to uploadCallback in onActivityResult;
                    // returning true tells the WebView the callback will be answered.
                    startActivityForResult(chooserIntent, 0);
                    return true;
                }
            });
        } else {
            // File chooser hooks for WebViews before API level 19
            webView.setWebChromeClient(new WebChromeClient() {

                // Pre-19 WebViews call these openFileChooser overloads by name; the two longer
                // ones forward to the single-argument form, which does the work.
                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                    legacyUploadCallback = uploadMsg;
                    openFileChooser(uploadMsg);
                }

                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                    legacyUploadCallback = uploadMsg;
                    openFileChooser(uploadMsg);
                }

                public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                    legacyUploadCallback = uploadMsg;

                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // Create the File where the photo should go
                    File imageFile = null;
                    try {
                        imageFile = BitmapUtils.createImageFile();
                    } catch (IOException e) {
                        DeviceUtil.logException(e);
                    }
                    // Only continue if the file was successfully created
                    if (imageFile != null) {
                        // The userFacing Uri describes the location of the camera image
                        cameraImagePath = "file://" + imageFile.getAbsolutePath();
                        cameraImageUri = Uri.fromFile(imageFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                    } else takePictureIntent = null;

                    if (takePictureIntent != null) {
                        // Request code 1 routes the photo to legacyUploadCallback in
                        // onActivityResult; this path offers only the camera, not a content
                        // picker.
                        startActivityForResult(takePictureIntent, 1);
                    } else {
                        legacyUploadCallback.onReceiveValue(null);
                    }
                }
            });
        }
        // Hides the loaders that loadPage and setupLoader showed once any page finishes.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                MainActivity.getInstance().hideLoader();
                // Hides both the activity loader and the in-layout loader overlay and reveals the
                // WebView that the dialog path hid.
                loaderLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        boolean didHandle = false;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Reloads the current page through JavaScript rather than loading targetUrl again,
                // so the page the user navigated to is kept.
                webView.loadUrl("javascript:window.location.reload( true )");
                // Replaces the client set in loadPage, so later page finishes only hide the
                // activity loader.
                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        MainActivity.getInstance().hideLoader();
                    }

                });
                MainActivity.getInstance().showLoader(R.string.loader_loading);
                didHandle = true;
            default:
                break;
        }
        if (!didHandle) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }


    public boolean canGoBack() {
        // Both navigation methods delegate to the WebView and require setupWebView to have run.
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public void setupLoader() {
        loaderGifView = (WebView) this.rootView.findViewById(R.id.webview_indicator_gifView);
        // The animated loader image is shown by loading the packaged asset into a second WebView.
        loaderGifView.loadUrl("file:///android_asset/loader.gif");
        loaderLayout = (RelativeLayout) this.rootView.findViewById(R.id.webview_loader);
        // A white overlay, visible until the first onPageFinished, covers the WebView while it
        // loads.
        loaderLayout.setBackgroundColor(Color.WHITE);
        loaderLayout.setVisibility(View.VISIBLE);
    }

    private void showUploadError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.webview_image_upload_error_dialog_text);
        builder.setNegativeButton(R.string.webview_image_upload_error_dialog_close_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled results answer the pending callback with null so the chooser can open again.
        if (resultCode == Activity.RESULT_OK) {

            Uri[] uriArray = null;
            // With no data URI the result is taken to be a camera capture at cameraImagePath,
            // which is rotated in place before its URI is handed to the page.
            if (intent == null || intent.getData() == null) {
                // Capture the image and prepare for upload
                if (cameraImagePath != null) {
                    uriArray = new Uri[]{Uri.parse(cameraImagePath)};
                    saveRotatedImage(uriArray[0]);
                }
            } else {
                String uriString = intent.getDataString();
                if (uriString != null) {
                    uriArray = new Uri[]{Uri.parse(uriString)};

                }


            }

            if (requestCode == 0) {

                // The chooser callback is answered and cleared so a new chooser can be opened.
                uploadCallback.onReceiveValue(uriArray);
                uploadCallback = null;

            } else if (requestCode == 1) {

                // The legacy callback takes a single URI, so only the first element is passed.
                legacyUploadCallback.onReceiveValue(uriArray[0]);

            } else {

                super.onActivityResult(requestCode, resultCode, intent);

            }
        } else if (requestCode == 0 && uploadCallback != null) {
            uploadCallback.onReceiveValue(null);
            uploadCallback = null;
        } else if (requestCode == 1 && legacyUploadCallback != null) {
            legacyUploadCallback.onReceiveValue(null);
        }
    }

    public void saveRotatedImage(Uri uri) {
        // The URI is a file URI built from cameraImagePath, so its path is the image file on disk;
        // a missing file or undecodable image skips everything.
        String picturePath = uri.getPath();
        File f = new File(picturePath);
        Bitmap photo = null;
        if (f.exists()) {
            photo = BitmapFactory.decodeFile(f.getAbsolutePath());
        }

        int orientation = ExifInterface.ORIENTATION_NORMAL;
        ExifInterface exif;
        if (photo != null) {
            try {
                exif = new ExifInterface(picturePath);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                // Rotations of 90, 180 and 270 degrees are undone, normal and undefined stay
                // unchanged, and any other orientation, such as a mirrored one, leaves photo null
                // and shows the upload error.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        photo = rotateBitmap(photo, 90);

                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        photo = rotateBitmap(photo, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        photo = rotateBitmap(photo, 270);
                        break;
                    case ExifInterface.ORIENTATION_NORMAL:
                    case ExifInterface.ORIENTATION_UNDEFINED:
                        //all good
                        break;
                    default:
                        photo = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                photo = null;
            }
            // photo is null here when rotation ran out of memory or the EXIF read failed, which
            // also ends in the upload error dialog.
            if (photo != null) {
                try {
                    f = new File(picturePath);
                    // Overwrites the original file with a quality-80 JPEG, so the URI already
                    // given to the page points at the upright image; it is then added to the
                    // device's image gallery.
                    OutputStream fOut = new FileOutputStream(f);
                    photo.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                    fOut.flush();
                    fOut.close();
                    MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),
                            f.getAbsolutePath(), f.getName(), f.getName());
                } catch (FileNotFoundException e) {
                    DeviceUtil.logException(e);
                } catch (IOException e) {
                    DeviceUtil.logException(e);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            } else {
                showUploadError();
            }
        }

    }

    // Rotates about the origin with filtering; createBitmap fits the result to its new bounds, so
    // a 4000 by 3000 image turned 90 degrees becomes 3000 by 4000. Returns null when memory runs
    // out.
    private Bitmap rotateBitmap(Bitmap b, float degrees) {
        Matrix m = new Matrix();
        m.postRotate(degrees);
        Bitmap rotatedBitmap = null;
        try {
            rotatedBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return rotatedBitmap;
    }

    // Request code sent with the permission requests in setupWebView and matched in
    // onRequestPermissionsResult.
    private final static int MY_PERMISSIONS_REQUEST = 5;

    // OK runs the given listener; Cancel has no listener and only dismisses, so nothing further
    // happens.
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("OK", listener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // A single denied permission stops the page from loading; an empty result array,
                // as when the request is interrupted, leaves allGood true and the page loads.
                boolean allGood = true;

                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        allGood = false;
                    }
                }
                if (allGood) {
                    loadPage(targetUrl);
                }

            }
            // other 'case' lines to check for other
            // permissions this app might request
        }
    }

}
