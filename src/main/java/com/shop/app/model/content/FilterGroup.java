/*
 * Parses one filter group: its display name, key, exclusive and quick-refine flags, and its list
 * of FilterValue entries. The source JSON is kept so that clone can rebuild a separate copy from
 * it.
 */
package com.shop.app.model.content;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterGroup {
    /**
     * Held only so that clone can parse it again.
     */
    private JSONObject json;
    private String displayName;
    private String key;
    private boolean exclusive;
    private boolean quickRefine;
    private List<FilterValue> values;

    public FilterGroup(JSONObject json){
        this.json = json;
        values = new ArrayList<>();
        try{
            if (!json.isNull("displayName")){
                displayName = json.getString("displayName");
            }
            if (!json.isNull("key")){
                key = json.getString("key");
            }
            // The JSON key is isExclusive, and a missing key leaves exclusive false.
            if (!json.isNull("isExclusive")){
                exclusive = json.getBoolean("isExclusive");
            }
            if (!json.isNull("quickRefine")){
                quickRefine = json.getBoolean("quickRefine");
            }
            if (!json.isNull("values")){
                JSONArray array = json.getJSONArray("values");
                for (int i = 0; i < array.length(); i++){
                    JSONObject obj = array.getJSONObject(i);
                    FilterValue value = new FilterValue(obj);
                    values.add(value);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getKey() {
        return key;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public boolean isQuickRefine() {
        return quickRefine;
    }

    public List<FilterValue> getValues() {
        return values;
    }

    /**
     * Parses the stored JSON again rather than copying fields. The copy therefore gets fresh
     * FilterValue objects whose selected flags come from the JSON, not from any setSelected calls
     * made on this group.
     */
    @Override
    public Object clone(){
        return new FilterGroup(json);
    }
}
