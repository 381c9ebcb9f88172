/*
 * Parses a content slot. The template name sets either a static flag or a count from one to four,
 * and the banners array becomes Banner objects. Only entries whose active key is present and true
 * are kept, in input order.
 */
package com.shop.app.model.content;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentSlot {
    private boolean isStaticTemplate = false;
    private int count;
    private List<Banner> banners;

    /**
     * An unknown or missing template leaves count at 0 and isStaticTemplate false, and STATIC also
     * leaves count at 0. A JSONException stops parsing but keeps the banners added so far, and the
     * list itself is never null.
     */
    public ContentSlot(JSONObject json){
        banners = new ArrayList<>();
        try {
            if (!json.isNull("template")){
                String template = json.getString("template");
                if (template.equals("STATIC")){
                    isStaticTemplate = true;
                }
                if (template.equals("ONE")){
                    count = 1;
                }
                if (template.equals("TWO")){
                    count = 2;
                }
                if (template.equals("THREE")){
                    count = 3;
                }
                if (template.equals("FOUR")){
                    count = 4;
                }
            }
            if (!json.isNull("banners")){
                JSONArray array = json.getJSONArray("banners");
                for (int i = 0; i < array.length(); i++){
                    JSONObject banner = array.getJSONObject(i);
                    // A banner with no active key is skipped, the same as one with active false.
                    if (!banner.isNull("active")){
                        boolean isActive = banner.getBoolean("active");
                        if (isActive){
                            Banner b = new Banner(banner);
                            banners.add(b);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getCount() {
        return count;
    }

    public boolean isStatic() {
        return isStaticTemplate;
    }

    public List<Banner> getBanners() {
        return banners;
    }
}
