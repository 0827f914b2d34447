/*
 * Holds one grid entry. The path and MediaStore id are fixed at construction, while the thumbnail
 * and selection number can change. release() recycles the thumbnail and clears the field, so
 * getBitmap() returns null afterwards.
 */
package epson.print;

import android.graphics.Bitmap;

/**
 * An image of a selection grid: its thumbnail, its path, its MediaStore id and whether (or
 * as which number) it is selected.
 */
public class ImageItem {
    private Bitmap mBitmap;
    private int mSelected;
    private final String mPath;
    private final long mDatabaseId;

    public ImageItem(Bitmap bitmap, int selected, String path) {
        // An entry built without a MediaStore id gets 0.
        this(bitmap, selected, path, 0);
    }

    public ImageItem(Bitmap bitmap, int selected, String path, long databaseId) {
        mBitmap = bitmap;
        mSelected = selected;
        mPath = path;
        mDatabaseId = databaseId;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public int getSelected() {
        return mSelected;
    }

    public void setSelected(int selected) {
        mSelected = selected;
    }

    public String getPath() {
        return mPath;
    }

    public long getDatabaseId() {
        return mDatabaseId;
    }

    /**
     * Frees the thumbnail.
     */
    public void release() {
        if (mBitmap != null) {
            mBitmap.recycle();
            // Clearing the field after recycle keeps a recycled bitmap from being handed out, and
            // it makes a second call do nothing.
            mBitmap = null;
        }
    }
}
