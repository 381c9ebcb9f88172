/*
 * Fills a spinner with country names, each shown in lower case beside a flag drawable looked up by
 * name at run time. The closed view and every drop-down row are inflated fresh on each call and
 * filled by the same binding step. A flag hidden because no drawable matched therefore does not
 * carry over to another row.
 */
package com.jd.jdsports.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jd.jdsports.womens.R;

import java.util.List;
import java.util.Locale;

/**
 * Flag Spinner Adapter
 *
 */
public class FlagSpinnerAdapter extends ArrayAdapter<String> {
    private List<String> items;
    private Context context;

    public FlagSpinnerAdapter(Context context, int layoutResourceId, List<String> items) {
        super(context, layoutResourceId, items);
        this.items = items;
        this.context = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a new drop-down row is inflated on every call.
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = vi.inflate(R.layout.customisation_spinner_item_drop_down, parent, false);
        bindView(convertView, position);
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The closed spinner uses a different layout from the drop-down rows, but both must
        // contain the name and image ids.
        convertView = vi.inflate(R.layout.customisation_spinner_item, parent, false);
        bindView(convertView, position);
        return convertView;
    }

    private void bindView(View view, int pos) {
        TextView name = (TextView) view.findViewById(R.id.name);
        // The label uses the default locale's lower-casing, while the drawable name below uses
        // Locale.ROOT so the lookup does not depend on the device language.
        name.setText(this.items.get(pos).toLowerCase(Locale.getDefault()));
        ImageView flag = (ImageView) view.findViewById(R.id.image);

        // build flag name
        String countryName = "flag_" + items.get(pos).toLowerCase(Locale.ROOT);
        // Each run of whitespace becomes one underscore; for example "United Kingdom" becomes
        // flag_united_kingdom.
        countryName = countryName.replaceAll("\\s+", "_");
        // getIdentifier returns 0 when this package has no drawable of that name.
        int imageResource = context.getResources().getIdentifier(countryName, "drawable", context.getPackageName());

          if (imageResource != 0) {
            Drawable image = ContextCompat.getDrawable(context, imageResource);
            flag.setImageDrawable(image);
        } else {
            // With no matching drawable the image is removed from the layout, leaving only the
            // name.
            flag.setVisibility(View.GONE);
        }
    }
}
