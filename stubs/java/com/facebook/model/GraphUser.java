package com.facebook.model;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK 3 GraphUser (Facebook's Graph API can't be had here): the "me"
 * answer, read field by field from its JSON object.
 */
public final class GraphUser {

    private final JSONObject json;

    public GraphUser(JSONObject json) {
        this.json = json;
    }

    /** The field's value, or null when it is absent or JSON null. */
    public Object getProperty(String name) {
        Object value = json.opt(name);
        return value == JSONObject.NULL ? null : value;
    }

    public JSONObject getInnerJSONObject() {
        return json;
    }
}
