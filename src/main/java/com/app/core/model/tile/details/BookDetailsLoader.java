/*
 * Pages through story chapters with SocialAPI.requestStories, 24 at a time, appending each page to
 * one shared list held by a lazily created singleton. loadDetails sends the request and moves the
 * offset on at once. onResponse stores the title, appends the items, updates hasMore and reports
 * through the DualCallback's onFail method with true or false.
 */
package com.app.core.model.tile.details;

import com.d.a.api.SocialAPI;
import com.d.a.callback.DualCallback;
import com.d.a.callback.ResponseListener;
import com.app.sdk.error.ApiResult;
import com.d.a.f.tile.CardItem;
import com.d.a.request.ApiResponse;
import com.d.a.request.JsonResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDetailsLoader implements ResponseListener {

    private static BookDetailsLoader instance=null;

    private List<CardItem> chapters;
    private int offset=0;
    /**
     * A page shorter than this ends paging; e.g. 10 items sets hasMore to false.
     */
    private int pageSize=24;
    private boolean hasMore=true;

    private DualCallback termsCallback;

    /**
     * Overwritten by each page's title.
     */
    private String title;

    protected BookDetailsLoader() {
    }

    public static BookDetailsLoader getInstance() {
        if (instance == null) {
            instance = new BookDetailsLoader();

        }
        return instance;
    }

    public void reset() {
        offset=0;
        hasMore=true;
        if (chapters!=null) {
            chapters.clear();
        }
    }

    public void loadDetails(DualCallback termsCallback) {
        this.termsCallback=termsCallback;
        SocialAPI.getInstance().requestStories(this,offset,pageSize);
        // The offset moves before the reply arrives, so two calls in a row ask for 0 and then 24.
        offset=offset+pageSize;
    }


    @Override
    public void onResponse(ApiResponse response) {
        if(response.error==null) {
            try {
                JSONObject jsonObj = ((JsonResponse)response).getJsonObject();
                title=jsonObj.getString("title");
                JSONArray jsonArray = jsonObj.getJSONArray("chapters");

                if (chapters==null) {
                    chapters=new ArrayList<CardItem>();
                }

                for(int i = 0 ; i < jsonArray.length() ; i++){
                    CardItem item = new CardItem(jsonArray.getJSONObject(i));
                    chapters.add(item);
                }
                if(jsonArray.length()<pageSize) {
                    hasMore=false;
                }
                // onFail is also the reporting method for success, called with true and no result.
                termsCallback.onFail(true, null);
            } catch (JSONException e) {
                termsCallback.onFail(false, new ApiResult(0,"JSON Exception"));
            }
        } else {
            termsCallback.onFail(false, new ApiResult(0, response.getMessage()));
        }
        // Cleared after every reply, so each loadDetails call must supply its own callback.
        termsCallback=null;
    }

    public List<CardItem> getChapters() {
        return chapters;
    }

    public boolean hasMore() {
        return hasMore;
    }
}
