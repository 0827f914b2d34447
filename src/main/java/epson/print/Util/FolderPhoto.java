/*
 * Holds one album-list entry. The path and name are fixed, while the count and thumbnails can be
 * updated later. Because equals and hashCode both use only the path, one entry per folder is kept
 * in sets and maps.
 */
package epson.print.Util;

import android.graphics.Bitmap;

/**
 * A folder of photos in an album list: its path, its name, how many photos it holds and the
 * thumbnails shown for it. Two entries are equal when they name the same folder.
 */
public class FolderPhoto {
    private int mCount;
    private final String mFolPath;
    private final String mName;
    /**
     * Stays null until setMb is called; the array is held as given.
     */
    private Bitmap[] mMb;

    public FolderPhoto(int count, String folPath, String name) {
        mCount = count;
        mFolPath = folPath;
        mName = name;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public String getFolPath() {
        return mFolPath;
    }

    public String getName() {
        return mName;
    }

    public Bitmap[] getMb() {
        return mMb;
    }

    public void setMb(Bitmap[] mb) {
        mMb = mb;
    }

    @Override
    public boolean equals(Object o) {
        // Count, name and thumbnails play no part in equality. The path must not be null, or this
        // line throws.
        return o instanceof FolderPhoto && mFolPath.equals(((FolderPhoto) o).mFolPath);
    }

    @Override
    public int hashCode() {
        return mFolPath.hashCode();
    }
}
