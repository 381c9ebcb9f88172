/*
 * Keeps one shared, paged list of chapter CardItems loaded through SocialAPI, plus a cached terms
 * HTML string, and receives both replies through one ResponseListener. loadChapters requests the
 * next page, and onResponse appends it for code 76. loadTerms fetches once, and onResponse caches
 * the result for code 77. reset rewinds paging and empties the list but keeps the terms cache.
 */
package com.app.core.model.tile.chapters;

import com.d.a.api.SocialAPI;
import com.d.a.callback.DualCallback;
import com.d.a.callback.ResponseListener;
import com.d.a.callback.ResultCallback;
import com.app.sdk.error.ApiResult;
import com.d.a.f.tile.CardItem;
import com.d.a.request.ApiResponse;
import com.d.a.request.JsonResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterListLoader implements ResponseListener {

    /**
     * Created lazily by getInstance, so every caller shares the same list and paging state.
     */
    private static ChapterListLoader instance=null;

    private List<CardItem> chapters;
    /**
     * Advanced by pageSize when a request is sent, not when it returns: the first call asks for
     * offset 0 and the second for 50, even if the first has not answered.
     */
    private int offset=0;
    private int pageSize=50;
    /**
     * Set false once a page holds fewer than pageSize items, e.g. 30 of 50; a last page of exactly
     * 50 leaves it true until an empty page follows.
     */
    private boolean hasMore=true;

    private DualCallback termsCallback;
    private ResultCallback listener;
    private String termsHtml;

    protected ChapterListLoader() {
    }

    public static ChapterListLoader getInstance() {
        if (instance == null) {
            instance = new ChapterListLoader();

        }
        return instance;
    }

    public void loadChapters(ResultCallback listener) {

        // Each call replaces the listener, so a page reply goes to whoever called most recently.
        this.listener=listener;
        SocialAPI.getInstance().requestMyStories(this,offset,pageSize);
        offset=offset+pageSize;
    }

    public void loadTerms(DualCallback termsCallback) {
        this.termsCallback=termsCallback;
        // Once the terms are cached, the answer comes synchronously and no request is sent.
        if (termsHtml==null) {
            SocialAPI.getInstance().requestCampaignApp(this);
        } else {
            this.termsCallback.onSuccess(true,termsHtml,null);
        }
    }

    @Override
    public void onResponse(ApiResponse response) {
        if(response.error==null) {
            if (response.code == 76) {
                try {
                    JSONArray jsonArray = ((JsonResponse)response).getJsonObject().getJSONArray("chapters");

                    if (chapters==null) {
                        chapters=new ArrayList<CardItem>();
                    }

                    // If a JSONException occurs partway through, the items already added stay in
                    // the list and hasMore is left unchanged.
                    for(int i = 0 ; i < jsonArray.length() ; i++){
                        CardItem item = new CardItem(jsonArray.getJSONObject(i));
                        chapters.add(item);
                    }
                    if(jsonArray.length()<pageSize) {
                        hasMore=false;
                    }
                } catch (JSONException e) {
                    listener.onResult(false, new ApiResult(0,"JSON Exception"));
                    return;
                }
                listener.onResult(true,null);
            } else if (response.code == 77) {
                try {
                    JSONObject jsonObject = ((JsonResponse) response).getJsonObject().getJSONObject("config");
                    termsHtml=jsonObject.getString("termsHTML");
                } catch (JSONException e) {
                    termsCallback.onSuccess(false, null,new ApiResult(0, "JSON Exception"));
                    return;
                }
                termsCallback.onSuccess(true, termsHtml, null);
            }
        } else if (response.code == 76) {
            listener.onResult(false, new ApiResult(0, response.getMessage()));
        } else {
            // Any failed reply other than code 76 goes to the terms callback, with a fixed message
            // instead of the reply's own.
            termsCallback.onSuccess(false,null,new ApiResult(0, "JSON Exception"));
        }
    }

    /**
     * termsHtml is kept, so the terms are not fetched again after a reset.
     */
    public void reset() {
        offset=0;
        hasMore=true;
        if (chapters!=null) {
            chapters.clear();
        }
    }

    public List<CardItem> getChapters() {
        return chapters;
    }

    public boolean hasMore() {
        return hasMore;
    }

}
