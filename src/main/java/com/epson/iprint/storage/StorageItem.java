/*
 * Represents one entry of a storage listing: a name, a kind from ItemType, an optional path and
 * the service's own data, plus a lowercase extension that setName derives from the name. The
 * constructors go through setName, so the extension matches the name only when it is set that way.
 * Static helpers test suffixes, strip folders from paths and sort items by name.
 */
package com.epson.iprint.storage;

import epson.print.CommonDefine;

import java.io.File;
import java.util.Comparator;
import java.util.List;

public class StorageItem {
    public enum ItemType {
        DIRECTORY,
        FILE,
        PHOTO,
        LOADMORE
    }

    /**
     * Compares ignoring case, so endsWith("a.PDF", ".pdf") is true, and a suffix longer than str
     * gives false.
     */
    public static boolean endsWith(String str, String suffix) {
        boolean endswith = false;
        if (suffix.length() <= str.length()) {
            int strOffset = str.length() - suffix.length();
            endswith = str.regionMatches(true, strOffset, suffix, 0, suffix.length());
        }
        return endswith;
    }

    public static String getFilename(String path) {
        String filename = path;
        int sep = path.lastIndexOf("/");
        // Only a separator after index 0 counts, so "dir/a.pdf" gives "a.pdf" but "/a.pdf" is
        // returned unchanged.
        if (sep > 0) {
            filename = path.substring(sep+1, path.length());
        }
        return filename;
    }

    /** Orders items by name, ignoring case. */
    public static class NameComparator implements Comparator<StorageItem> {
        @Override
        public int compare(StorageItem a, StorageItem b) {
            return String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name);
        }
    }

    public String name;
    public ItemType type;
    /** Logging information of the item; the download screen reads it when a folder is opened. */
    public int mLoggerInfo;
    String extension;

    public Object userInfo;

    public String path;

    public StorageItem() {}

    public StorageItem(String name) {
        setName(name);
    }

    public StorageItem(String name, ItemType type) {
        setName(name);
        this.type = type;
    }

    // Use this for item with path
    public StorageItem(String name, String path, ItemType type) {
        setName(name);
        this.path = path;
        this.type = type;
    }

    // Use this for item with path and the service's own data about it
    public StorageItem(String name, String path, ItemType type, Object userInfo) {
        this(name, path, type);
        this.userInfo = userInfo;
    }

    public boolean isFileExtensionOf(List<String> exts) {
        if (exts == null) {
            return false;
        }
        // The extension is lowercase with no dot, so the list must hold entries like "jpg" to
        // match.
        return exts.contains(this.extension);
    }

    String getDownloadLocalPath() {
        File folder = new File(CommonDefine.EPSONIPRINT_DOWNLOAD_FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath() + "/" + name;
    }


    void setName(String name) {
        if (name != null) {
            int dot = name.lastIndexOf(".");
            // With no dot, lastIndexOf gives -1 and the whole name becomes the extension, so
            // "Photo.JPG" gives "jpg" and "README" gives "readme".
            extension = name.substring(dot+1).toLowerCase();
        }
        this.name = name;
    }
}
