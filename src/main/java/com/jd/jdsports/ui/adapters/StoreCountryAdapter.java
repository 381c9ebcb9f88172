/*
 * Lists store countries from a JSON array as RecyclerView rows with a flag, a localized name and a
 * tick for the configured country. bindCountry reads each entry's "country" code, maps it to a
 * name string and flag resource, and compares it with FasciaConfig's getCountry2 value. Taps go
 * through CountryViewHolder, which holds the listener given at inflation and reports the row's
 * current adapter position.
 */
package com.jd.jdsports.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.womens.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the store countries list.
 */
public class StoreCountryAdapter extends RecyclerView.Adapter<StoreCountryAdapter.CountryViewHolder> {
    private Context context;
    /**
     * Held as passed; getItemCount reads its length on each call.
     */
    private JSONArray countries;
    private OnCountrySelectedListener listener;
    private final String recentlyViewed = "Recently Viewed";

    public StoreCountryAdapter(Context context, JSONArray countries, OnCountrySelectedListener listener) {
        this.context = context;
        this.countries = countries;
        this.listener = listener;
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parentView, int viewType) {
        return inflateViewHolder(parentView, viewType);
    }

    @Override
    public void onBindViewHolder(CountryViewHolder holder, int position) {
        bindCountry(holder, position);
    }

    public CountryViewHolder inflateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.store_country_list_item, viewGroup, false);
        // Each holder keeps the adapter's listener and registers itself as its row's click
        // handler.
        CountryViewHolder listItem = new CountryViewHolder(view, listener);
        return listItem;
    }

    public void bindCountry(CountryViewHolder holder, int position) {
        String countryName = "";
        try {
            // If the entry is out of range or not an object, the outer catch prints the stack
            // trace and the row keeps whatever it showed before.
            JSONObject country = countries.getJSONObject(position);
            String countryCode = null;

            // A missing or unreadable "country" is logged and leaves the code null, which the
            // switch below treats as unknown.
            try {
                countryCode = country.getString("country");
            } catch (JSONException e) {
                DeviceUtil.logException(e);
            }

            // An entry without a country code falls through to the default case
            switch (countryCode != null ? countryCode : "") {
                // Each known code sets both the name and the flag, so a recycled row is fully
                // overwritten; for example "FR" gives the France string and flag.
                case "GB":
                    countryName = context.getResources().getString(R.string.country_uk);
                    holder.flagView.setBackgroundResource(R.drawable.flag_uk);
                    break;
                case "IE":
                    countryName = context.getResources().getString(R.string.country_ireland);
                    holder.flagView.setBackgroundResource(R.drawable.flag_ireland);
                    break;
                case "FR":
                    countryName = context.getResources().getString(R.string.country_france);
                    holder.flagView.setBackgroundResource(R.drawable.flag_france);
                    break;
                case "ES":
                    countryName = context.getResources().getString(R.string.country_spain);
                    holder.flagView.setBackgroundResource(R.drawable.flag_spain);
                    break;
                case "NL":
                    countryName = context.getResources().getString(R.string.country_netherlands);
                    holder.flagView.setBackgroundResource(R.drawable.flag_netherlands);
                    break;
                case "DE":
                    countryName = context.getResources().getString(R.string.country_germany);
                    holder.flagView.setBackgroundResource(R.drawable.flag_germany);
                    break;
                case "BE":
                    countryName = context.getResources().getString(R.string.country_belgium);
                    holder.flagView.setBackgroundResource(R.drawable.flag_belgium);
                    break;
                case "DK":
                    countryName = context.getResources().getString(R.string.country_denmark);
                    holder.flagView.setBackgroundResource(R.drawable.ic_action_denmark);
                    break;
                case "IT":
                    countryName = context.getResources().getString(R.string.country_italy);
                    holder.flagView.setBackgroundResource(R.drawable.ic_action_italy);
                    break;
                case "SE":
                    countryName = context.getResources().getString(R.string.country_sweden);
                    holder.flagView.setBackgroundResource(R.drawable.ic_action_sweden);
                    break;
                case "MY":
                    countryName = context.getResources().getString(R.string.country_malaysia);
                    holder.flagView.setBackgroundResource(R.drawable.ic_action_malaysia);
                    break;
                case "AU":
                    countryName = context.getResources().getString(R.string.country_australia);
                    holder.flagView.setBackgroundResource(R.drawable.ic_action_australia);
                    break;
                default:
                    countryName = "";
                    // Resource id 0 clears the background, so an unknown code shows no flag and an
                    // empty name.
                    holder.flagView.setBackgroundResource(0);
                    break;
            }
            holder.nameView.setText(countryName);

            // Mark the currently selected country
            if (!(com.jd.jdsports.config.FasciaConfig.getInstance().getCountry2().equals(countryCode))) {
                holder.selectedIcon.setVisibility(View.GONE);
            } else {
                holder.selectedIcon.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e1) {
            // Only the outer failure is printed here; the earlier missing-code case was already
            // logged.
            e1.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return countries.length();
    }

    public static class CountryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CustomTextView nameView;
        ImageView selectedIcon, flagView;
        OnCountrySelectedListener listener;

        public CountryViewHolder(View view, OnCountrySelectedListener listener) {
            super(view);
            nameView = (CustomTextView) view.findViewById(R.id.store_country_item_name);
            selectedIcon = (ImageView) view.findViewById(R.id.store_country_list_item_selected_image);
            flagView = (ImageView) view.findViewById(R.id.store_country_flag_image);
            this.listener = listener;
            // The whole row is the click target, not just the flag or name.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // During a pending removal getAdapterPosition returns RecyclerView.NO_POSITION (-1),
            // which is passed to the listener unchanged.
            listener.onCountrySelected(getAdapterPosition());
        }
    }

    /**
     * Listener for the selected country.
     */
    public interface OnCountrySelectedListener {
        /**
         * Receives the adapter position of the tapped row, which the caller maps back into the
         * countries array.
         */
        void onCountrySelected(int position);
    }
}
