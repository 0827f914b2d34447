package com.box.androidsdk.content.models;

import com.eclipsesource.json.JsonObject;

/** Stand-in for the Box Android SDK (not served): an object of the service with an id and a type. */
public class BoxEntity extends BoxJsonObject {
    public BoxEntity() {
    }

    public BoxEntity(JsonObject json) {
        super(json);
    }

    public String getId() {
        return getString("id");
    }

    public String getType() {
        return getString("type");
    }
}
