/*
 * Shows each FilterValue as a toggle labelled with its name and count, and writes toggle changes
 * back into the value's selected flag. In multi-select mode each toggle maps straight onto its own
 * value. In single-select mode the adapter keeps the one chosen value in selectedFacet and clears
 * the previous value's flag. It then calls notifyDataSetChanged so every visible row re-binds from
 * the model and updates its toggle. Rows are recycled through a holder in the view tag, and the
 * context must be an Activity.
 */
package com.jd.jdsports.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import com.jd.jdsports.ui.QuickToggleButton;
import com.jd.jdsports.womens.R;
import com.shop.app.model.content.FilterValue;

import java.util.List;

public class FacetValueAdapter extends ArrayAdapter {
    private Context context;
    private List<FilterValue> facets = null;
    private boolean singleSelect;
    public FilterValue selectedFacet = null;

    public FacetValueAdapter(Context context, List<FilterValue> facets, boolean singleSelect) {
        super(context, R.layout.facet_value_list_item);
        this.context = context;
        this.facets = facets;
        this.singleSelect = singleSelect;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        FacetValueViewHolder holder;
        if (row == null) {
            Activity activity = (Activity) context;
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(R.layout.facet_value_list_item, parent, false);
            holder = new FacetValueViewHolder();
            holder.toggle = (QuickToggleButton) row.findViewById(R.id.facet_value_toggle);
            row.setTag(holder);
        }
        else {
            holder = (FacetValueViewHolder) row.getTag();
        }

        final FilterValue facet = getFacet(position);
        // For example a value named Red with count 12 is labelled "Red (12)".
        String displayName = facet.getDisplayName() + " (" + facet.getCount() + ")";
        // setAllCaps only exists from API 14, so the call is skipped on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            holder.toggle.setAllCaps(false);
        }
        holder.toggle.setText(displayName);
        // The on and off texts are given the same label so the toggle reads the same whether
        // checked or not.
        holder.toggle.setTextOn(displayName);
        holder.toggle.setTextOff(displayName);

        // The listener is replaced before setChecked below, so on a recycled row a state change is
        // handled for this row's value rather than for the value the row showed before.
        holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (singleSelect) {
                    if (isChecked) {
                        // Checking the value that is already selected changes nothing and skips
                        // the refresh.
                        if (!facet.equals(selectedFacet)) {
                            facet.setSelected(true);
                            if (selectedFacet != null) {
                                selectedFacet.setSelected(false);
                            }
                            selectedFacet = facet;
                            // Re-binding every row lets the previously selected toggle pick up its
                            // cleared flag and uncheck.
                            notifyDataSetChanged();
                        }
                    }
                    else {
                        facet.setSelected(false);
                        // Unchecking the selected value leaves nothing selected, so checking it
                        // again selects it.
                        if (facet.equals(selectedFacet)) {
                            // Only the tracked value is cleared here; unchecking some other value
                            // leaves selectedFacet as it was.
                            selectedFacet = null;
                        }
                        notifyDataSetChanged();
                    }
                }
                else {
                    facet.setSelected(isChecked);
                }
            }
        });
        // The toggle is set from the model, and this fires the new listener only when the checked
        // state actually changes.
        holder.toggle.setChecked(facet.isSelected());

        return row;
    }

    static class FacetValueViewHolder {
        QuickToggleButton toggle;
    }

    public int getCount() {
        // Requires facets to be non-null.
        return facets.size();
    }

    public Object getItem(int pos) {
        return getFacet(pos);
    }

    public FilterValue getFacet(int position) {
        return facets.get(position);
    }

    public long getItemId(int pos) {
        return pos;
    }
}
