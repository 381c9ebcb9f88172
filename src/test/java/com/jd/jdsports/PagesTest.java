/*
 * Opens two content pages in MainActivity under Robolectric through showFragment once the splash
 * has gone, then waits until each WebView has been fed. The info page is checked on the HTML
 * handed to loadDataWithBaseURL. The web page must load nothing until a dialog is confirmed and
 * the permissions its address names are granted through onRequestPermissionsResult. Only then is
 * its URL loaded, after which a file from the chooser is returned to the page's callback. A local
 * server on port 18080 runs for the class, and the web page's address points at it.
 */
package com.jd.jdsports;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.start.Screen;
import com.jd.jdsports.womens.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The content pages opened from the menu: an info page with the server's HTML, and a web page that
 * asks for the permissions its address names before loading, then offers its file chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Set by start(); web() reads it.
     */
    private MainActivity main;

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    /**
     * Robolectric's WebView shadow records the last load calls, which the assertions read; the
     * view is looked up again on each call.
     */
    private ShadowWebView web(int id) {
        return shadowOf((WebView) main.findViewById(id));
    }

    private void start() throws Exception {
        main = (MainActivity) Screen.launch().get();
        StartUpTest.splashGone(main);
    }

    @Test
    public void infoPageShowsTheServersPage() throws Exception {
        start();
        // As the drawer's "Size Guide" entry asks for it.
        main.showFragment(new InfoPageFragment(), "", "sizeguide", "Size Guide", null, false);
        assertTrue(Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The view is checked first so that, through the short-circuiting &&, web() is
                // only called once the WebView is in the layout.
                return main.findViewById(R.id.info_page_webview) != null
                        && web(R.id.info_page_webview).getLastLoadDataWithBaseURL() != null;
            }
        }));
        assertTrue(web(R.id.info_page_webview).getLastLoadDataWithBaseURL().data.contains("<h2>Size Guide</h2>"));
        // The loading indicator must be gone once the page is shown.
        assertTrue(!main.isLoadingVisible());
    }

    @Test
    public void webPageAsksPermissionsThenChoosesAFile() throws Exception {
        start();
        // nativeAppPerms lists the access the page needs, separated by commas; the dialog text and
        // the permission request below both follow from it, with filechooser asking for
        // READ_EXTERNAL_STORAGE and camera for CAMERA.
        String page = "http://127.0.0.1:18080/web/help?nativeAppPerms=filechooser,camera";
        main.showFragment(new WebViewFragment(), "", page, null, null, false);
        Screen.idleFor(300);
        // Nothing loads until the shopper grants what the page needs.
        assertEquals(null, web(R.id.webview_page_webview).getLastLoadedUrl());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The names appear in the order listed, joined by a comma and a space.
        assertEquals("You need to grant access to filechooser, camera", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idleFor(100);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The order follows the parameter: filechooser first, camera second.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, request.requestedPermissions);
        // Also granted in the shadow application, so later permission checks agree with the result
        // passed next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Delivered by hand with the request's own code; only after it is the page's URL loaded,
        // unchanged and with its query.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(page, web(R.id.webview_page_webview).getLastLoadedUrl());

        // The page's file input opens a chooser of images; the picked one goes back to the page.
        final Uri[][] given = new Uri[1][];
        WebView view = (WebView) main.findViewById(R.id.webview_page_webview);
        // Called directly with null FileChooserParams, in the way the WebView calls it for a file
        // input.
        web(R.id.webview_page_webview).getWebChromeClient().onShowFileChooser(view, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                given[0] = value;
            }
        }, null);
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/3");
        // The result's single data URI becomes the one-element array handed to the page's
        // callback.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, given[0]);
    }
}
