/*
 * Hosts the orders flow in a single content_frame. It starts with the login fragment, then on
 * onLoginSuccess replaces it with the tracking list fragment. Each fragment is paired with a
 * presenter constructed with it right after the transaction is committed, and the activity does
 * not keep the presenter. The toolbar's up arrow closes the screen, and a tap on the toolbar's
 * first child view goes to the home screen.
 */
package com.jd.jdsports.ui.orders;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.jd.jdsports.managers.ActivityLauncher;
import com.jd.jdsports.ui.orders.presenter.BasketPresenterImpl;
import com.jd.jdsports.ui.orders.presenter.OrdersPresenterImpl;
import com.jd.jdsports.womens.R;

public class OrdersActivity extends AppCompatActivity implements OrdersLoginFragment.OnLoginListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_orders);
        setUpToolbar();

        // Set up login fragment
        OrdersLoginFragment loginFragment = new OrdersLoginFragment();
        // commit only schedules the transaction, so the fragment's views are not yet created when
        // the presenter is built on the next line. The fragment's onCreateView uses its presenter,
        // so the pairing must happen before that runs. The login fragment is added again every
        // time onCreate runs.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, loginFragment).commit();
        new BasketPresenterImpl(loginFragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Close the screen when the back arrow is pressed
                finish();

                // After finish, the item still goes on to the superclass handler.
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void setUpToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_action_launcher);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(true);
        }

        // The click goes to whichever view is the toolbar's first child at this point, not to the
        // toolbar as a whole.
        toolbar.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNavigation();
            }
        });
    }

    @Override
    public void onLoginSuccess() {
        // Show the tracking screen
        OrdersTrackingFragment ordersTrackingFragment = new OrdersTrackingFragment();
        // There is no back stack entry, so Back from the list does not return to the login screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, ordersTrackingFragment).commit();
        new OrdersPresenterImpl(ordersTrackingFragment);
    }


    /**
     * Leaves through ActivityLauncher's home screen instead of finishing, so the target comes from
     * the launcher.
     */
    private void openNavigation() {
        //return to home
        ActivityLauncher.getInstance().startHome(this);
    }
}
