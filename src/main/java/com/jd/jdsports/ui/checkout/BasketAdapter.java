/*
 * Binds each product object of a JSON array to a basket row, showing the name, the joined option
 * values, the formatted unit price and the quantity. The row's + and - buttons call the shared
 * BasketFragment instance. Each call passes the row position, the promo flag and the group index
 * given at construction, so the fragment can tell which product array the position refers to. The
 * adapter itself never changes the array. In read-only mode the buttons are hidden.
 */
package com.jd.jdsports.ui.checkout;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.womens.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows of the basket: one cart product each, with its options, unit price and quantity. The + and
 * - buttons change the quantity through the basket screen; a quantity of 1 taken down removes the
 * line.
 */
public class BasketAdapter extends BaseAdapter {

    private Context context;
    private int layoutResId;
    private JSONArray products;
    /**
     * Passed back unchanged, together with groupIndex, on every quantity change.
     */
    private boolean promo;
    /**
     * Index of the promotion group the products belong to, -1 for plain cart products.
     */
    private int groupIndex;
    /**
     * When true the quantity buttons are hidden, though their click listeners are still set.
     */
    private boolean readOnly;

    /**
     * The context must be an Activity, because getView inflates rows with its inflater.
     */
    public BasketAdapter(Context context, int layoutResId, JSONArray products, boolean promo, int groupIndex, boolean readOnly) {
        this.context = context;
        this.layoutResId = layoutResId;
        this.products = products;
        this.promo = promo;
        this.groupIndex = groupIndex;
        this.readOnly = readOnly;
    }

    @Override
    public int getCount() {
        return products.length();
    }

    @Override
    public Object getItem(int position) {
        // opt returns null, rather than throwing, for a position outside the array.
        return products.opt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled and a new view is inflated only when none is offered, so every view
        // must be set again on each call.
        if (convertView == null) {
            LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
            convertView = layoutInflater.inflate(layoutResId, parent, false);
        }

        CustomTextView name = (CustomTextView) convertView.findViewById(R.id.basket_list_item_name);
        CustomTextView options = (CustomTextView) convertView.findViewById(R.id.basket_list_item_options);
        CustomTextView price = (CustomTextView) convertView.findViewById(R.id.basket_list_item_price);
        CustomTextView quantity = (CustomTextView) convertView.findViewById(R.id.basket_list_item_quantity);
        View decrease = convertView.findViewById(R.id.basket_list_item_decrease_button);
        View increase = convertView.findViewById(R.id.basket_list_item_increase_button);

        // A missing or mistyped field throws inside this block. The exception is only logged, and
        // any views not yet set keep whatever a recycled row showed before.
        try {
            JSONObject product = products.getJSONObject(position);
            name.setText(product.getString("name"));

            // Option values such as the size, shown as "Size: 9".
            String optionText = "";
            JSONObject optionValues = product.optJSONObject("optionValues");
            if (optionValues != null) {
                Iterator<String> keys = optionValues.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Pairs after the first are preceded by ", ", e.g. Size 9 and Colour Black
                    // give "Size: 9, Colour: Black", in the order the keys iterate.
                    optionText += (optionText.length() > 0 ? ", " : "") + key + ": " + optionValues.getString(key);
                }
            }
            options.setText(optionText);

            JSONObject unitPrice = product.getJSONObject("unitPrice");
            price.setText(DeviceUtil.formatPrice(context, unitPrice.getString("amount"), unitPrice.getString("currency"), false));
            quantity.setText(String.valueOf(product.getInt("quantity")));
        } catch (JSONException e) {
            DeviceUtil.logException(e);
        }

        decrease.setVisibility(readOnly ? View.GONE : View.VISIBLE);
        increase.setVisibility(readOnly ? View.GONE : View.VISIBLE);
        // Listeners are replaced on each bind, so a recycled row reports its current position
        // rather than the one it was first built for.
        decrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasketFragment.getInstance().decreaseQuantity(position, promo, groupIndex);
            }
        });
        increase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasketFragment.getInstance().increaseQuantity(position, promo, groupIndex);
            }
        });

        return convertView;
    }
}
