/*
 * Hosts the social wall screen. It installs a toolbar as the action bar, places a
 * SocialWallFragment in the content frame, and builds the SocialWallPresenter that links that
 * fragment to list, account, post and wallet loaders. Menu taps go to back navigation, live search
 * or checkout. Wallet results that come back through onActivityResult go to the presenter, or to
 * WalletUtils when they carry an error. The presenter field is set only at the end of onCreate, so
 * the wallet branches depend on onCreate having run first.
 */
package com.jd.jdsports.ui.socialwall.views;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.WalletConstants;
import com.jd.jdsports.LiveSearchActivity;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.managers.ActivityLauncher;
import com.jd.jdsports.managers.MenuManager;
import com.jd.jdsports.ui.socialwall.data.AccountLoader;
import com.jd.jdsports.ui.socialwall.data.ListLoader;
import com.jd.jdsports.ui.socialwall.data.PostLoader;
import com.jd.jdsports.ui.socialwall.data.WalletLoader;
import com.jd.jdsports.ui.socialwall.presenter.SocialWallPresenter;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.WalletUtils;
import com.jd.jdsports.womens.R;

public class SocialWallActivity extends AppCompatActivity {

    private SocialWallPresenter presenter;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("Call", "Activity - oncreate");
        super.onCreate(savedInstanceState);
        Log.i("Call", "Activity - setContentView");
        setContentView(R.layout.activity_social_wall);
        Toolbar toolbar = (Toolbar) findViewById(R.id.social_wall_toolbar);
        toolbar.setLogo(R.drawable.ic_action_launcher);
        setSupportActionBar(toolbar);
        // The returned action bar wraps the toolbar just installed, and is kept so
        // onCreateOptionsMenu can pass it to MenuManager.
        actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        // Tapping the toolbar's first child calls openBasket, which hands off to
        // ActivityLauncher.startHome.
        toolbar.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBasket();
            }
        });
        if (DeviceUtil.isTablet(this)) {
            LinearLayout viewGroup = new LinearLayout(this);
            getLayoutInflater().inflate(R.layout.actionbar_custom, viewGroup, false);
            // Tablets are held in landscape, following the sensor between the two landscape sides.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // After a configuration change the fragment manager restores the earlier fragment, so
        // looking it up first keeps a second copy from being added into the same frame.
        SocialWallFragment fragment = (SocialWallFragment) getSupportFragmentManager().findFragmentById(R.id.social_wall_content_frame);

        if (fragment == null) {
            // Create the fragment
            fragment = new SocialWallFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.social_wall_content_frame, fragment)
                    .commit();
        }

        // The fragment object already exists here even though commit runs the add later, so the
        // presenter can be given it straight away.
        presenter = new SocialWallPresenter(fragment, new ListLoader(), new AccountLoader(), new PostLoader(), new WalletLoader());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // MenuManager configures the freshly inflated menu and action bar using the ProductList
        // screen state.
        MenuManager.getInstance().setup(this, menu, actionBar, MainActivity.ScreenState.ProductList);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {

        case android.R.id.home:
            onBackPressed();
            result = true;
            break;
        case R.id.menu_search:
            // Request code 839 matches no case in onActivityResult below, so its result only
            // reaches super.
            startActivityForResult(new Intent(this, LiveSearchActivity.class), 839);
            result = true;
            break;
        case R.id.menu_basket:
            ActivityLauncher.getInstance().startCheckout(this);
            result = true;
            break;
            default:
        result = super.onOptionsItemSelected(item);
        break;
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // retrieve the error code, if available
        int errorCode = -1;
        if (data != null) {
            errorCode = data.getIntExtra(WalletConstants.EXTRA_ERROR_CODE, -1);
        }
        switch (requestCode) {
        // masked wallet request
        case 1001:
            // A cancel is ignored, and any result code other than OK or CANCELED is treated as a
            // wallet error.
            switch (resultCode) {
            case Activity.RESULT_OK:
                if (data != null) {
                    MaskedWallet maskedWallet =
                            data.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);
                    // Only a null data Intent is skipped; if the masked wallet extra is absent,
                    // getParcelableExtra yields null and that null is still submitted.
                    presenter.submitWallet(this, maskedWallet);
                }
                break;
            case Activity.RESULT_CANCELED:
                break;
            default:
                WalletUtils.handleWalletError(errorCode, SocialWallActivity.this);
                break;
            }
            break;
        // full wallet request
        case 1004:
            switch (resultCode) {
            case Activity.RESULT_OK:
                // Unlike the masked wallet branch, this one also requires the full wallet extra to
                // be present before anything is passed on.
                if (data != null && data.hasExtra(WalletConstants.EXTRA_FULL_WALLET)) {
                    FullWallet fullWallet = data.getParcelableExtra(WalletConstants.EXTRA_FULL_WALLET);
                    presenter.showFullWallet(fullWallet);
                }
                break;
            case Activity.RESULT_CANCELED:
                break;
            default:
                WalletUtils.handleWalletError(errorCode, SocialWallActivity.this);
                break;
            }
            break;
        // wallet error resolution
        case 1:
            WalletUtils.handleWalletError(errorCode, SocialWallActivity.this);
            break;
        }
    }

    private void openBasket() {
        ActivityLauncher.getInstance().startHome(this);
    }
}
