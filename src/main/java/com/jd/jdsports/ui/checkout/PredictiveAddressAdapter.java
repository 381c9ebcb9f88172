package com.jd.jdsports.ui.checkout;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.app.sdk.model.customer.Address3;
import com.app.sdk.model.customer.CustomerAccount;
import com.d.a.callback.ItemsCallback;

import java.util.List;

/**
 * Address suggestions for the predictive address field. Typing searches the server; each
 * suggestion is either refined further or selected (retrieved in full) by the order details.
 */
public class PredictiveAddressAdapter extends ArrayAdapter<Address3> implements ItemsCallback {

    /**
     * The text of the last search. The same text is not searched again, so a refined search for
     * it keeps its results when the field is given that text back.
     */
    private String lastQuery;

    /**
     * Starts the search for new typed text on the main thread; the reply fills the list through
     * onItems, which updates the open suggestion list.
     */
    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            return new FilterResults();
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (constraint != null && !constraint.toString().equals(lastQuery)) {
                searchAddresses(constraint.toString(), null);
            }
        }
    };

    public PredictiveAddressAdapter(Context context) {
        super(context, android.R.layout.simple_dropdown_item_1line);
    }

    /**
     * Searches for the query; lastId narrows it to the suggestion being refined.
     */
    public void searchAddresses(String query, String lastId) {
        lastQuery = query;
        CustomerAccount.getInstance().changePassword(this, query, lastId);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public void onItems(boolean success, List<Address3> items) {
        clear();
        if (success && items != null) {
            addAll(items);
        }
    }

    @Override
    public void onItem(boolean success, Address3 item) {
    }
}
