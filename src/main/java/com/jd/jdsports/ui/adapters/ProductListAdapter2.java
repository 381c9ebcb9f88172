/*
 * Binds a JSON array of products to cards in a RecyclerView, one JSONObject per position.
 * onCreateViewHolder inflates a card and caches its views in a ProductViewHolder; onBindViewHolder
 * clears the card, fills thumbnail, name, prices and rating from the product, wires the thumbnail,
 * quick buy and wishlist taps, and then sets the image height from layoutMode. Thumbnail and quick
 * buy taps pass the product's sku to the OnProductActionListener, while a wishlist tap opens a
 * SizePickerDialog whose choice goes through addToWishList and findSkuByName to WishListManager.
 * The dialog from the latest tap is kept in sizeDialog, which the tap handler writes and
 * addToWishList reads.
 */
package com.jd.jdsports.ui.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.app.sdk.error.ApiResult;
import com.d.a.callback.LoadCallback;
import com.jd.jdsports.CustomerApplication;
import com.jd.jdsports.ui.productdetail.materialsizedialog.SizePickerDialog;
import com.jd.jdsports.ui.productdetail.materialsizedialog.SizePickerDialogBuilder;
import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.SnackbarManager;
import com.jd.jdsports.util.image.ImageLoader;
import com.jd.jdsports.womens.R;
import com.shop.app.data.wishlist.WishListItem;
import com.shop.app.data.wishlist.WishListManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for list of products.
 */
public class ProductListAdapter2 extends RecyclerView.Adapter<ProductListAdapter2.ProductViewHolder> {

    /**
     * Set by each wishlist tap on any card, replacing the dialog from an earlier tap;
     * addToWishList uses it to show loading or to dismiss, so it must already hold the open dialog
     * when a size is picked.
     */
    private SizePickerDialog sizeDialog;
    /**
     * The click handlers read this field when tapped, not when bound, so assigning a new listener
     * also changes where taps on already bound cards go.
     */
    public OnProductActionListener listener;
    /**
     * Held as passed, without a copy; getItemCount asks it for its length on every call, so the
     * caller's array is the single source of rows.
     */
    private JSONArray products = null;
    /**
     * Read only in bindProduct; modes 1, 2, 4, 5 and 6 set a fixed image height, while 0, 3 and
     * any other value leave the height as the layout or an earlier bind left it.
     */
    private int layoutMode;
    private boolean highRes = true;

    public ProductListAdapter2(Context context, JSONArray products, OnProductActionListener listener, int layoutMode) {
        this.products = products;
        this.listener = listener;
        setLayoutMode(layoutMode);
        int density = context.getResources().getDisplayMetrics().densityDpi;
        // DENSITY_HIGH is 240 dpi, so a 240 dpi screen sets highRes to false while a 320 dpi
        // screen keeps it true.
        if (density <= DisplayMetrics.DENSITY_HIGH) highRes = false;
    }

    /**
     * Nothing is refreshed here, so a new mode only affects cards bound after the call.
     */
    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parentView, int viewType) {
        return inflateViewHolder(parentView, viewType);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        bindProduct(holder, position);
    }

    // Return a viewholder
    public ProductViewHolder inflateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.product_list_item, viewGroup, false);
        ProductViewHolder listItem = new ProductViewHolder(view);
        return listItem;
    }

    public void bindProduct(final ProductViewHolder holder, int position) {
        String thumbnailUrl;
        try {
            // Cleared first so a recycled holder drops the previous product's image, text and
            // handlers before the new product is bound.
            holder.thumbnail.setImageDrawable(null);
            holder.nameView.setText("");
            holder.priceView.setText("");
            holder.salePriceView.setText("");
            holder.thumbnail.setOnClickListener(null);
            holder.quickBuyButton.setOnClickListener(null);
            holder.wishlistButton.setOnClickListener(null);
            // Any JSONException from here on, such as a missing "imageResizing", "name", "price",
            // "currency" or "sizes" key, jumps to the catch and leaves the card with the cleared
            // text and no tap handlers; the card height below is still applied.
            final JSONObject product = products.getJSONObject(position);
            JSONObject imageResizing;
            // isNull is true for both a missing key and a JSON null, and an empty URL is also
            // skipped, so in those cases the thumbnail stays blank after the clearing above.
            if (!product.isNull("thumbnailURL")) {
                thumbnailUrl = product.getString("thumbnailURL");
                if (thumbnailUrl != null && !thumbnailUrl.isEmpty()) {
                    ImageLoader.loadImage(holder.thumbnail.getContext(), thumbnailUrl, holder.thumbnail);
                }
            }

            imageResizing = product.getJSONObject("imageResizing");
            final String name = product.getString("name");
            holder.nameView.setText(name);
            final String price = product.getString("price");
            final String currency = product.getString("currency");
            String previousPrice = null;
            // Whether previousPrice is present decides between the sale layout and the plain
            // single-price layout below.
            if (!product.isNull("previousPrice")) {
                previousPrice = product.getString("previousPrice");
            }
            // Set prices
            if (currency != null) {
                // For example price "45" and previousPrice "60" put the formatted 45 in
                // salePriceView and the formatted 60, struck through, in priceView; with no
                // currency neither price view gets text, so both stay empty.
                if (previousPrice != null) {
                    holder.salePriceView.setText(DeviceUtil.formatPrice(holder.salePriceView.getContext(), price, currency, false));
                    holder.priceView.setText(DeviceUtil.formatPrice(holder.priceView.getContext(), previousPrice, currency, false));
                    holder.priceView.setPaintFlags(holder.priceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    // Forces the struck-through old price to normal weight.
                    holder.priceView.setTypeface(null, Typeface.NORMAL);
                    holder.salePriceView.setVisibility(View.VISIBLE);
                } else {
                    // A recycled card may still show the previous product's sale layout.
                    holder.priceView.setPaintFlags(holder.priceView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    // GONE hides the sale price and frees its space when the product has no
                    // previous price.
                    holder.salePriceView.setVisibility(View.GONE);
                    if (price != null) {
                        holder.priceView.setText(DeviceUtil.formatPrice(holder.priceView.getContext(), price, currency, false));
                    }
                }
            }

            // Set rating, if available. A missing or zero rating hides the bar rather than drawing
            // zero stars.
            if (!product.isNull("rating") && product.getInt("rating") != 0) {
                holder.ratingBar.setRating(product.getInt("rating"));
                holder.ratingBar.setVisibility(View.VISIBLE);
            } else {
                holder.ratingBar.setVisibility(View.INVISIBLE);
            }

            // Each bind replaces this handler, and it captures the product of this bind, so a
            // recycled card reports the sku of the product it now shows.
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        listener.onProductClick(product.getString("sku"));
                    } catch (JSONException e) {
                        DeviceUtil.logException(e);
                    }
                }
            });

            holder.quickBuyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        listener.onQuickBuy(product.getString("sku"));
                    } catch (JSONException e) {
                        DeviceUtil.logException(e);
                    }
                }
            });

            // Sizes and their names are read once at bind time, so the dialog and addToWishList
            // use them without parsing the product again on tap.
            final JSONArray sizes = product.getJSONArray("sizes");
            // The select-size button text is handed in as getSizeNames' message argument.
            final List<String> sizeNames = getSizeNames(sizes, holder.wishlistButton.getContext().getResources().getString(R.string.product_size_select_button_text));
            holder.wishlistButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog returns "which" as an index into this array, and the same array
                    // is passed to addToWishList, so its order must match sizeNames.
                    String[] sizeLabels = new String[sizeNames.size()];
                    for (int i = 0; i < sizeNames.size(); i++) {
                        sizeLabels[i] = sizeNames.get(i);
                    }
                    // Builds a new dialog on every tap and stores it in the shared field before
                    // showing it; the picked size and optional wish list id come back through
                    // onSizeSelected.
                    sizeDialog = new SizePickerDialogBuilder()
                            .setContext(holder.wishlistButton.getContext())
                            .setMode(1)
                            .setCenterX(0)
                            .setCenterY(0)
                            .setRevealX(0)
                            .setRevealY(0)
                            .setTitleSuffix(price)
                            .setProductTitle(name)
                            .setTitleExtra(currency)
                            .setSizeLabels(sizeLabels)
                            .setSizeOptions(WishListManager.getInstance().getWishLists())
                            .setListener(new SizePickerDialog.OnSizeSelectedListener() {
                                @Override
                                public void onSizeSelected(int which, String wishListId) {
                                    addToWishList(sizeLabels, which, name, currency, price, sizes, imageResizing, holder.wishlistButton.getContext(), holder.wishlistButton, wishListId);
                                }
                            })
                            .build();
                    sizeDialog.show();
                }
            });
        } catch (JSONException e) {
            // The exception is only logged, and control carries on to the card height so the card
            // keeps a size even when its data failed to bind.
            DeviceUtil.logException(e);
        }
        // Set card height
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.imageContainer.getLayoutParams();
        // For example mode 2 asks for 172dp, which dpToPx turns into pixels for the current screen
        // before it is stored in the container's layout params.
        switch (layoutMode) {
            case 1:
                layoutParams.height = DeviceUtil.dpToPx(400);
                break;
            case 2:
                layoutParams.height = DeviceUtil.dpToPx(172);
                break;
            case 3:
                // Do nothing
                break;
            case 4:
                layoutParams.height = DeviceUtil.dpToPx(145);
                break;
            case 5:
                layoutParams.height = DeviceUtil.dpToPx(200);
                break;
            case 6:
                layoutParams.height = DeviceUtil.dpToPx(170);
                break;
            case 0:
                // Do nothing
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Counts the rows of the caller's array on each call, so it reflects that array as it is
        // now.
        return products.length();
    }


    /**
     * Both callbacks receive the product's "sku" string, read at tap time from the product
     * captured when the card was bound.
     */
    public interface OnProductActionListener {
        void onProductClick(String sku);

        void onQuickBuy(String sku);
    }

    /**
     * Views are looked up once in the constructor, and each bind writes into these cached fields.
     */
    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private CustomTextView nameView;
        private CustomTextView priceView;
        private CustomTextView salePriceView;
        private RatingBar ratingBar;
        private CustomButton quickBuyButton;
        private LinearLayout imageContainer;
        private ImageView wishlistButton;

        public ProductViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.product_list_item_image);
            nameView = (CustomTextView) itemView.findViewById(R.id.product_list_item_name);
            priceView = (CustomTextView) itemView.findViewById(R.id.product_list_item_price);
            salePriceView = (CustomTextView) itemView.findViewById(R.id.product_list_item_sale_price);
            ratingBar = (RatingBar) itemView.findViewById(R.id.product_list_rating);
            quickBuyButton = (CustomButton) itemView.findViewById(R.id.product_quick_buy_button);
            imageContainer = (LinearLayout) itemView.findViewById(R.id.image_container);
            wishlistButton = (ImageView) itemView.findViewById(R.id.product_list_wishlist_button);
        }

    }

    /**
     * Called from the size dialog, where which indexes sizeNames. A wishListId (a server list
     * picked in the dialog) gets the product through the server, with the dialog loading until the
     * reply. Otherwise the dialog is dismissed first, the item is then added to the local list
     * unless an equal item is already in it, and a message is shown in both cases.
     */
    private void addToWishList(String[] sizeNames, int which, String name, String currency, String price,
                               JSONArray sizes, JSONObject imageResizing, final Context context, final View view,
                               String wishListId) {
        // which indexes the label array shown in the dialog; if no size name matches, sku is null
        // and is passed on as is.
        String sku = findSkuByName(sizeNames[which], sizes);
        if (wishListId != null) {
            // A local copy makes the callback act on the dialog that started this request, even if
            // a later tap stores a different dialog in sizeDialog before the reply.
            final SizePickerDialog dialog = sizeDialog;
            dialog.setLoading(true);
            WishListManager.getInstance().addProduct(new LoadCallback() {
                @Override
                public void onWishListUpdated(boolean success, ApiResult result) {
                    dialog.setLoading(false);
                    dialog.dismissDialog(true);
                    // The message picks the saved or failed string from the success flag, and is
                    // shown against the wishlist button view.
                    SnackbarManager.getInstance().showMessage(context, context.getResources().getString(success
                            ? R.string.product_detail_wish_list_saved : R.string.product_detail_wish_list_failed), view, false, 0);
                }

                @Override
                public void onWishListsLoaded(boolean success, ApiResult result) {
                }

                @Override
                public void onWishListCreated(boolean success, ApiResult result) {
                }

                @Override
                public void onWishListDeleted(boolean success, ApiResult result) {
                }
            }, wishListId, sku, CustomerApplication.getInstance().getCustomerUrl());
            return;
        }
        // The local path dismisses at once with false, while the server path dismisses with true
        // only after the reply arrives.
        sizeDialog.dismissDialog(false);
        WishListItem item = new WishListItem(sku, name, sizeNames[which], currency, price, imageResizing);
        // WishListManager decides what counts as an equal item, and an equal one is not added a
        // second time.
        if (WishListManager.getInstance().containsItem(item)) {
            SnackbarManager.getInstance().showMessage(context, context.getResources().getString(R.string.product_detail_wish_list_existing), view, false, 0);
        } else {
            WishListManager.getInstance().addItem(context, item);
            SnackbarManager.getInstance().showMessage(context, context.getResources().getString(R.string.product_detail_wish_list_saved), view, false, 0);
        }
    }

    /**
     * Returns the "SKU" of the first size whose name matches ignoring case, or null when none
     * does; for example sizes [{"name":"UK 8","product":{"SKU":"123"}}] and sizeName "uk 8" give
     * "123".
     */
    private String findSkuByName(String sizeName, JSONArray sizes) {
        for (int i = 0; i < sizes.length(); i++) {
            try {
                JSONObject size = sizes.getJSONObject(i);
                String name = size.getString("name");
                if (name.equalsIgnoreCase(sizeName)) {
                    return size.getJSONObject("product").getString("SKU");
                }
            } catch (JSONException e) {
                // An entry missing "name" or "product" is logged and skipped, and the search goes
                // on to the next entry.
                DeviceUtil.logException(e);
            }
        }
        return null;
    }

    /**
     * The returned list is what the dialog shows, so its order sets the meaning of the "which"
     * index in addToWishList.
     */
    private List<String> getSizeNames(JSONArray sizes, String message) {
        List<String> sizeNames = new ArrayList<>();
        // With exactly one size the list holds that size's name; if it can't be read the list
        // stays empty.
        if (sizes.length() == 1) { // Assign name from size
            try {
                sizeNames.add((new String[1])[0] = sizes.getJSONObject(0).getString("name"));
            } catch (JSONException e) {
                DeviceUtil.logException(e);
            }
        } else { // Assign name as message
            // With zero sizes the loop does not run and the list is empty; otherwise each readable
            // size name is added in array order and unreadable ones are logged and left out.
            String[] sizeLabels = new String[sizes.length() + 1];
            sizeLabels[0] = message;
            for (int i = 0; i < sizes.length(); i++) {
                try {
                    String name = sizes.getJSONObject(i).getString("name");
                    sizeLabels[i + 1] = name;
                    sizeNames.add(name);
                } catch (JSONException e) {
                    DeviceUtil.logException(e);
                }
            }
        }
        return sizeNames;
    }

}
