/*
 * Lists the facet selections applied to a search, one row each with a label and a delete button.
 * getCount, getItem and getView read the list passed to the constructor rather than ArrayAdapter's
 * own storage, which the constructor leaves empty. A delete tap removes that facet through
 * SearchManager2 and then calls the CompleteListener.
 */
package com.jd.jdsports.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import com.jd.jdsports.callbacks.CompleteListener;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.womens.R;
import com.shop.app.model.content.SearchManager2;

import java.util.List;

/**
 * Adapter to show a list of the selected facets (aka filtered options)
 */
public class SelectedFacetAdapter extends ArrayAdapter {
    /**
     * Must be an Activity, since getView casts it to get a layout inflater.
     */
    private Context context;
    private int layoutResId;
    private List<com.shop.app.model.content.FacetSelection> facets = null;
    private CompleteListener filterController;

    /**
     * The super call gets no items, which is why getCount and getItem are overridden to use
     * facets.
     */
    public SelectedFacetAdapter(Context context, int layoutResId, CompleteListener filterController, List<com.shop.app.model.content.FacetSelection> facets) {
        super(context, layoutResId);
        this.layoutResId = layoutResId;
        this.context = context;
        this.facets = facets;
        this.filterController = filterController;
    }

    @Override
    public Object getItem(int position) {
        return getFacet(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectedFacetViewHolder holder;
        View v = convertView;

        // Inflation and view lookups happen only for a new row; a recycled row returns its holder
        // from the tag.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            v = inflater.inflate(layoutResId, parent, false);

            holder = new SelectedFacetViewHolder();
            holder.label = (CustomTextView) v.findViewById(R.id.selected_facet_list_item_text);
            holder.deleteButton = (ImageButton) v.findViewById(R.id.selected_facet_list_item_delete_button);

            v.setTag(holder);
        } else {
            holder = (SelectedFacetViewHolder) v.getTag();
        }

        final com.shop.app.model.content.FacetSelection facet = getFacet(position);
        String title = "";

        // For example name "Colour" and display name "Red" give "Colour: Red", while a null name
        // gives just "Red".
        if (facet.getName() != null) {
            title = facet.getName() + ": ";
        }

        title += facet.getDisplayName();

        holder.label.setText(title);
        // Replaced on each bind so the handler captures this row's facet; the tap does not edit
        // the facets list held here.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchManager2.getInstance().removeFacetValue(facet);
                filterController.onComplete();
            }
        });

        return v;
    }

    @Override
    public int getCount() {
        return facets.size();
    }

    public com.shop.app.model.content.FacetSelection getFacet(int position) {
        return facets.get(position);
    }

    static class SelectedFacetViewHolder
    {
        CustomTextView label;
        ImageButton deleteButton;
    }
}
