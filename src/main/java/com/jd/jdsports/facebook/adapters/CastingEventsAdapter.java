/*
 * Backs a list view with a JSON array of casting events: one row per array element, showing the
 * element's "name" string. Rows are recycled through a ViewHolder kept in each view's tag.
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

public class CastingEventsAdapter extends BaseAdapter {

    /**
     * This must be an Activity, because getView casts it to get a layout inflater.
     */
    private Context context;
    int layoutId;
    private JSONArray events;

    public CastingEventsAdapter(Context context, int layoutResourceId, JSONArray events ) {
    	this.context = context;
    	this.layoutId = layoutResourceId;
    	this.events = events;
    }
	
	@Override
	public int getCount() {
		// One row per element; events must not be null.
		return events.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the JSONObject at position, or null when getEvent cannot read one there.
		return getEvent(position);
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
            // A new row is inflated only when the list has no recycled view to reuse; the holder
            // saves repeated findViewById calls.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            view = inflater.inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.eventName = (TextView)view.findViewById(R.id.face_jd_casting_events_event_name);
            holder.eventDates = (TextView)view.findViewById(R.id.face_jd_casting_events_event_dates);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }
        
        //Populate the views
        try {
			// If the element is not an object or has no "name", the exception is printed and
			// setText is skipped, so a recycled row keeps its previous text.
			JSONObject event = events.getJSONObject(position);
			holder.eventName.setText(event.getString("name"));
        } catch(Exception e) {
        	e.printStackTrace();
        }
        
        return view;
    }
    
    public JSONObject getEvent(int position) {
    	JSONObject object = null;
    	try {
			// getJSONObject throws for an index out of range or a non-object value; both cases end
			// up returning null.
			object = events.getJSONObject(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return object;
    }

    public static class ViewHolder {
        TextView eventName;
        TextView eventDates;
    }
}
