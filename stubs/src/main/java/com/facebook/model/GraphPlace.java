// Stand-in for the Facebook SDK's GraphPlace: a place's Graph fields, read with getProperty.
package com.facebook.model;

import org.json.JSONObject;

public class GraphPlace {

    private final JSONObject fields;

    public GraphPlace(JSONObject fields) {
        this.fields = fields;
    }

    public Object getProperty(String name) {
        return fields.opt(name);
    }
}
