/*
 * A lazily created single instance that requests page data through InfoApi and receives each reply
 * in onResponse. Code 39 stores the pages list used by getPageId. Code 40 stores one page's
 * content in contentMap for later getContent calls. Code 83 turns snippets into StringPair items
 * for a ListCallback. Page requests share one StringCallback field and snippet requests use a
 * separate one; each is set just before its request and cleared once answered.
 */
package com.shop.app.model.content;

import com.d.a.api.InfoApi;
import com.d.a.callback.ListCallback;
import com.d.a.callback.ResponseListener;
import com.d.a.callback.StringCallback;
import com.d.a.request.ApiResponse;
import com.d.a.request.JsonResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageRepository implements ResponseListener{
    private static PageRepository instance = null;

    private JSONArray pagesArray;
    private Map<String, String> contentMap;
    /**
     * Shared by loadContent and getContent. A second page request made before the first reply
     * replaces this callback, and the next page reply of either kind goes to the newer callback.
     */
    private StringCallback callback;

    private ListCallback snippetCallback;

    protected PageRepository(){

    }

    public static PageRepository getInstance(){
        if (instance == null){
            instance = new PageRepository();
        }
        return instance;
    }

    public void loadContent(StringCallback callback, String pageID){
        this.callback = callback;
        InfoApi.getInstance().getPages(PageRepository.this, pageID);
    }

    /**
     * Returns cached content at once when present. Otherwise it returns null and starts a request,
     * and the callback later reports success, after which a second call returns the stored text.
     * The map is created here on first use.
     */
    public String getContent(StringCallback callback, String pageID){
        String content = null;
        if (contentMap == null){
            contentMap = new HashMap<>();
        }
        if (contentMap.containsKey(pageID)){
            content = contentMap.get(pageID);
        }
        else {
            this.callback = callback;
            InfoApi.getInstance().getPage(PageRepository.this, pageID);
        }
        return content;
    }

    /**
     * Scans every entry and returns the ID of the last one whose pageType equals type exactly. It
     * returns null if none matches or the pages have not loaded. A bad entry is printed and
     * skipped.
     */
    public String getPageId(String type){
        String pageId = null;
        if (pagesArray != null) {
            for (int i = 0; i < pagesArray.length(); i++) {
                try {
                    JSONObject json = pagesArray.getJSONObject(i);
                    String pageType = null;
                    if (!json.isNull("pageType")) {
                        pageType = json.getString("pageType");
                    }
                    if (pageType != null && pageType.equals(type)) {
                        if (!json.isNull("ID")) {
                            pageId = json.getString("ID");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return pageId;
    }

    @Override
    public void onResponse(ApiResponse response) {
        // Treats every successful response as a JsonResponse.
        if (response.error == null){
            JsonResponse jsonResponse = (JsonResponse) response;
            try {
                JSONObject json = jsonResponse.getJsonObject();
                if (response.code == 39){
                    // A missing pages key throws, and the catch below reports the failure.
                    pagesArray = json.getJSONArray("pages");
                    if (callback != null){
                        callback.onString(true, null);
                    }
                    callback = null;
                }
                else if (response.code == 40){
                    String id = null;
                    if (!json.isNull("ID")){
                        id = json.getString("ID");
                    }
                    String content = null;
                    if (!json.isNull("content")){
                        content = json.getString("content");
                    }
                    // Content is cached under the ID found in the reply, and success requires both
                    // the ID and content keys.
                    if (id != null && content != null){
                        contentMap.put(id, content);
                        if (callback != null){
                            callback.onString(true, null);
                        }
                    }
                    else{
                        if (callback != null){
                            callback.onString(false, "");
                        }
                    }
                    callback = null;
                }
                else if (response.code == 83){
                    String name, content;
                    // Entries missing a name or content are skipped, so the list can be shorter
                    // than the array or even empty.
                    if (!json.isNull("snippets")){
                        JSONArray a = json.getJSONArray("snippets");
                        int count = a.length();
                        List<StringPair> list = new ArrayList<>();
                        for (int i = 0; i < count; i++){
                            JSONObject j = a.getJSONObject(i);
                            if (!j.isNull("name") && !j.isNull("content")){
                                name = j.getString("name");
                                content = j.getString("content");
                                StringPair pair = new StringPair(name, content);
                                list.add(pair);
                            }
                        }
                        if (snippetCallback != null){
                            snippetCallback.onList(list);
                        }
                    }
                    else{
                        if (snippetCallback != null){
                            snippetCallback.onError2("No snippets");
                        }
                    }
                    snippetCallback = null;
                }
            } catch (JSONException e) {
                // The code picks which callback gets the parse failure, matching how success
                // replies are routed.
                if (response.code != 83 && callback != null){
                    callback.onString(false, e.getMessage());
                    callback = null;
                }
                if (response.code == 83 && snippetCallback != null){
                    snippetCallback.onError2(e.toString());
                    snippetCallback = null;
                }
            }
        }
        else{
            // A transport error reaches only the callback of the request that failed.
            if (response.code != 83 && callback != null){
                callback.onString(false, response.error.getMessage());
                callback = null;
            }
            else if (response.code == 83 && snippetCallback != null){
                snippetCallback.onError2(response.error.getMessage());
                snippetCallback = null;
            }
        }
    }

    /**
     * Replaces any pending snippet callback. The reply arrives in onResponse with code 83.
     */
    public void loadSnippets(ListCallback callback){
        this.snippetCallback = callback;
        InfoApi.getInstance().getSnippets2(this);
    }
}
