/*
 * Builds a content banner from a JSON object, copying each present, non-null key into a field and
 * leaving the field at its default otherwise. The contentType value decides which media keys are
 * read. IMAGE reads image. VIDEO reads video plus the autoplay, controls and loop flags under
 * options. HTML reads HTMLContent. The navigationType string is mapped to the nested enum by
 * parseNavigationType, and getters expose the parsed values, since the class has no setters.
 */
package com.shop.app.model.content;

import org.json.JSONException;
import org.json.JSONObject;

public class Banner {
    private String id;
    private String name;
    private NavigationType navigationType;
    private String image;
    private String navigationTarget;
    private JSONObject filters;
    private String contentType;
    private boolean autoplay;
    private boolean loop;
    private boolean controls;
    private String htmlContent;

    /**
     * A JSONException from any step is printed and swallowed, so fields read before the failing
     * key keep their values and the rest stay null or false. isNull also returns true for an
     * absent key, so a missing key and an explicit null are treated alike.
     */
    public Banner(JSONObject json){
        try {
            if (!json.isNull("ID")){
                id = json.getString("ID");
            }
            if (!json.isNull("name")){
                name = json.getString("name");
            }
            if (!json.isNull("navigationTarget")){
                navigationTarget = json.getString("navigationTarget");
            }
            if (!json.isNull("navigationType")){
                String type = json.getString("navigationType");
                navigationType = parseNavigationType(type);
            }
            if (!json.isNull("contentType")){
                contentType = json.getString("contentType");
            }
            // contentType must already be parsed above for this branch to work. When it is null or
            // any other string, none of the media keys are read. For example, contentType VIDEO
            // with video "v.mp4" stores that string in image, and getImage returns it.
            if ("IMAGE".equals(getContentType())){
                if (!json.isNull("image")){
                    image = json.getString("image");
                }
            }
            else if ("VIDEO".equals(getContentType())){
                if (!json.isNull("video")){
                    // The video reference shares the image field, so getImage returns it for VIDEO
                    // banners.
                    image = json.getString("video");
                }
                // Each of the three flags stays false when options, or its key inside options, is
                // absent.
                if (!json.isNull("options")){
                    JSONObject options = json.getJSONObject("options");

                    if (!options.isNull("autoplay")){
                        autoplay = options.getBoolean("autoplay");
                    }
                    if (!options.isNull("controls")){
                        controls = options.getBoolean("controls");
                    }
                    if (!options.isNull("loop")){
                        loop = options.getBoolean("loop");
                    }
                }
            }
            else if ("HTML".equals(getContentType())){
                if (!json.isNull("HTMLContent")){
                    htmlContent = json.getString("HTMLContent");
                }
            }
            // filters is read for every content type, after the media branch.
            if (!json.isNull("filters")){
                filters = json.getJSONObject("filters");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches the exact upper-case string. Any other value, including the same word in different
     * case, returns null. One input string maps to a constant whose name differs from that string,
     * so the enum names cannot be used to parse input directly.
     */
    public static NavigationType parseNavigationType(String value){
        NavigationType type = null;
        switch (value){
            case "CATEGORY":
                type = NavigationType.CATEGORY;
                break;
            case "INSPIRATION":
                type = NavigationType.INSPIRATION;
                break;
            case "INSPIRATION_COLLECTION":
                type = NavigationType.INSPIRATION_COLLECTION;
                break;
            case "NAV":
                type = NavigationType.NAV;
                break;
            case "PRODUCT":
                type = NavigationType.PRODUCT;
                break;
            case "PRODUCTS":
                type = NavigationType.PRODUCTS;
                break;
            case "SEARCH":
                type = NavigationType.SEARCH;
                break;
            case "FREDHOPPER_URL":
                type = NavigationType.FRED_HOPPER;
                break;
            case "CUSTOM":
                type = NavigationType.CUSTOM;
                break;
            case "LINK":
                type = NavigationType.LINK;
                break;
            case "IFRAME":
                type = NavigationType.IFRAME;
                break;
            case "VIDEO":
                type = NavigationType.VIDEO;
                break;
        }
        return type;
    }

    public String getName() {
        return name;
    }

    public NavigationType getNavigationType() {
        return navigationType;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getNavigationTarget() {
        return navigationTarget;
    }

    public JSONObject getFilters() {
        return filters;
    }

    public String getContentType() {
        return contentType;
    }

    public boolean isAutoplay() {
        return autoplay;
    }

    public boolean isLoop() {
        return loop;
    }

    public boolean isControls() {
        return controls;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public enum NavigationType{
        CATEGORY,
        INSPIRATION,
        INSPIRATION_COLLECTION,
        NAV,
        SEARCH,
        FRED_HOPPER,
        PRODUCT,
        PRODUCTS,
        LINK,
        IFRAME,
        CUSTOM,
        VIDEO
    }
}
