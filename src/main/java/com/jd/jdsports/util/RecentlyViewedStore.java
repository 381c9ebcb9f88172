/*
 * Keeps search terms in a private SharedPreferences file as one JSON array string, each entry an
 * object with a searchterm field. addSearch appends a term only if no entry already holds exactly
 * the same text, and getRecentSearches turns each stored entry into a SearchTerm in insertion
 * order. Both read the array through loadArray, and the single shared instance holds no state
 * besides the file name.
 */
package com.jd.jdsports.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.shop.product.model.SearchTerm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recently viewed search terms persistence
 */
public class RecentlyViewedStore {

    private final String prefsName = "RecentlyViewedPrefsFile";
    /**
     * Created lazily by getInstance on its first call.
     */
    private static RecentlyViewedStore instance = null;

    protected RecentlyViewedStore() {
    }

    public static RecentlyViewedStore getInstance() {
        if (instance == null) {
            instance = new RecentlyViewedStore();
        }
        return instance;
    }

    /**
     * Reads the whole array, appends, and writes it back with apply(), which updates memory at
     * once and disk in the background; the array grows by one per new term, with no limit applied
     * here.
     */
    public void addSearch(Context c, String item) {
        SharedPreferences pref = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();

        JSONArray searchTermList = loadArray(c);

        // Stored text that cannot be parsed is replaced by a fresh array, so the next write
        // discards it.
        if (searchTermList == null) {
            searchTermList = new JSONArray();
        }

        if (!containsTerm(searchTermList, item)) {

            JSONObject itemObject = new JSONObject();

            // If put fails, the logged error still leaves an empty object appended.
            try {
                itemObject.put("searchterm", item);
            } catch (JSONException e) {
                DeviceUtil.logException(e);
            }

            searchTermList.put(itemObject);

            edit.putString("recentlyViewed", searchTermList.toString());
            edit.apply();
        }

    }

    /**
     * Exact, case-sensitive comparison, so "Shoes" and "shoes" are stored separately; entries that
     * are not objects are logged and skipped, entries without the field are skipped, and the scan
     * continues past a match.
     */
    private boolean containsTerm(JSONArray searchTerms, String term) {
        boolean recentlyViewedContainsTerm = false;

        if (searchTerms.length() > 0) {

            for (int i = 0; i < searchTerms.length(); i++) {
                try {

                    JSONObject entry = searchTerms.getJSONObject(i);

                    if (!entry.isNull("searchterm")) {

                        String searchTerm = entry.getString("searchterm");

                        if (searchTerm.equals(term)) {
                            recentlyViewedContainsTerm = true;
                        }
                    }

                } catch (JSONException e) {
                    DeviceUtil.logException(e);
                }
            }
        }
        return recentlyViewedContainsTerm;
    }

    public List<SearchTerm> getRecentSearches(Context c) {
        List<SearchTerm> storedTerms = new ArrayList<>();

        try {
            JSONArray searchTerms = loadArray(c);
            if (searchTerms != null) {
                for (int i = 0; i < searchTerms.length(); i++) {
                    // Each element is turned into text and parsed again as an object; a bad entry
                    // ends the loop, keeping the terms read before it.
                    JSONObject json = new JSONObject(searchTerms.getString(i));
                    storedTerms.add(new SearchTerm(json));
                }
            }
        } catch (JSONException e) {
            DeviceUtil.logException(e);
        }
        return storedTerms;
    }

    /**
     * Returns null, after logging, when the stored text cannot be parsed; both callers treat null
     * as an empty list.
     */
    private JSONArray loadArray(Context c) {
        SharedPreferences pref = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String storedSearchTerms = pref.getString("recentlyViewed", "");
        JSONArray searchTerms;

        try {
            searchTerms = new JSONArray(storedSearchTerms);
        } catch (JSONException e) {
            DeviceUtil.logException(e);
            searchTerms = null;
        }
        return searchTerms;
    }

}
