package com.jd.jdsports.ui.productdetail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.d.a.callback.StringCallback;
import com.shop.app.model.content.PageRepository;
import com.jd.jdsports.ui.ProgressSpinnerGrey;
import com.jd.jdsports.womens.R;

/**
 * Size guide fragment
 */

public class SizeGuideFragment extends Fragment implements StringCallback {

    private ProgressSpinnerGrey progressSpinner;
    private WebView webView;
    private TextView notAvailableText;
    
    private View rootView;

    /**
     * Page id looked up under "SIZEGUIDE". When it is null, the web view is never set up and only
     * the not-available text shows.
     */
    private String sizeGuideKey;

    public SizeGuideFragment() {
        setHasOptionsMenu(false);
    }

    /**
     * @param inflater           The layout inflater which inflates the size guide view.
     * @param container          Parent view.
     * @param savedInstanceState Activity state extras.
     * @return The size guide view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_product_detail_tab_3_sizeguide, container, false);

        // Loader and not available views
        progressSpinner = (ProgressSpinnerGrey) rootView.findViewById(R.id.progressSpinner);
        webView = (WebView) rootView.findViewById(R.id.info_page_webview);
        notAvailableText = (TextView) rootView.findViewById(R.id.not_available);

        // Get the size guide page key
        sizeGuideKey = PageRepository.getInstance().getPageId("SIZEGUIDE");

        if (sizeGuideKey != null) {
            setupWebView();
        } else {

            progressSpinner.setVisibility(View.GONE);
            notAvailableText.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    private void setupWebView() {
        // Setup the web view
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled because the page is rendered from downloaded HTML.
        webSettings.setJavaScriptEnabled(true);

        // Keep navigation inside the web view
        webView.setWebViewClient(new WebViewClient());


        // Download the content to be loaded on the web view
        loadSizeGuide();
    }

    private void loadSizeGuide() {
        // Passes this as the callback. When content comes back null here, onString runs
        // loadSizeGuide again after the download succeeds.
        String content = PageRepository.getInstance().getContent(this, sizeGuideKey);
        if (content != null) {

            // Turns escaped single quotes into plain ones, e.g. Men\'s becomes Men's.
            String formattedContent = content.replace("\\'", "'");

            // Load formatted html into web view
            webView.loadDataWithBaseURL(null, formattedContent,
                    "text/html", "UTF-8", null);
        }

    }

    @Override
    public void onString(boolean success, String results) {
        // The spinner is hidden on both success and failure.
        progressSpinner.setVisibility(View.GONE);
        if (success) {
            // Load formatted html into web view
            loadSizeGuide();
        } else {
            notAvailableText.setVisibility(View.VISIBLE);
        }
    }
}
