/*
 * Holds a name and MIME type as an OnlineFile that is never a folder, has no id, and always counts
 * as displayable.
 */
package com.epson.iprint.storage.gdrivev3;

public class DownloadFile implements OnlineFile {
    private final String mName;
    private final String mMimeType;

    public DownloadFile(String name, String mimeType) {
        mName = name;
        mMimeType = mimeType;
    }

    @Override
    public boolean isFolder() {
        return false;
    }

    @Override
    public String getName() {
        return mName;
    }

    /**
     * No Drive id is kept here, so this always returns null.
     */
    @Override
    public String getId() {
        return null;
    }

    @Override
    public String getMimeType() {
        return mMimeType;
    }

    @Override
    public boolean isDisplayFile() {
        return true;
    }
}
