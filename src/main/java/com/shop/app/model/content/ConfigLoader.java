/*
 * Requests the app's navigation configuration and hands its parts to one registered callback.
 * register stores the ListingCallback and starts the request through NavigationAPI, passing this
 * object as the listener. onResponse handles only code 2: it pulls capabilities, splash content,
 * menu, title, name and the first banner set's holders out of the JSON and passes them to
 * onListing. One instance is shared through getInstance, and each register call replaces the
 * callback that the next response goes to. After a successful parse it also switches
 * CampaignManager on or off from the same JSON.
 */
package com.shop.app.model.content;

import com.d.a.api.NavigationAPI;
import com.d.a.callback.ListingCallback;
import com.d.a.callback.ResponseListener;
import com.d.a.feed.CampaignManager;
import com.d.a.request.ApiResponse;
import com.d.a.request.JsonResponse;
import com.app.sdk.error.ApiResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigLoader implements ResponseListener{

    /**
     * Created on the first getInstance call; every caller then shares this one object.
     */
    private static ConfigLoader instance = null;

    /**
     * Set by register; a response is delivered to whichever callback was registered last.
     */
    private ListingCallback callback;

    protected ConfigLoader(){

    }

    public static ConfigLoader getInstance(){

        if(instance == null) {
            instance = new ConfigLoader();
        }
        return instance;
    }


    /**
     * Must run before the response arrives, since onResponse reports to the callback stored here.
     */
    public void register(ListingCallback callback, String url){
        this.callback = callback;
        NavigationAPI.getInstance().loadNavigation(this, url);

    }

    @Override
    public void onResponse(ApiResponse response) {

        // Codes other than 2 are ignored in both the success and the error branch.
        if(response.error == null) {
            // navigation response
            if (response.code == 2) {

                JsonResponse jsonResponse = (JsonResponse)response;
                try {

                    JSONObject json = jsonResponse.getJsonObject();

                    // capabilities:{...},
                    JSONObject jsonCapabilities = null;
                    // isNull is true both for a missing key and for a JSON null, so capabilities,
                    // splashContent and title stay null when absent.
                    if(!json.isNull("capabilities")) {
                        jsonCapabilities = json.getJSONObject("capabilities");
                    }

                    // splashContent:[...],
                    JSONArray jsonSplashContent = null;
                    if(!json.isNull("splashContent")) {
                        jsonSplashContent = json.getJSONArray("splashContent");
                    }

                    // nav:[...],
                    JSONArray jsonMenu = json.getJSONArray("nav");

                    // title:"...",
                    String deckTitle = null;
                    if(!json.isNull("title")) {
                        deckTitle = json.getString("title");
                    }
                    // set the name of the deck
                    String deckName = "";
                    // Unlike title, a missing or null name gives an empty string rather than null.
                    if(!json.isNull("name")) {
                        deckName = json.getString("name");
                    }

                   // "bannerSets":[
                   //     {"holders": [..]
                    JSONArray jsonBanners = json.getJSONArray("bannerSets").getJSONObject(0).getJSONArray("holders");
                    // nav and bannerSets are required. If either is missing, or bannerSets is
                    // empty, the JSONException is printed below and onListing reports failure. Only
                    // the first banner set's holders are passed.
                    callback.onListing(true,jsonCapabilities, jsonSplashContent, jsonMenu, deckTitle, jsonBanners, deckName, null);

                    // optBoolean gives false when the key is missing. This runs only after
                    // onListing returns, and is skipped when parsing threw before reaching it.
                    boolean enabled = json.optBoolean("includeFaceOfJD");
                    CampaignManager.getInstance().setEnabled(enabled);

                } catch (JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onListing(false, null, null, null, null, null, null, new ApiResult(0, e.getMessage()));
                    }
                }
            }

        }else if(response.code == 2){

            if(callback != null) {
                // An error response reports failure with the response's message and no data.
                callback.onListing(false, null, null, null, null, null, null, new ApiResult(0, response.getMessage()));
            }
        }
    }
}
