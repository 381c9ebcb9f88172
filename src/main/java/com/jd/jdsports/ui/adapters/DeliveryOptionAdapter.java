/*
 * Shows store locations as rows of a list. getView inflates the given layout only when no recycled
 * view is offered, caches its four child views in a DeliveryOptionViewHolder kept as the view's
 * tag, and then fills the name, address, optional distance and a logo picked from the location's
 * fascia code. getCount and getItem read straight from the list passed to the constructor; the
 * list is not copied.
 */
package com.jd.jdsports.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.womens.R;
import com.app.core.model.payment.StoreLocation;

import java.util.List;

public class DeliveryOptionAdapter extends BaseAdapter {
    /**
     * Must be an Activity, because getView casts it to get a layout inflater; any other Context
     * type throws ClassCastException the first time a row is inflated.
     */
    private Context context;
    int layoutResId;
    private List<StoreLocation> deliveryOptions;

    public DeliveryOptionAdapter(Context context, int layoutResId, List<StoreLocation> deliveryOptions) {
        this.context = context;
        this.layoutResId = layoutResId;
        this.deliveryOptions = deliveryOptions;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeliveryOptionViewHolder holder;
        View v = convertView;

        // A recycled view already carries its holder in the tag, so the findViewById lookups run
        // once per inflated view rather than once per bind.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            v = inflater.inflate(layoutResId, parent, false);

            holder = new DeliveryOptionViewHolder();
            holder.nameView = (CustomTextView) v.findViewById(R.id.delivery_option_name);
            holder.addressView = (CustomTextView) v.findViewById(R.id.delivery_option_address);
            holder.distanceView = (CustomTextView) v.findViewById(R.id.delivery_option_distance);
            holder.fasciaLogo = (ImageView) v.findViewById(R.id.delivery_option_fascia_logo);

            // Storing the holder as the tag is what lets the else branch below find these cached
            // views again when the row is reused.
            v.setTag(holder);
        } else {
            holder = (DeliveryOptionViewHolder) v.getTag();
        }

        // Set fields
        StoreLocation deliveryOption = deliveryOptions.get(position);
        holder.nameView.setText(deliveryOption.getName());
        holder.addressView.setText(deliveryOption.getAddress());
        String distance = deliveryOption.getDistance();

        // Both branches set visibility, so a recycled row that showed a distance is reset here;
        // GONE rather than INVISIBLE lets the row close up the empty space.
        if (distance != null) {
            holder.distanceView.setText(distance);
            holder.distanceView.setVisibility(View.VISIBLE);
        } else {
            holder.distanceView.setVisibility(View.GONE);
        }

        // Set Fascia logo image icon
        switch (deliveryOption.getFascia()) {
            // Each listed fascia code picks its own map icon, and any other code falls to the
            // generic icon; getFascia must not return null, because a switch on a null String
            // throws NullPointerException.
            case "JD":
                holder.fasciaLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.jd_map_icon));
                break;
            case "SC":
                holder.fasciaLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.scotts_map_icon));
                break;
            case "BL":
                holder.fasciaLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.blacks_map_icon));
                break;
            case "ML":
                holder.fasciaLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.millets_map_icon));
                break;
            case "TE":
                holder.fasciaLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.tessuti_map_icon));
                break;
            case "UO":
                holder.fasciaLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.uo_map_icon));
                break;
            default:
                holder.fasciaLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.generic_map_icon));
        }

        return v;
    }

    @Override
    public int getCount() {
        return deliveryOptions.size();
    }

    @Override
    public Object getItem(int position) {
        return deliveryOptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id 0, so the id cannot tell rows apart.
        return 0;
    }

    /**
     * Fields are filled once when a row is inflated and then reused on every later bind of that
     * view.
     */
    public static class DeliveryOptionViewHolder {
        CustomTextView nameView, addressView, distanceView;
        ImageView fasciaLogo;
    }
}
