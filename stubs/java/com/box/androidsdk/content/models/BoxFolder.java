package com.box.androidsdk.content.models;

import com.eclipsesource.json.JsonObject;

/** Stand-in for the Box Android SDK (not served): a folder. */
public class BoxFolder extends BoxItem {
    public BoxFolder(JsonObject json) {
        super(json);
    }
}
