/*
 * One fragment class serves two screens, chosen by its arguments: the set of wish lists, and the
 * items of one list. Both screens read from the WishListManager singleton, and showContent
 * rebuilds the adapter from it after every successful change. Server operations (fetch, create,
 * rename, delete) carry the customer URL and report through the wish-list callbacks, all of which
 * funnel into onListsChanged. Adding an item to the basket reports through the basket callbacks
 * into onBasketChanged. Each server call shows the main loader first, and the funnel methods hide
 * it again.
 */
package com.jd.jdsports.ui.wishlist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.app.core.model.payment.Basket;
import com.app.sdk.error.ApiResult;
import com.d.a.callback.ActionCallback;
import com.d.a.callback.LoadCallback;
import com.jd.jdsports.CartPersistence;
import com.jd.jdsports.CustomerApplication;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.callbacks.MessageListener;
import com.jd.jdsports.managers.ActivityLauncher;
import com.jd.jdsports.ui.adapters.WishlistAdapter;
import com.jd.jdsports.ui.adapters.WishlistItemAdapter;
import com.jd.jdsports.util.CustomButton;
import com.shop.app.data.wishlist.WishList;
import com.shop.app.data.wishlist.WishListItem;
import com.shop.app.data.wishlist.WishListManager;
import com.jd.jdsports.womens.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * The wish lists: the one kept on this device and, for a signed-in customer, those on the server.
 * A tap on a list shows its items (the same fragment with the arguments "showItems" and
 * "wishListId", on the back stack); an item opens its product, and its basket button adds it.
 */
public class WishlistFragment extends Fragment implements LoadCallback, ActionCallback, MessageListener,
        WishlistItemAdapter.WishlistItemCallback {

    private RecyclerView recyclerView;
    /**
     * True on the items screen. It is set only from the arguments, so a fragment created without
     * them shows the lists.
     */
    private boolean showItems;
    /**
     * onItemRemoved treats a null id as the list kept on this device.
     */
    private String wishListId;
    /**
     * Positions from the item callbacks index into this list, so it must be the same list the item
     * adapter was built with.
     */
    private List<WishListItem> items;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wishlist, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.wishlist_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The arguments are read first because everything below depends on showItems.
        if (getArguments() != null) {
            showItems = getArguments().getBoolean("showItems");
            wishListId = getArguments().getString("wishListId");
        }

        // New lists are kept on the server, so only a signed-in customer can make one.
        CustomButton newButton = (CustomButton) rootView.findViewById(R.id.wishlist_new_button);
        // The items screen never offers the new-list button.
        newButton.setVisibility(!showItems && isLoggedIn() ? View.VISIBLE : View.GONE);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askLabel(null, null);
            }
        });

        // Shows the data the manager already holds right away; the fetch below redraws the screen
        // when its reply arrives.
        showContent();
        // Lists are fetched only for the lists screen of a signed-in customer; the items screen
        // relies on what the manager already holds.
        if (!showItems && isLoggedIn()) {
            MainActivity.getInstance().showLoader(R.string.loader_loading);
            WishListManager.getInstance().fetchWishLists(this, CustomerApplication.getInstance().getCustomerUrl());
        }
        MainActivity.getInstance().onScreenChanged(MainActivity.ScreenState.Default);
        MainActivity.getInstance().setTitles(getString(R.string.wishlist_title), null);
        AnalyticsTracker.getInstance().trackScreen("Wish lists");
        return rootView;
    }

    private boolean isLoggedIn() {
        return CustomerApplication.getInstance().isLoggedIn();
    }

    private void showContent() {
        if (showItems) {
            // If the list is not found or has no items, no adapter is set here, so the screen
            // keeps whatever it showed before.
            WishList wishList = WishListManager.getInstance().getWishList(wishListId);
            items = wishList != null ? wishList.getItems() : null;
            if (items != null) {
                recyclerView.setAdapter(new WishlistItemAdapter(getActivity(), items, null, this, 0));
            }
        } else {
            recyclerView.setAdapter(new WishlistAdapter(WishListManager.getInstance().getWishLists(), this));
        }
    }

    /**
     * Asks for a list name: a new list when wishList is null, else a new name for that list.
     */
    private void askLabel(final String id, final WishList wishList) {
        final EditText input = new EditText(getActivity());
        input.setHint(R.string.wishlist_name_hint);
        // Renaming pre-fills the list's current name.
        if (wishList != null) {
            input.setText(wishList.getLabel());
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(wishList == null ? R.string.wishlist_new_button_text : R.string.wishlist_rename_title)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // The label is sent exactly as typed; nothing checks it, not even for
                        // being empty.
                        String label = input.getText().toString();
                        String customerUrl = CustomerApplication.getInstance().getCustomerUrl();
                        MainActivity.getInstance().showLoader(R.string.loader_updating);
                        if (wishList == null) {
                            WishListManager.getInstance().createWishList(WishlistFragment.this, customerUrl, label, false);
                        } else {
                            // The list's current public flag is sent along with the new label.
                            WishListManager.getInstance().updateWishList(WishlistFragment.this, customerUrl, id, label, wishList.isPublic());
                        }
                    }
                }).show();
    }

    /**
     * Every list change (loaded, updated, created, deleted) ends here.
     */
    private void onListsChanged(boolean success) {
        // A reply can arrive after the fragment has left its activity, when touching views or
        // getActivity would fail, so such a reply is dropped.
        if (!isAdded()) {
            return;
        }
        MainActivity.getInstance().hideLoader();
        if (success) {
            showContent();
        } else {
            MainActivity.getInstance().showAlert(R.string.wishlist_error_title, R.string.wishlist_error_text);
        }
    }

    @Override
    public void onWishListUpdated(boolean success, ApiResult result) {
        onListsChanged(success);
    }

    @Override
    public void onWishListsLoaded(boolean success, ApiResult result) {
        onListsChanged(success);
    }

    @Override
    public void onWishListCreated(boolean success, ApiResult result) {
        onListsChanged(success);
    }

    @Override
    public void onWishListDeleted(boolean success, ApiResult result) {
        onListsChanged(success);
    }

    // The lists (WishlistAdapter): tap, delete, share, rename

    @Override
    public void onListClicked(String id) {
        // Items open in a new instance of this fragment that replaces the content frame and goes
        // on the back stack, so Back returns to the lists.
        WishlistFragment itemsFragment = new WishlistFragment();
        Bundle args = new Bundle();
        args.putBoolean("showItems", true);
        args.putString("wishListId", id);
        itemsFragment.setArguments(args);
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, itemsFragment).addToBackStack(null).commit();
    }

    @Override
    public void onDeleteListClicked(String id) {
        // The reply arrives in onWishListDeleted, which reloads the screen from the manager.
        MainActivity.getInstance().showLoader(R.string.loader_updating);
        WishListManager.getInstance().deleteWishList(this, CustomerApplication.getInstance().getCustomerUrl(), id);
    }

    @Override
    public void onShareListClicked(String shareUrl) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, shareUrl);
        startActivity(Intent.createChooser(share, getString(R.string.wishlist_share_title)));
    }

    @Override
    public void onRenameListClicked(String id) {
        // Passes the current list so the dialog starts from its existing name.
        askLabel(id, WishListManager.getInstance().getWishList(id));
    }

    // The items (WishlistItemAdapter): tap, add to basket, remove

    @Override
    public void onItemClicked(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            ActivityLauncher.getInstance().startProductDetail(getActivity(), items.get(position).getSku());
        }
    }

    @Override
    public void onItemNamed(String sku) {
        MainActivity.getInstance().showLoader(R.string.loader_updating);
        // Adds one unit with no options. The basket reply comes back through the ActionCallback
        // methods below.
        Basket.getInstance().addToCart(sku, 1, null, this);
    }

    @Override
    public void onItemRemoved(int position) {
        if (position < 0) {
            return;
        }
        WishListItem item = items.get(position);
        // A local item is removed and redrawn at once, while a server list waits for the reply
        // before redrawing.
        if (wishListId == null) {
            // The list kept on this device
            WishListManager.getInstance().removeItem(getActivity(), item);
            showContent();
        } else {
            MainActivity.getInstance().showLoader(R.string.loader_updating);
            WishListManager.getInstance().removeProduct(this, wishListId, item.getSku(), CustomerApplication.getInstance().getCustomerUrl());
        }
    }

    // Basket replies: a new cart reports onDeleted, an added product onLiked or onFetched

    private void onBasketChanged(boolean success) {
        // Uses the same guard as onListsChanged, for the same reason.
        if (!isAdded()) {
            return;
        }
        MainActivity.getInstance().hideLoader();
        if (success) {
            // The cart is saved on the device only after a successful change.
            CartPersistence.getInstance().saveCart(getActivity());
            MainActivity.getInstance().showAddedToBasket(500L);
        } else {
            // Every failure is shown as out of stock, whatever the server reported.
            MainActivity.getInstance().showAlert(R.string.dialog_out_of_stock_title, R.string.dialog_out_of_stock_message);
        }
    }

    @Override
    public void onDeleted(boolean success, ApiResult status, JSONObject obj) {
        onBasketChanged(success);
    }

    @Override
    public void onLiked(boolean success, ApiResult status, JSONObject obj) {
        onBasketChanged(success);
    }

    @Override
    public void onFetched(boolean success, ApiResult status, JSONObject obj) {
        onBasketChanged(success);
    }

    /**
     * None of the remaining ActionCallback replies is used by this screen.
     */
    @Override
    public void onStatus(boolean success, ApiResult status) {
    }

    @Override
    public void onArrayResult(boolean success, ApiResult status, JSONArray array) {
    }

    @Override
    public void onLoaded(boolean success, ApiResult status, JSONObject obj) {
    }

    @Override
    public void onSaved(boolean success, ApiResult status, JSONObject obj) {
    }

    @Override
    public void onUpdated(boolean success, ApiResult status, JSONObject obj) {
    }

    @Override
    public void onError(boolean success, ApiResult status) {
    }

    @Override
    public void onFollowed(boolean success, ApiResult status, JSONObject obj) {
    }

    @Override
    public void onShared(boolean success, ApiResult status, JSONObject obj) {
    }

    @Override
    public void onReported(boolean success, ApiResult status, JSONObject obj) {
    }

    @Override
    public void onSubscribed(boolean success, ApiResult status, JSONObject obj) {
    }
}
