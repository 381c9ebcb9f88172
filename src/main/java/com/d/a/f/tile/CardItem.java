/*
 * Turns a card JSON object into a view type, the first image URL, an author and optional
 * navigation data, which the getters then return unchanged. All parsing happens in the constructor
 * inside one try block, so the first required key that is missing or of the wrong type stops
 * parsing and every field not yet set keeps its default.
 */
package com.d.a.f.tile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardItem {

    /**
     * Values stored in navigationType; TYPE_PRODUCT is 0, the int default, so a card with no
     * navigation, or with an unrecognised navigationType string, also reports product.
     */
    public static int TYPE_PRODUCT = 0, TYPE_SEARCH = 1, TYPE_CATEGORY = 2;
    private String imageUrl, author;
    private int viewType, navigationType;
    private boolean hasNavigation = false;
    private String navigationTarget, navigationFilters;

    public CardItem(JSONObject obj) {
        // Stays -1 for any other string, and the second switch then leaves viewType at its default
        // 0, the same value twitter gets.
        int itemType = -1;
        try {
            // twitter, facebook and instagram map to view types 0, 1 and 2
            String viewTypeStr = obj.getString("viewType");
            switch (viewTypeStr) {
                case "social-twitter":
                    itemType = 0;
                    break;
                case "social-facebook":
                    itemType = 1;
                    break;
                case "social-instagram":
                    itemType = 2;
                    break;
            }

            switch (itemType) {
                case 0:
                    viewType = 0;
                    break;
                case 1:
                    viewType = 1;
                    break;
                case 2:
                    viewType = 2;
                    break;
            }

            // Only the first image is used. A missing or empty "images" array leaves imageUrl
            // null.
            JSONArray images = obj.optJSONArray("images");
            if (images != null && images.length() > 0) {
                imageUrl = images.getJSONObject(0).getString("resizedImageURL");
            }
            // Read after the image, so a first image without resizedImageURL ends parsing with
            // author still null.
            author = obj.getString("author");

            // hasNavigation is set only after the nested keys are read, so it stays false if any
            // of them is missing.
            if (!obj.isNull("navigation")) {
                // Reached when the navigation key is present and not JSON null; a value that is
                // not an object throws here.
                JSONObject navObj = obj.getJSONObject("navigation");
                String navType = navObj.getString("navigationType");

                // An unrecognised type leaves navigationType unchanged, yet target and filters are
                // still read and hasNavigation becomes true.
                if (navType.equals("PRODUCT")) {
                    navigationType = TYPE_PRODUCT;
                } else if (navType.equals("SEARCH")) {
                    navigationType = TYPE_SEARCH;
                } else if (navType.equals("CATEGORY")) {
                    navigationType = TYPE_CATEGORY;
                }
                navigationTarget = navObj.getString("navigationTarget");
                navigationFilters = navObj.getString("navigationFilters");
                hasNavigation = true;
            }
        } catch (JSONException e) {
            // fields that could not be parsed keep their defaults
        }
    }

    public String getAuthor() {
        return author;
    }

    public int getViewType() {
        return viewType;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean hasNavigation() {
        return hasNavigation;
    }

    public int getNavigationType() {
        return navigationType;
    }

    public String getNavigationTarget() {
        return navigationTarget;
    }

    public String getNavigationFilters() {
        return navigationFilters;
    }
}
