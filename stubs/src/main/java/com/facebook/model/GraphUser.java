// Stand-in for the Facebook SDK's GraphUser: a user's Graph fields (id, name, first_name,
// last_name, birthday, link, location, email, gender, ...) as given by whoever signs the user
// in (a test); nothing is fetched.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser {

    private final JSONObject fields;

    public GraphUser(JSONObject fields) {
        this.fields = fields;
    }

    public String getId() { return fields.optString("id", null); }
    public String getName() { return fields.optString("name", null); }
    public String getFirstName() { return fields.optString("first_name", null); }
    public String getLastName() { return fields.optString("last_name", null); }
    public String getBirthday() { return fields.optString("birthday", null); }
    public String getLink() { return fields.optString("link", null); }

    public GraphPlace getLocation() {
        JSONObject location = fields.optJSONObject("location");
        return location == null ? null : new GraphPlace(location);
    }

    public Object getProperty(String name) {
        return fields.opt(name);
    }
}
