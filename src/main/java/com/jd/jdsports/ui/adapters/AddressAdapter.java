package com.jd.jdsports.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.womens.R;

import java.util.List;

import org.json.JSONObject;

/**
 * List adapter for address options
 */
public class AddressAdapter extends BaseAdapter {

    private Context context;
    int layoutId;
    private List<JSONObject> addresses;

    /**
     * Holds the child views of a row for faster access
     */
    public static class AddressTextHolder {
        CustomTextView nameView;
    }

    /**
     * context must be an Activity, because getView casts it to inflate rows.
     */
    public AddressAdapter(Context context, int layoutId, List<JSONObject> addresses) {
        this.context = context;
        this.layoutId = layoutId;
        this.addresses = addresses;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        AddressTextHolder holder;
        /*  If null create a new view from the layout given in 'layoutId'. The holder is stored
        in the view's tag so findViewById() does not have to be called again on reuse.  */
        if (view == null) {
            view = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            holder = new AddressTextHolder();
            holder.nameView = (CustomTextView) view.findViewById(R.id.address_option_name);
            view.setTag(holder);
        } else { // Restore the reused view and its child list item references.
            holder = (AddressTextHolder) view.getTag();
        }

        try {
            // getString throws when address1 is missing. The catch below logs the exception and
            // the row keeps its current text.
            String option = addresses.get(position).getString("address1");
            String value = "" + option;
            holder.nameView.setText(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }


    @Override
    public Object getItem(int position) {
        return getAddress(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getCount() {
        // addresses must not be null.
        return addresses.size();
    }


    public JSONObject getAddress(int i) {
        return addresses.get(i);
    }

}
