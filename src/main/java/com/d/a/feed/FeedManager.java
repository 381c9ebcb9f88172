/*
 * Keeps a list of Entry objects built page by page from profile responses, reached through a
 * lazily created instance. load stores the vote callback, clears the list when the category or
 * query changes, and asks ProfileApi for the next page from the current item count; fetchDetails
 * and addVote instead store a profile callback. Each request passes this object as listener, and
 * onResponse dispatches on the response code to append entries, build one entry or confirm a
 * submission, then reports to the callback stored last, so a later request replaces the callback
 * an earlier pending one would reach.
 */
package com.d.a.feed;

import com.app.sdk.error.ApiResult;
import com.d.a.callback.ResponseListener;
import com.app.sdk.campaign.api.ProfileApi;
import com.app.sdk.campaign.callback.ProfileCallback;
import com.app.sdk.campaign.callback.VoteCallback;
import com.d.a.request.ApiResponse;
import com.d.a.request.JsonResponse;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedManager implements ResponseListener {

    protected FeedManager() {};

    private static FeedManager instance = null;

    public static FeedManager getInstance() {
        if (instance == null) {
            instance = new FeedManager();
        }
        return instance;
    }

    /**
     * Server-reported total used by hasMore; it changes only when an entry-list response carries a
     * non-null totalCount, so reset() leaves it as it was.
     */
    private int totalCount = 0;
    private String category, query, sort, location, tag, filter;
    private int pageSize = 20;
    private List<Entry> items;
    private ProfileCallback detailListener;
    private VoteCallback listener;
    private Entry currentItem;

    private void clearItems() {
        if (items != null) {
            items.clear();
        }
    }

    /**
     * Empties the list in place, so a reference from getItems sees it emptied; tag, filter and
     * totalCount are left unchanged.
     */
    public void reset() {

        category = null;
        query = null;
        sort = null;
        location = null;
        clearItems();
    }

    public String getQuery() {
        return query;
    }

    /**
     * With a location the stored query combines both, e.g. "red" and "north" give
     * "red&location=north"; load compares its own query argument against this value, so a plain
     * query passed there counts as changed and restarts the list.
     */
    public void setQuery(String query, String location) {
        if (location != null) {
            this.query = query + "&location=" + location;
        } else {
            this.query = query;
        }
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public List<Entry> getItems() {
        return items;
    }

    /**
     * Always leaves a new empty list; clearing the old one first also empties any reference taken
     * from getItems.
     */
    public void resetItems() {

        if (items != null) {
            items.clear();
            items = null;
            items = new ArrayList<Entry>();
        } else {
            items = new ArrayList<Entry>();
        }
    }

    public Entry getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(Entry currentItem) {
        this.currentItem = currentItem;
    }

    public int getItemCount() {
        int aCount = 0;
        if (items != null) {
            aCount = items.size();
        }
        return aCount;
    }

    /**
     * True while fewer items are held than totalCount, and whenever items is null; e.g. 40 of 45
     * gives true and 45 gives false, while a non-null list with totalCount still 0 gives false.
     */
    public boolean hasMore() {
        boolean isMore = true;
        if (items != null && items.size() >= totalCount) {
            isMore = false;
        }
        return isMore;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * The offset sent is getItemCount() after any reset, so a changed category or query restarts
     * at 0 while an unchanged one continues; e.g. with 40 items held the request carries offset 40
     * and size 20.
     */
    public void load(VoteCallback aListener, String otherId, String aCategory, String aQuery, String aSort, String aTag) {
        listener = aListener;

        // a changed category or query starts a fresh list
        if (aCategory != null) {
            // A first category drops the stored query, so the query block below sees null and
            // takes its first-query branch; a changed category drops it through reset().
            if (category == null) {
                query = null;
                // Nulling rather than clearing leaves a list already obtained from getItems
                // intact; onResponse creates a fresh one.
                items = null;
                category = aCategory;
            } else if (!aCategory.equals(category)) {
                reset();
                category = aCategory;
            }
        } else {
            category = aCategory;
        }

        if (aQuery != null) {
            if (query == null) {
                items = null;
                query = aQuery;
            } else if (!query.equals(aQuery)) {
                reset();
                query = aQuery;
            }
        } else {
            query = aQuery;
        }

        // Stays null without a query; if encoding throws, the stack trace is printed and the
        // request goes out with a null query.
        String aRocQuery = null;
        if (query != null) {
            try {
                // The argument equals the stored query by now; e.g. "a b&c" encodes to "a+b%26c".
                aRocQuery = URLEncoder.encode(aQuery, "utf-8");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Sort and tag go straight to the request and are not stored, unlike category and query.
        ProfileApi.getInstance().requestProfiles(otherId, category, aRocQuery, getItemCount(), pageSize, aSort, aTag, this);
    }

    public void fetchDetails(ProfileCallback aProfileListener, String aFBID, String aDataType) {
        this.detailListener = aProfileListener;
        ProfileApi.getInstance().requestEntryProfile(aFBID, aDataType, this);
    }

    public void addVote(ProfileCallback aPCallback, String idToVoteAgainst, Entry anEntry) {
        this.detailListener = aPCallback;
        JSONObject params = new JSONObject();
        try {
            params.put("FBID", anEntry.getFbId());
            params.put("source", "android");
            params.put("emailAddress", anEntry.getEmailAddress());
            params.put("forname", anEntry.getForename());
            params.put("surname", anEntry.getSurname());
            // An empty name is replaced by forename and surname joined by a space, e.g. "first"
            // and "last" give "first last".
            if (anEntry.getName().length() > 0) {
                params.put("name", anEntry.getName());
            } else {
                params.put("name", anEntry.getForename() + " " + anEntry.getSurname());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ProfileApi.getInstance().submitVote(idToVoteAgainst, params.toString(), this);
    }

    // response codes: 69 entry list, 70 single entry, 71 submitted entry
    @Override
    public void onResponse(ApiResponse apiResponse) {
        if (apiResponse.getError() == null) {

            if (apiResponse.getCode() == 69) {
                JsonResponse response = (JsonResponse) apiResponse;
                try {
                    JSONObject res = response.getJsonObject();
                    JSONArray individuals = res.getJSONArray("entries");
                    if (!res.isNull("totalCount")) {
                        totalCount = res.getInt("totalCount");
                    }
                    // Created here when items is still null, e.g. after load dropped it for a new
                    // category or query; entries are appended, so successive pages accumulate.
                    if (items == null) {
                        items = new ArrayList<Entry>();
                    }
                    for (int i = 0; i < individuals.length(); i++) {
                        JSONObject entryJson = individuals.getJSONObject(i);
                        Entry anEntry = new Entry(entryJson, false);
                        items.add(anEntry);
                    }
                    if (listener != null) {
                        listener.onVoteResult(true, new ApiResult(0, null), null);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    if (listener != null) {
                        listener.onVoteResult(false, new ApiResult(0, ex.getMessage()), null);
                    }
                }
            } else if (apiResponse.getCode() == 70) {
                Entry anEntry = null;
                try {
                    JSONObject res = ((JsonResponse) apiResponse).getJsonObject();
                    anEntry = new Entry(res, false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Any failure building the entry, including a failed cast, reports false with a
                // null message instead of the exception text.
                if (anEntry == null) {
                    detailListener.onProfilesLoaded(false, null, new ApiResult(0, null), null);
                } else {
                    detailListener.onProfilesLoaded(true, anEntry, new ApiResult(0, null), null);
                }
            } else if (apiResponse.getCode() == 71) {
                detailListener.onEntryAdded(true, new ApiResult(0, null), null);
            }
        } else {
            if (apiResponse.getCode() == 69) {
                listener.onVoteResult(false, new ApiResult(0, apiResponse.getMessage()), null);
            } else if (apiResponse.getCode() == 70) {
                detailListener.onProfilesLoaded(false, null, new ApiResult(0, apiResponse.getMessage()), null);
            } else if (apiResponse.getCode() == 71) {
                detailListener.onEntryAdded(false, new ApiResult(0, apiResponse.getMessage()), null);
            }
        }
    }
}
