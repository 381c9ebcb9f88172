package com.jd.jdsports.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import com.shop.app.model.content.TreeNode;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.callbacks.NavigationListener;
import com.jd.jdsports.managers.NavigationManager;
import com.jd.jdsports.managers.ActivityLauncher;
import com.jd.jdsports.ui.socialwall.views.SocialWallActivity;
import com.jd.jdsports.ui.storelocator.StoreFinderActivity;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.womens.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A class to trigger things like recommend app intents or a launch
 * of a different activity depending on the menu item selected.
 * Non-specialist options are handled at the end.
 */

public class MenuItemHandler {

    private RecyclerView recyclerView;
    private DrawerLayout drawerLayout;
    private AppCompatActivity activity;
    private NavigationListener navigator;

    public MenuItemHandler(RecyclerView recycler, DrawerLayout drawer, AppCompatActivity activity, NavigationListener listener) {
        this.recyclerView = recycler;
        this.drawerLayout = drawer;
        this.activity = activity;
        this.navigator = listener;
    }

    /**
     * position goes to NavigationManager for lookup, expand, collapse and startNavigation, so it must
     * refer to the tree's current state. Leaf targets must be non-null, because getTarget() is
     * compared directly.
     */
    public void onMenuItemClicked(int position) {

        // Get the menu tree node at the given position
        TreeNode treeNode = NavigationManager.getInstance().getItem(position);

        // Selected item is not a branch item, update the screen and close the panel
        if (treeNode.isLeaf()) {

            // Special case for app recommendation intent
            if (treeNode.getTarget().equalsIgnoreCase("recommendapp")) {
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.recommend_subject));
                // The shared text is recommend_body, a space, then recommend_link.
                share.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.recommend_body) + " " + activity.getResources().getString(R.string.recommend_link));
                activity.startActivity(Intent.createChooser(share, activity.getResources().getString(R.string.recommend_intent_title)));
            }

            // Special case for barcode scanner
            else if (treeNode.getTarget().equalsIgnoreCase("barcodescanner")) {
                ActivityLauncher.getInstance().startBarcodeScan(activity);
            }

            // Special case for join/update newsletter
            else if (treeNode.getTarget().equalsIgnoreCase("joinnewsletter")) {
                Intent newsletterIntent = new Intent(activity, NewsletterActivity.class);
                activity.startActivity(newsletterIntent);
            }

            // Special case for basket
            else if (treeNode.getTarget().equalsIgnoreCase("basket")) {
                ActivityLauncher.getInstance().startCheckout((Context) activity);
            }

            // Special case for social wall
            else if (treeNode.getTarget().equalsIgnoreCase("socialwall")) {
                Intent wallIntent = new Intent(activity, SocialWallActivity.class);
                activity.startActivity(wallIntent);
            }

            // User has selected something that has a search path, launch new activity based on the path
            else if (treeNode.getType() == 2) {

                String searchPath = treeNode.getTarget();
                String filters = treeNode.getFilters() != null ? treeNode.getFilters().toString() : null;

                ActivityLauncher.getInstance().startProductList(activity, searchPath, filters, null, false, null, false);
            }

            // User has selected a list of SKUs, build a sku query from the JSON array
            else if (treeNode.getType() == 7) {

                // For example, the path ["A1","B2"] gives "sku=A1,B2". If the path is not a JSON
                // array, the query stays "sku=" plus whatever was appended before the error, and
                // the list still opens.
                String searchPath = "sku=";
                try {
                    JSONArray searchArray = new JSONArray(treeNode.getTarget());
                    for (int i = 0; i < searchArray.length(); i++) {
                        searchPath += searchArray.getString(i);
                        if (i < searchArray.length() - 1) {
                            searchPath += ",";
                        }
                    }
                } catch (JSONException e) {
                    DeviceUtil.logException(e);
                }

                String filters = treeNode.getFilters() != null ? treeNode.getFilters().toString() : null;

                ActivityLauncher.getInstance().startProductList(activity, null, filters, searchPath, false, null, false);
            }

            // User has selected something that has a product path, launch it
            else if (treeNode.getType() == 0) {

                // The product path goes in the same argument slot as the type 7 sku query; type 2
                // passes its path in the second argument instead.
                String product = treeNode.getTarget();
                String filters = treeNode.getFilters() != null ? treeNode.getFilters().toString() : null;

                ActivityLauncher.getInstance().startProductList(activity, null, filters, product, false, null, false);
            }

            // Special case for store finder
            else if (treeNode.getTarget().equalsIgnoreCase("storefinder")) {
                Intent storeIntent = new Intent(activity, StoreFinderActivity.class);
                activity.startActivity(storeIntent);
            }

            // Fallback: launch the appropriate activity
            else {
                ActivityLauncher.getInstance().startNavigation(activity, position, treeNode);
            }

            // Special treatment for Home, resetting the menu tree
            if (treeNode.getTarget().equalsIgnoreCase("home")) {
                NavigationManager.getInstance().collapseAll();
                navigator.onRefresh();
            }

            // Analytics tracking
            String label = treeNode.getTarget();
            if (treeNode.getFilters() != null) {
                label += " + " + treeNode.getFilters().toString();
            }
            AnalyticsTracker.getInstance().setSourceLabel(AnalyticsTracker.EntryPoint.MENU, treeNode.getTitle() + " - " + treeNode.getTarget());
            AnalyticsTracker.getInstance().trackUiAction(treeNode.getTitle() + " - " + label);

            // The drawer is closed only for leaves; branch clicks leave it open.
            drawerLayout.closeDrawer(recyclerView);
        }
        // Selected item is a branch item, toggle it and update the path
        else {
            // Collapse an expanded branch
            if (treeNode.isSelected()) {
                // onRefresh follows every tree change so the list shows the new expansion state.
                NavigationManager.getInstance().collapse(position);
                navigator.onRefresh();
            }
            // Expand a collapsed branch
            else {
                NavigationManager.getInstance().expand(position);
                navigator.onRefresh();
            }

            // Branch titles fall back to "" rather than null, unlike leaf titles.
            String filters = treeNode.getFilters() != null ? treeNode.getFilters().toString() : "";

            navigator.onPairSelected(treeNode.getTitle(), filters);
        }
    }
}
