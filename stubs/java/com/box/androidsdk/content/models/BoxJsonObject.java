/*
 * Keeps a service object as a JsonObject that the getters read; getString gives null for an absent
 * or JSON-null field.
 */
package com.box.androidsdk.content.models;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.List;

/** Stand-in for the Box Android SDK (not served): an object of the service, held as its JSON. */
public class BoxJsonObject {
    protected JsonObject mJson;

    public BoxJsonObject() {
        this(new JsonObject());
    }

    public BoxJsonObject(JsonObject json) {
        mJson = json;
    }

    public void createFromJson(String json) {
        mJson = JsonObject.readFrom(json);
    }

    public void createFromJson(JsonObject json) {
        mJson = json;
    }

    public JsonObject toJsonObject() {
        return mJson;
    }

    public String toJson() {
        return mJson.toString();
    }

    public List<String> getPropertiesKeySet() {
        return mJson.names();
    }

    public JsonValue getPropertyValue(String name) {
        return mJson.get(name);
    }

    protected String getString(String name) {
        JsonValue value = mJson.get(name);
        return value == null || value.isNull() ? null : value.asString();
    }
}
