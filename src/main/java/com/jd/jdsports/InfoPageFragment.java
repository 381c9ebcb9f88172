/*
 * Shows a content page, named by the "target" argument, in a WebView, either embedded as a screen
 * or as a dialog. isDialog is set in onCreateDialog, which DialogFragment runs before onCreateView
 * when it shows a dialog, and it decides which loader is shown and hidden: the activity's in
 * screen mode, the layout's own in dialog mode. Content comes from PageRepository; when none is
 * returned, onString repeats the lookup after a successful callback.
 */
package com.jd.jdsports;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.d.a.callback.StringCallback;
import com.shop.app.model.content.PageRepository;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.womens.R;

public class InfoPageFragment extends DialogFragment implements StringCallback {

    private ScreenChangeListener listener;
    protected View rootView;
    private WebView webView;
    private String target;
    private String name;
    /**
     * False until onCreateDialog runs; every loader and visibility branch below reads it.
     */
    private boolean isDialog = false;
    protected WebView loaderGif;
    protected RelativeLayout loaderLayout;

    /**
     * Arguments holding "target" and "name" must be set on the returned instance before it is
     * shown, because setupWebView reads them without a null check.
     */
    public static InfoPageFragment newInstance() {
        InfoPageFragment fragment = new InfoPageFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ScreenChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentUpdatedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In dialog mode the dialog already holds rootView from onCreateDialog, so only the
        // default view is returned.
        if (isDialog) {
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            // Screen mode shows the activity loader at once; loadContent or onString hides it
            // later.
            MainActivity.getInstance().showLoader(R.string.loader_loading);
            listener.onScreenChanged(MainActivity.ScreenState.Empty);
            rootView = inflater.inflate(R.layout.fragment_info_page, container, false);
            setupLoader();
            webView = (WebView) rootView.findViewById(R.id.info_page_webview);
            setupWebView();
            return rootView;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set first so that the later setupWebView and loadContent calls take the dialog branches.
        isDialog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_info_page, null);
        webView = (WebView) rootView.findViewById(R.id.info_page_webview);
        // Kept hidden until content arrives, leaving only the white loader in view.
        webView.setVisibility(View.GONE);
        setupLoader();
        showLoader();
        builder.setView(rootView);
        setupWebView();
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only tablets force the web view visible here.
        if (DeviceUtil.isTablet(getActivity())) {
            webView.setVisibility(View.VISIBLE);
        }
        MainActivity.getInstance().setTitles(null, null);
    }

    private void setupWebView() {
        // JavaScript is enabled for the loaded page, and the default WebViewClient keeps link
        // navigation inside this view.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient());
        // name, when present, also becomes the analytics screen name.
        target = (String) getArguments().get("target");
        name = (String) getArguments().get("name");
        loadContent();
        if (name != null) {
            AnalyticsTracker.getInstance().trackScreen(name);
        }
    }

    @Override
    public void onString(boolean success, String result) {
        if (this.isAdded()) {
            if (isDialog) {
                hideLoader();
                webView.setVisibility(View.VISIBLE);
            } else {
                MainActivity.getInstance().hideLoader();
            }
            if (success) {
                loadContent();
            } else {
                MainActivity.getInstance().showAlert(R.string.dialog_loading_error_title, R.string.dialog_info_page_error_message);
            }
        }
    }

    /**
     * A null result from getContent leaves the loader showing and the web view unchanged.
     */
    private void loadContent() {
        String content = PageRepository.getInstance().getContent(this, target);
        if (content != null) {
            if (isDialog) {
                webView.setVisibility(View.VISIBLE);
                hideLoader();
            } else {
                MainActivity.getInstance().hideLoader();
                hideLoader();
            }
            // Turns each backslash-escaped apostrophe into a plain one, so it\'s becomes it's
            // before rendering.
            content = content.replace("\\'", "'");
            webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        }
    }

    /**
     * Plays the bundled loader.gif in a WebView over a white background and shows it; rootView
     * must be inflated before this runs.
     */
    public void setupLoader() {
        loaderGif = (WebView) rootView.findViewById(R.id.info_page_indicator_gifView);
        loaderGif.loadUrl("file:///android_asset/loader.gif");
        loaderLayout = (RelativeLayout) rootView.findViewById(R.id.info_page_loader);
        loaderLayout.setBackgroundColor(Color.WHITE);
        loaderLayout.setVisibility(View.VISIBLE);
    }

    public void showLoader() {
        loaderLayout.setVisibility(View.VISIBLE);
    }

    public void hideLoader() {
        // invalidate forces a redraw once the loader is hidden.
        loaderLayout.setVisibility(View.GONE);
        loaderLayout.invalidate();
    }

}
