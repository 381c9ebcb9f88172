/*
 * Shows a list of strings as settings rows, one title per row, taken from the list passed to the
 * constructor; ArrayAdapter's own storage stays empty, so getCount, getItem and getTitle all read
 * that list.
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

import java.util.List;

public class SettingsListAdapter extends ArrayAdapter {
    private Context context;
    private int layoutResId;
    private List<String> items = null;

    /**
     * The raw List is stored as List<String>, so an element that is not a String throws
     * ClassCastException when getTitle returns it.
     */
    public SettingsListAdapter(Context context, int layoutResId, List items) {
        super(context, layoutResId);
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
    }

    @Override
    public Object getItem(int position) {
        return getTitle(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingsViewHolder holder;
        View v = convertView;

        if (convertView == null) {
            // Casting requires the context to be an Activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            v = inflater.inflate(layoutResId, parent, false);

            holder = new SettingsViewHolder();
            holder.title = (CustomTextView) v.findViewById(R.id.settings_list_item_title);

            v.setTag(holder);
        } else {
            holder = (SettingsViewHolder) v.getTag();
        }

        String title = getTitle(position);

        // A null title leaves the label as it was, so a recycled row keeps the text it last
        // showed.
        if (title != null) {
            holder.title.setText(title);
        }

        return v;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public String getTitle(int position) {
        return items.get(position);
    }

    static class SettingsViewHolder
    {
        CustomTextView title;
    }
}
