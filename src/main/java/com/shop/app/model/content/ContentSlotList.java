/*
 * Wraps a JSON array of slot objects and builds one ContentSlot per element, in order.
 */
package com.shop.app.model.content;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentSlotList {
    private List<ContentSlot> slots;

    public ContentSlotList(JSONArray array){
        slots = new ArrayList<>();
        try {
            // If an element is not an object, the JSONException ends the loop, so the list keeps
            // only the slots before it.
            for (int i = 0; i < array.length(); i++){
                JSONObject json = array.getJSONObject(i);
                ContentSlot slot = new ContentSlot(json);
                slots.add(slot);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<ContentSlot> getSlots() {
        return slots;
    }
}
