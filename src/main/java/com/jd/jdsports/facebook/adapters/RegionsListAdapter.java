/*
 * Backs a list view with a JSON array of regions, showing each element's "name" string in one row.
 * Rows reuse their views through a ViewHolder kept in each view's tag.
 */
package com.jd.jdsports.facebook.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jd.jdsports.womens.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegionsListAdapter extends BaseAdapter {

    /**
     * This must be an Activity, because getView casts it to inflate rows.
     */
    private Context context;
    int layoutId;
    private JSONArray regions;

    public RegionsListAdapter(Context context, int layoutResourceId, JSONArray regions) {
    	this.context = context;
    	this.layoutId = layoutResourceId;
    	this.regions = regions;
    }
	
	@Override
	public int getCount() {
		// One row per array element; regions must not be null.
		return regions.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the region object at position, or null when it cannot be read.
		return getRegion(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final ViewHolder holder;

        if (view == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            view = inflater.inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView)view.findViewById(R.id.face_jd_regions_list_item_name);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }
        
        //Populate the views
        try {
			// A non-object element or a missing "name" is printed and skipped, so a recycled row
			// keeps the name it showed before.
			JSONObject region = regions.getJSONObject(position);
			holder.name.setText(region.getString("name"));
        } catch(Exception e) {
        	e.printStackTrace();
        }
        
        return view;
    }
    
    public JSONObject getRegion(int position) {
    	JSONObject object = null;
    	try {
			// An index out of range or a non-object value throws here, and null is returned
			// instead.
			object = regions.getJSONObject(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return object;
    }

    public static class ViewHolder {
        TextView name;
    }
}
