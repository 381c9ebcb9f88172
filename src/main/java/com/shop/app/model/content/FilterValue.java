/*
 * Parses one selectable filter value: its display name, value string, result count and starting
 * selected state. selected is the only field that can change after construction, through
 * setSelected.
 */
package com.shop.app.model.content;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterValue {
    private String displayName;
    private String value;
    private int count;
    private boolean selected = false;

    /**
     * Missing keys leave null, 0 or false. A JSONException keeps the fields read before it.
     */
    public FilterValue(JSONObject json){
        try {
            if (!json.isNull("displayName")){
                displayName = json.getString("displayName");
            }
            if (!json.isNull("value")){
                value = json.getString("value");
            }
            if (!json.isNull("selected")){
                selected = json.getBoolean("selected");
            }
            if (!json.isNull("count")){
                count = json.getInt("count");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getCount() {
        return count;
    }
}
