/*
 * Binds each tagged product of a look to a row and turns the row's buttons into calls on the
 * ProductCallback. The size spinner is filled from the product's sorted options, and its selection
 * enables or greys out the basket button. A basket click maps the chosen label back to a SKU
 * through findSku. A wishlist click builds a size picker dialog from the size names and hands the
 * picked size to addToWishList, which saves either through a server list or to the local default
 * list. The context must be an Activity, because its inflater is used.
 */
package com.jd.jdsports.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.app.sdk.error.ApiResult;
import com.d.a.callback.LoadCallback;
import com.jd.jdsports.CustomerApplication;
import com.jd.jdsports.callbacks.ProductCallback;
import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.image.ProductListImageView;
import com.jd.jdsports.womens.R;
import com.shop.app.model.content.ProductTag;
import com.shop.product.model.ProductDetails;
import com.shop.app.data.wishlist.WishListItem;
import com.shop.app.data.wishlist.WishListManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row per ProductTag with an image, price, a size spinner, and basket and wishlist buttons.
 * sizeAdapter, sizeDialog and imageHelper are single fields shared by all rows, and each bind or
 * selection overwrites them. The basket takes the SKU of the size its own row's spinner shows.
 */
public class GetTheLookAdapter extends BaseAdapter {
    private Context context;
    private List<ProductTag> products = null;
    private boolean highDensity = true;
    private ProductCallback actionListener;
    /**
     * Reassigned on each bind; each spinner keeps the adapter it was given through setAdapter, so
     * overwriting this field does not change rows already bound.
     */
    private ArrayAdapter<String> sizeAdapter;
    /**
     * Assigned on each wishlist click and read later by addToWishList, so it refers to the most
     * recently opened dialog.
     */
    private com.jd.jdsports.ui.productdetail.materialsizedialog.SizePickerDialog sizeDialog;
    private com.jd.jdsports.util.image.ResizedImageUrls imageHelper;
    int layoutId;
    public GetTheLookAdapter(Context context, int resourceId, List<ProductTag> products, ProductCallback actionListener) {
        this.context = context;
        layoutId = resourceId;
        this.products = products;
        this.actionListener = actionListener;

        // Only screens denser than DENSITY_HIGH (240 dpi), such as xhdpi at 320, keep highDensity
        // true; 240 and below turn it off.
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            highDensity = false;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final ProductViewHolder holder;
        if (row == null) {
            Activity activity = (Activity) context;
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(layoutId, parent, false);
            holder = new ProductViewHolder();
            holder.image = (ProductListImageView) row.findViewById(R.id.get_the_look_product_list_item_image);
            holder.name = (CustomTextView) row.findViewById(R.id.get_the_look_product_details_summary_name);
            holder.price = (CustomTextView) row.findViewById(R.id.get_the_look_product_details_summary_price);
            holder.salePrice = (CustomTextView) row.findViewById(R.id.get_the_look_product_details_sale_summary_price);
            holder.sizeSpinner = (Spinner) row.findViewById(R.id.get_the_look_product_detail_size_button);
            holder.basketButton = (CustomButton) row.findViewById(R.id.get_the_look_product_detail_basket_button);
            holder.wishlistButton = (CustomButton) row.findViewById(R.id.get_the_look_product_detail_wishlist_button);
            row.setTag(holder);
        }
        else {
            holder = (ProductViewHolder) row.getTag();
        }

        // Name and price come from the ProductTag itself; image, SKU and size options come from
        // its nested ProductDetails.
        ProductTag item = products.get(position);
        final ProductDetails details = item.getProduct();
        imageHelper = new com.jd.jdsports.util.image.ResizedImageUrls(details.getMainImage(), highDensity);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        String image = imageHelper.getPrimaryUrl();
        // With no URL nothing is loaded and the image view is not cleared.
        if (image != null) {
            com.jd.jdsports.util.image.ImageLoader.loadImage(context, image, holder.image);
        }

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the image passes the product-level SKU from ProductDetails; size-level
                // SKUs come only from findSku.
                actionListener.onItemSelected(details.getSku());
            }
        });
        holder.name.setText(item.getName());

        if (item.isDiscounted()) {
            // show previous price and sale price
            holder.price.setText(DeviceUtil.formatPrice(context, item.getPreviousPrice(), item.getCurrency(), false));
            // The strike-through flag is ORed in and stays on the recycled view. The plain-price
            // branch therefore clears the strike-through flag and hides the sale price.
            holder.price.setPaintFlags(holder.price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.salePrice.setText(DeviceUtil.formatPrice(context, item.getPrice(), item.getCurrency(), false));
            holder.salePrice.setVisibility(View.VISIBLE);
        }
        else {
            // show price
            holder.price.setPaintFlags(holder.price.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.price.setText(DeviceUtil.formatPrice(context, item.getPrice(), item.getCurrency(), false));
            holder.salePrice.setVisibility(View.GONE);
        }

        // populate size spinner
        String[] sizes = null;
        // sizeNames holds only real option names, without the prompt, and is captured by the
        // spinner and wishlist listeners below.
        final List<String> sizeNames = new ArrayList<>();
        JSONArray array = details.getSortedOptions();
        // A single option becomes the only spinner entry, with no prompt, so position 0 is a real
        // size.
        if (array.length() == 1) {
            try {
                sizes = new String[1];
                JSONObject obj = array.getJSONObject(0);
                String name = obj.getString("name");
                sizes[0] = name;
                sizeNames.add(name);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        else {
            // add a 'select size' option
            sizes = new String[array.length() + 1];
            sizes[0] = context.getResources().getString(R.string.product_size_select_button_text);
            for (int o = 0; o < array.length(); o++) {
                try {
                    JSONObject obj = array.getJSONObject(o);
                    String name = obj.getString("name");
                    sizes[o+1] = name;
                    sizeNames.add(name);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        sizeAdapter = new ArrayAdapter<String>(context, R.layout.option_spinner_list_item, sizes);
        sizeAdapter.setDropDownViewResource(R.layout.option_spinner_list_item_drop_down);
        holder.sizeSpinner.setAdapter(sizeAdapter);
        // Resets the selection on every bind so a recycled row does not keep the previous
        // product's size.
        holder.sizeSpinner.setSelection(0);
        holder.sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // When there is a prompt, any entry past 0 is a real size.
                if (position != 0) {
                    holder.basketButton.setEnabled(true);
                    holder.basketButton.setBackgroundColor(context.getResources().getColor(R.color.product_detail_basket_button_enabled_background_colour));
                    holder.basketButton.setTextColor(context.getResources().getColor(R.color.product_detail_basket_button_enabled_text_colour));
                } else {
                    // A single option means there is nothing to pick, so that entry is used as the
                    // size straight away. No options leave only the prompt.
                    if (sizeNames.size() == 1) {
                        holder.basketButton.setEnabled(true);
                        holder.basketButton.setBackgroundColor(context.getResources().getColor(R.color.product_detail_basket_button_enabled_background_colour));
                        holder.basketButton.setTextColor(context.getResources().getColor(R.color.product_detail_basket_button_enabled_text_colour));
                    } else {
                        holder.basketButton.setEnabled(false);
                        holder.basketButton.setBackgroundColor(context.getResources().getColor(R.color.product_detail_basket_button_background_colour));
                        holder.basketButton.setTextColor(context.getResources().getColor(R.color.product_detail_basket_button_text_colour));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        holder.basketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The enabled check makes the click do nothing while no size is picked.
                if (holder.basketButton.isEnabled()) {
                    // The shown label is matched back to its option by name; if nothing matches,
                    // findSku returns null and that null SKU is passed on.
                    String size = holder.sizeSpinner.getSelectedItem().toString();
                    actionListener.onItemLoaded(findSku(size, details), details);
                }
            }
        });

        holder.wishlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets only the real size names, without the spinner's prompt, so a
                // picked index maps straight into this array.
                String[] sizes = new String[sizeNames.size()];
                for (int a = 0; a < sizeNames.size(); a++) {
                    sizes[a] = sizeNames.get(a);
                }
                // Kept in the field so addToWishList can set its loading state and dismiss it.
                sizeDialog = new com.jd.jdsports.ui.productdetail.materialsizedialog.SizePickerDialogBuilder()
                        .setContext(context)
                        .setMode(1)
                        .setCenterX(0)
                        .setCenterY(0)
                        .setRevealX(0)
                        .setRevealY(0)
                        .setTitleSuffix(details.getPrice())
                        .setProductTitle(details.getName())
                        .setTitleExtra(details.getCurrency())
                        .setSizeLabels(sizes)
                        .setSizeOptions(WishListManager.getInstance().getWishLists())
                        .setListener(new com.jd.jdsports.ui.productdetail.materialsizedialog.SizePickerDialog.OnSizeSelectedListener() {
                            @Override
                            public void onSizeSelected(int position, String wishListId) {
                                // sizes here is the array built in this click, not the spinner's
                                // entries.
                                addToWishList(sizes, position, details, wishListId);
                            }
                        })
                        .build();
                sizeDialog.show();
            }
        });

        return row;
    }

    static class ProductViewHolder {
        CustomTextView name;
        CustomTextView price;
        CustomTextView salePrice;
        CustomButton basketButton;
        CustomButton wishlistButton;
        ProductListImageView image;
        Spinner sizeSpinner;
    }

    public int getCount() {
        // Requires products to be non-null.
        return products.size();
    }

    public Object getItem(int pos) {
        // Rows are not exposed by position: getItem gives null and getItemId gives 0 for every
        // row.
        return null;
    }

    public long getItemId(int pos) {
        return 0;
    }

    /**
     * Scans the sorted options for the first name equal to the label, ignoring case, and returns
     * that option's nested product SKU, or null when none matches. A malformed option is skipped
     * and the scan goes on, so "uk 6" still matches a later option named "UK 6".
     */
    private String findSku(String sizeLabel, ProductDetails details) {
        JSONArray options = details.getSortedOptions();
        for (int a = 0; a < options.length(); a++) {
            try {
                JSONObject option = options.getJSONObject(a);
                String name = option.getString("name");
                if (name.equalsIgnoreCase(sizeLabel)) {
                    String sku = option.getJSONObject("product").getString("SKU");
                    return sku;
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A wishListId (a server list picked in the dialog) gets the product through the server, with
     * the dialog loading until the reply; no id saves to the local default list.
     */
    private void addToWishList(String[] sizes, int position, ProductDetails details, String wishListId) {
        // position indexes the dialog's size labels, so the SKU is found by the label's name, not
        // by option index.
        String sku = findSku(sizes[position], details);
        if (wishListId != null) {
            // Copied into a final local so the reply closes the dialog that started the request,
            // even if another wishlist click has replaced sizeDialog in the meantime.
            final com.jd.jdsports.ui.productdetail.materialsizedialog.SizePickerDialog dialog = sizeDialog;
            dialog.setLoading(true);
            WishListManager.getInstance().addProduct(new LoadCallback() {
                @Override
                public void onWishListUpdated(boolean success, ApiResult result) {
                    dialog.setLoading(false);
                    dialog.dismissDialog(true);
                    // One toast covers both outcomes, with the message chosen by success.
                    Toast.makeText(context, success ? R.string.product_detail_wish_list_saved : R.string.product_detail_wish_list_failed, Toast.LENGTH_SHORT).show();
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
            // The server path ends here, so the local save below runs only when no list id was
            // picked.
            return;
        }
        sizeDialog.dismissDialog(false);

        String image = imageHelper.getPrimaryUrl();
        // The item stores the size label as shown beside the SKU that findSku resolved, which may
        // be null.
        WishListItem item = new WishListItem(sku, details.getName(), sizes[position], details.getCurrency(), details.getPrice(), details.getResizedMainImage());
        // A duplicate shows the already-saved message and is not added again.
        boolean existing = WishListManager.getInstance().containsItem(item);
        if (existing) {
            Toast.makeText(context, context.getResources().getText(R.string.product_detail_wish_list_existing), Toast.LENGTH_SHORT).show();
        } else {
            WishListManager.getInstance().addItem(context, item);
            Toast.makeText(context, context.getResources().getText(R.string.product_detail_wish_list_saved), Toast.LENGTH_SHORT).show();
        }
    }
}
