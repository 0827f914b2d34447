/*
 * Fixed entry for moving up one level: a displayed folder whose id and name are both "..".
 */
package com.epson.iprint.storage.gdrivev3;

public class ParentFolder implements OnlineFile {
    public boolean isFolder() {
        return true;
    }

    public String getId() {
        return "..";
    }

    public String getName() {
        return "..";
    }

    public String getMimeType() {
        return "application/vnd.google-apps.folder";
    }

    public boolean isDisplayFile() {
        return true;
    }
}
