/*
 * Supplies list rows that each show one FilterGroup's display name. Rows read from the list given
 * at construction, not from the ArrayAdapter's own storage, and are recycled through a holder kept
 * in the view tag.
 */
package com.jd.jdsports.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.womens.R;
import com.shop.app.model.content.FilterGroup;

import java.util.List;

public class FacetListAdapter extends ArrayAdapter {
    private int resourceId = 0;
    private Context context;
    private List<FilterGroup> facets = null;

    public FacetListAdapter(Context context, int resourceId, List facets) {
        // The superclass is given no items, so getCount, getItem and getFacet are overridden to
        // read from facets instead.
        super(context, resourceId);
        this.resourceId = resourceId;
        this.context = context;
        this.facets = facets;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        FacetViewHolder holder;
        if (row == null) {
            // Throws ClassCastException unless the adapter was built with an Activity context,
            // because that Activity's inflater is used.
            Activity activity = (Activity) context;
            LayoutInflater inflater = activity.getLayoutInflater();
            // The layout comes from the resource id passed to the constructor, and it must contain
            // facet_list_item_text.
            row = inflater.inflate(this.resourceId, parent, false);
            holder = new FacetViewHolder();
            holder.text = (CustomTextView) row.findViewById(R.id.facet_list_item_text);
            row.setTag(holder);
        }
        else {
            holder = (FacetViewHolder) row.getTag();
        }

        FilterGroup facet = getFacet(position);
        holder.text.setText(facet.getDisplayName());
        return row;
    }

    static class FacetViewHolder {
        CustomTextView text;
    }

    public int getCount() {
        // A null list reports zero rows, so the list view asks for none and getFacet is not
        // reached through it.
        return facets != null ? facets.size() : 0;
    }

    public Object getItem(int pos) {
        return getFacet(pos);
    }

    public FilterGroup getFacet(int position) {
        return facets.get(position);
    }

    public long getItemId(int pos) {
        // The position doubles as the row id.
        return pos;
    }
}
