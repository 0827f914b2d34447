package com.box.androidsdk.content.models;

import com.eclipsesource.json.JsonObject;

/** Stand-in for the Box Android SDK (not served): a file or folder. */
public class BoxItem extends BoxEntity {
    public BoxItem(JsonObject json) {
        super(json);
    }

    public String getName() {
        return getString("name");
    }
}
