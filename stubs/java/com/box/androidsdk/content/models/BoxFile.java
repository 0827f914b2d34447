package com.box.androidsdk.content.models;

import com.eclipsesource.json.JsonObject;

/** Stand-in for the Box Android SDK (not served): a file. */
public class BoxFile extends BoxItem {
    public BoxFile(JsonObject json) {
        super(json);
    }
}
