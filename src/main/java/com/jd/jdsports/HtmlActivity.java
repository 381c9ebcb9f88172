/*
 * Displays an HTML string passed in the "html" intent extra inside a WebView, under a toolbar
 * whose second child view returns to the home screen when clicked.
 */
package com.jd.jdsports;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.jd.jdsports.managers.ActivityLauncher;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.womens.R;

public class HtmlActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html);
        Toolbar toolbar = (Toolbar) findViewById(R.id.html_toolbar);
        toolbar.setLogo(R.drawable.ic_action_launcher);
        toolbar.setTitle("");
        // Child index 1 depends on the toolbar's own view order after setLogo; clicking it goes
        // home through ActivityLauncher instead of only finishing.
        toolbar.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeHtml();
            }
        });
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");

        String html = getIntent().getStringExtra("html");
        WebView view = (WebView)findViewById(R.id.html_webview);
        // Loaded as text/html in UTF-8, with an empty base URL and an empty history URL.
        view.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        // Tablets are kept in landscape, either way up, following the sensor.
        if (DeviceUtil.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    private void closeHtml() {
        ActivityLauncher.getInstance().startHome(this);
    }
}
