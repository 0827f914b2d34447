/*
 * Common shape of a listed drive entry, file or folder.
 */
package com.epson.iprint.storage.gdrivev3;

public interface OnlineFile {
    boolean isFolder();
    String getId();
    String getName();
    String getMimeType();
    boolean isDisplayFile();
}
