/*
 * Keeps one shared object that drives the action bar menu for whichever screen is current. setup
 * stores the activity, menu, action bar and screen and hooks the search item's expand and
 * collapse. It then shows or hides the ten menu items for that screen. Expanding search hides
 * every item, and collapsing it reapplies the stored screen's set. Screens that show the basket
 * rebuild its action view from the shared basket's count as an icon plus a count badge. setup has
 * to run before the other public methods, because they read the fields it fills.
 */
package com.jd.jdsports.managers;

import android.content.Context;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.app.core.model.payment.Basket;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.util.BadgeView;
import com.jd.jdsports.womens.R;

public class MenuManager  {

    /**
     * Action bar from the last setup; most switch cases reset its navigation mode, and
     * getActionBarHeight reads it.
     */
    private ActionBar actionBar;
    /**
     * Activity from the last setup; only its base context is read, to build the basket button.
     */
    private AppCompatActivity activity;
    /**
     * Menu from the last setup, which must hold every item id used below; findItem returns null
     * for a missing id, so the following setVisible call would throw.
     */
    private Menu menu;
    /**
     * Screen whose item set applyMenuState applies; kept so a search collapse can restore it, and
     * null makes applyMenuState do nothing.
     */
    private MainActivity.ScreenState screen;

    /**
     * Shared across the app, so the fields above carry over from one setup call to the next.
     */
    private static MenuManager instance = null;

    /**
     * Protected, so code outside subclasses and this package has to go through getInstance.
     */
    protected MenuManager() {

    }

    /**
     * The first call creates the object, and every later call returns that same one.
     */
    public static MenuManager getInstance() {
        if (instance == null) {
            instance = new MenuManager();
        }

        return instance;
    }

    /**
     * Each call replaces all four fields and registers a fresh listener on the given menu's search
     * item. The items are then set right away for the new screen.
     */
    public void setup(AppCompatActivity activity, Menu menu, ActionBar actionBar, MainActivity.ScreenState screen) {
        this.menu = menu;
        this.activity = activity;
        this.actionBar = actionBar;
        this.screen = screen;

        // The search item must exist in this menu. An expand hides every item. A collapse runs the
        // hook first and then restores the stored screen's items, undoing the hiding done on
        // expand.
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.menu_search),
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        onSearchCollapsed();

                        applyMenuState();

                        // Returning true lets the collapse go ahead; false would keep the search
                        // view expanded.
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        hideAllItems();

                        // Returning true lets the expansion go ahead with every item already
                        // hidden.
                        return true;
                    }
                });

        // Applies the new screen's items at once rather than waiting for a search collapse.
        applyMenuState();
    }

    /**
     * Sets each item's visibility for the stored screen and, where the basket is shown, rebuilds
     * its button. Items are set one by one by id, so an item a case leaves out keeps its previous
     * visibility. A screen value with no case below leaves the whole menu as it was.
     */
    private void applyMenuState() {
        MenuItem item;

        // Needed because switching on a null enum value throws.
        if (screen == null) {
            return;
        }

        // Across these cases info is always hidden. Logout shows only in Logout, save only in
        // AddressEdit and MyAccountDetails, refresh only in WebView, and clear and done only in
        // Refine and FacetValues. Wish list and share show only in ProductDetails.
        switch(screen) {
            // Only the logout item is shown. Navigation mode is left as it was, as in the next
            // four cases too.
            case Logout:
                item = menu.findItem(R.id.menu_wishlist);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_share);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_clear);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_done);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_search);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_basket);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_info);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_save);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_refresh);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_logout);
                item.setVisible(true);
                break;
            // Only save is shown; the same set as MyAccountDetails.
            case AddressEdit:
                item = menu.findItem(R.id.menu_wishlist);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_share);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_clear);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_done);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_search);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_basket);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_info);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_save);
                item.setVisible(true);
                item = menu.findItem(R.id.menu_refresh);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_logout);
                item.setVisible(false);
                break;
            // Same item set as AddressEdit: save only.
            case MyAccountDetails:
                item = menu.findItem(R.id.menu_wishlist);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_share);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_clear);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_done);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_search);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_basket);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_info);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_save);
                item.setVisible(true);
                item = menu.findItem(R.id.menu_refresh);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_logout);
                item.setVisible(false);
                break;
            // Basket and search are shown. Logout is not set in this case, so it keeps whatever
            // visibility the previous screen left it with.
            case ProductList:
                item = menu.findItem(R.id.menu_wishlist);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_share);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_clear);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_done);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_basket);
                item.setVisible(true);
                item = menu.findItem(R.id.menu_search);
                item.setVisible(true);
                item = menu.findItem(R.id.menu_refresh);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_info);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_save);
                item.setVisible(false);
                // Called after the basket item is made visible. It replaces the item's action
                // view, so the badge matches the basket count at the moment the screen is applied.
                updateBasketIcon(activity.getBaseContext(), Basket.getInstance().getCount());
                break;
            // Same visible items as ProductList, basket and search, but this case also hides
            // logout explicitly.
            case GetTheLookDetail:
                item = menu.findItem(R.id.menu_wishlist);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_share);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_clear);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_done);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_basket);
                item.setVisible(true);
                item = menu.findItem(R.id.menu_search);
                item.setVisible(true);
                item = menu.findItem(R.id.menu_info);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_save);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_refresh);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_logout);
                item.setVisible(false);
                updateBasketIcon(activity.getBaseContext(), Basket.getInstance().getCount());
                break;
            // Clear, done and basket are shown. Logout is not set here either, so it keeps its
            // previous visibility.
            case Refine:
                // From this case on, every case resets the bar to standard navigation before
                // setting items.
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                item = menu.findItem(R.id.menu_search);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_wishlist);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_share);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_clear);
                item.setVisible(true);
                item = menu.findItem(R.id.menu_done);
                item.setVisible(true);
                item = menu.findItem(R.id.menu_basket);
                item.setVisible(true);
                item = menu.findItem(R.id.menu_refresh);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_info);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_save);
                item.setVisible(false);
                updateBasketIcon(activity.getBaseContext(), Basket.getInstance().getCount());
                break;
            // Same items as Refine, except that logout is also hidden here.
            case FacetValues:
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                item = menu.findItem(R.id.menu_search);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_wishlist);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_share);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_clear);
                item.setVisible(true);
                item = menu.findItem(R.id.menu_done);
                item.setVisible(true);
                item = menu.findItem(R.id.menu_basket);
                item.setVisible(true);
                item = menu.findItem(R.id.menu_refresh);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_info);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_save);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_logout);
                item.setVisible(false);
                updateBasketIcon(activity.getBaseContext(), Basket.getInstance().getCount());
                break;
            // Only search is shown, and the basket badge is not rebuilt.
            case FaceJDProfileList:
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                item = menu.findItem(R.id.menu_clear);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_done);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_search);
                item.setVisible(true);
                item = menu.findItem(R.id.menu_wishlist);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_share);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_basket);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_refresh);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_info);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_save);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_logout);
                item.setVisible(false);
                break;
            // Only refresh is shown.
            case WebView:
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                item = menu.findItem(R.id.menu_clear);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_done);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_search);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_wishlist);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_share);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_basket);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_refresh);
                item.setVisible(true);
                item = menu.findItem(R.id.menu_info);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_save);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_logout);
                item.setVisible(false);
                break;
            // Search and basket are shown, with the basket badge rebuilt from the current count.
            case Default:
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                item = menu.findItem(R.id.menu_wishlist);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_share);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_clear);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_done);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_search);
                item.setVisible(true);
                item = menu.findItem(R.id.menu_basket);
                item.setVisible(true);
                item = menu.findItem(R.id.menu_refresh);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_info);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_save);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_logout);
                item.setVisible(false);
                updateBasketIcon(activity.getBaseContext(), Basket.getInstance().getCount());
                break;
            // Every item is hidden, the same result as hideAllItems plus the navigation reset.
            case Empty:
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                item = menu.findItem(R.id.menu_search);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_wishlist);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_share);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_clear);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_done);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_basket);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_refresh);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_info);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_save);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_logout);
                item.setVisible(false);
                break;
            // The widest set: search, wish list, share and basket are shown, and the badge is
            // rebuilt.
            case ProductDetails:
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                item = menu.findItem(R.id.menu_clear);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_done);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_search);
                item.setVisible(true);
                item = menu.findItem(R.id.menu_wishlist);
                item.setVisible(true);
                item = menu.findItem(R.id.menu_share);
                item.setVisible(true);
                item = menu.findItem(R.id.menu_basket);
                item.setVisible(true);
                item = menu.findItem(R.id.menu_refresh);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_info);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_save);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_logout);
                item.setVisible(false);
                updateBasketIcon(activity.getBaseContext(), Basket.getInstance().getCount());
                break;
            // All items are hidden, as in Empty.
            case StoreDetail:
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                item = menu.findItem(R.id.menu_clear);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_done);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_search);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_wishlist);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_share);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_basket);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_refresh);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_info);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_save);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_logout);
                item.setVisible(false);
                break;
            // Identical to StoreDetail: all items are hidden.
            case StoreDetailPhone:
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                item = menu.findItem(R.id.menu_clear);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_done);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_search);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_wishlist);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_share);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_basket);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_refresh);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_info);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_save);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_logout);
                item.setVisible(false);
                break;
        }
    }

    /**
     * Hides all ten items, search included, and leaves navigation mode alone. The collapse
     * listener brings back the stored screen's set through applyMenuState.
     */
    private void hideAllItems() {
        MenuItem item = menu.findItem(R.id.menu_search);
        item.setVisible(false);
        item = menu.findItem(R.id.menu_wishlist);
        item.setVisible(false);
        item = menu.findItem(R.id.menu_share);
        item.setVisible(false);
        item = menu.findItem(R.id.menu_clear);
        item.setVisible(false);
        item = menu.findItem(R.id.menu_done);
        item.setVisible(false);
        item = menu.findItem(R.id.menu_basket);
        item.setVisible(false);
        item = menu.findItem(R.id.menu_info);
        item.setVisible(false);
        item = menu.findItem(R.id.menu_save);
        item.setVisible(false);
        item = menu.findItem(R.id.menu_refresh);
        item.setVisible(false);
        item = menu.findItem(R.id.menu_logout);
        item.setVisible(false);
    }

    /**
     * Its call comes before applyMenuState, so any change it makes to an item the stored screen's
     * case sets is overwritten straight after.
     */
    public void onSearchCollapsed() {
        // Empty hook, called when the search view collapses
    }

    public void onMenuReset() {
        // Empty hook
    }

    /**
     * Replaces the basket item's action view with a new button on each call, so nothing from an
     * earlier call is kept. Example: count 3 gives ic_basket_added and a shown badge reading 3.
     * Count 0, or a negative count, gives ic_basket_empty and a badge that gets its text but is
     * never shown. Needs setup first, because menu is read straight away.
     */
    public void updateBasketIcon(Context context, int count) {
        MenuItem item = menu.findItem(R.id.menu_basket);

        // Built from the passed context; applyMenuState always passes the stored activity's base
        // context.
        ImageButton imageButton = new ImageButton(context);

        if (count > 0) {
            imageButton.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_basket_added, null));
        } else {
            imageButton.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_basket_empty, null));
        }

        // Opens the basket through MainActivity.getInstance(), not the passed context. The current
        // activity must therefore be a MainActivity, or the cast throws.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().openBasket();
            }
        });

        // The button sits in a wrap-content layout, and that layout, not the button, becomes the
        // action view.
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(imageButton);

        // The badge is tied to the button, and its text is set even when it stays hidden.
        BadgeView badge = new BadgeView(context, imageButton);
        badge.setText(String.valueOf(count));

        // Only a positive count shows the badge. Both branches set the button background to 0,
        // which is fully transparent.
        if(count > 0){
            imageButton.setBackgroundColor(0);
            badge.show();
        }else{
            imageButton.setBackgroundColor(0);
        }

        // Installing the layout drops any action view a previous call had set on the item.
        MenuItemCompat.setActionView(item, layout);
    }

    /**
     * Reads the action bar stored by setup, so it throws if setup has not run yet.
     */
    public int getActionBarHeight() {
        return actionBar.getHeight();
    }
}
