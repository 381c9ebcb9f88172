/*
 * Shows the delivery methods one row each, and can switch all rows between tappable and not as a
 * whole. The rows only display the model and never change which method is selected.
 */
package com.jd.jdsports.ui.checkout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.app.core.model.payment.DeliveryMethod;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.womens.R;

import java.util.List;

/**
 * The delivery methods offered for the basket: name, description, price and a tick for the method
 * the server marks as selected.
 */
public class DeliveryAdapter extends BaseAdapter {

    private Context context;
    private int layoutResId;
    private List<DeliveryMethod> methods;
    /**
     * Starts true, so rows take taps until setSelectable(false) is called.
     */
    private boolean selectable = true;

    public DeliveryAdapter(Context context, int layoutResId, List<DeliveryMethod> methods) {
        this.context = context;
        this.layoutResId = layoutResId;
        this.methods = methods;
    }

    /**
     * Rows take taps only while selectable.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        // Redraws the list so that it asks isEnabled again for the rows on screen.
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
        // Gives the same answer for every position: either all rows are enabled or none are.
        return selectable;
    }

    @Override
    public int getCount() {
        return methods.size();
    }

    @Override
    public Object getItem(int position) {
        return methods.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled view is given. Every field is set again below, so a
        // reused row never shows a stale method.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        }

        // The checkbox mirrors the method's selected flag from the server; ticking it here does
        // not change the model.
        DeliveryMethod method = methods.get(position);
        ((CustomTextView) convertView.findViewById(R.id.delivery_option_list_item_name)).setText(method.getName());
        ((CustomTextView) convertView.findViewById(R.id.delivery_option_list_item_description)).setText(method.getDescription());
        ((CustomTextView) convertView.findViewById(R.id.delivery_option_list_item_price)).setText(DeviceUtil.formatPrice(context, method.getCost(), method.getCurrency(), true));
        ((CheckBox) convertView.findViewById(R.id.delivery_option_selected)).setChecked(method.isSelected());

        return convertView;
    }
}
