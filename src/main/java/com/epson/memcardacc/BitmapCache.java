/*
 * Makes thumbnails of images on a printer memory card and keeps them as PNG files in a cache
 * directory, with an in-memory map from each card path to its cache file. A caller sets the
 * directories, the CifsAccess and the thumbnail size, then calls cacheOrMakeThumbnailBitmap. That
 * call decodes a cached file if there is one. Otherwise it copies the image from the card into the
 * temporary directory, reads its EXIF orientation, scales and rotates it, and saves the result to
 * the cache. One shared instance comes from getInstance.
 */
package com.epson.memcardacc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import epson.print.EPImageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Cache for bitmap of Memory Card
 */
public class BitmapCache {
    private static final String LOG_TAG = "BitmapCache";

    protected File mCacheDir;
    protected File mTempolaryDownloadDir;

    /**
     * Keyed by card file path and pointing at the PNG written by saveBitmap. It lives only in
     * memory, so a new instance starts empty even if cache files remain on disk.
     */
    CacheHashMap<String, File> mCacheHashMap = new CacheHashMap<String, File>();

    private CifsAccess mCifsAccess;

    private int mThumbnailWidth;
    private int mThumbnailHeight;

    /**
     * @return Success or Failed.
     */
    public boolean setDirectory(File cacheDir, File tempDir) {
        // This must run before any thumbnail is made, because both directories are used as parents
        // for the files written later.
        mCacheDir           = cacheDir;
        mTempolaryDownloadDir = tempDir;
        return initEnv();
    }

    private boolean initEnv() {
        if (checkSettings() == false) {
            return false;
        }

        new File(mCacheDir, "mapfile.bin").exists();
        return true;
    }

    /**
     * Checking Directories
     * @return Success or Failed.
     */
    public boolean checkSettings() {
        return checkDirectory(mCacheDir) && checkDirectory(mTempolaryDownloadDir);
    }

    /**
     * A missing directory is created along with its parents. An existing path must be a readable,
     * writable directory, or the check returns false.
     */
    private boolean checkDirectory(File dir) {
        if (dir.exists() == false) {
            if (dir.mkdirs() == false) {
                return false;
            }
        }
        else {
            if (dir.isDirectory() == false) {
                return false;
            }
            if (dir.canRead() == false) {
                return false;
            }
            if (dir.canWrite() == false) {
                return false;
            }
        }
        return true;
    }

    public void setCifsAccess(CifsAccess cifsAccess) {
        mCifsAccess = cifsAccess;
    }

    /**
     * Only the files directly inside are deleted before the directory itself.
     */
    private void deleteDir(File path) {
        if (!path.exists()) {
            return;
        }

        File [] files = path.listFiles();
        for (File file: files) {
            file.delete();
        }
        path.delete();
    }

    public void clearCache() {
        // The map is left as it is. A lookup for a removed file then fails to decode and drops its
        // entry.
        deleteDir(mCacheDir);
        deleteDir(mTempolaryDownloadDir);
    }

    public Bitmap makeThumbnailBitmap(String key, String filePath) {
        File file = null;
        try {
            // The downloaded copy is named by key inside the temporary directory, and the finally
            // block deletes it whatever the outcome.
            file = new File(mTempolaryDownloadDir, key);

            int ret = mCifsAccess.readFromPrinterMemcard(filePath, file.toString());
            // Any nonzero status from the card read counts as failure and yields null.
            if (ret != 0) {
                return null;
            }

            int orientation = ExifInterface.ORIENTATION_NORMAL;
            // If the EXIF data cannot be read, the image is treated as normal orientation.
            try {
                ExifInterface ei = new ExifInterface(file.toString());
                orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException e) {
                // Do nothing
            }

            int width;
            int height;
            // For a 90 or 270 degree tag the target box is swapped. For example, a 160x120 setting
            // asks for 120x160, so after rotation the thumbnail fits 160x120.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90
                    || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                // Reverse width and height
                width  = mThumbnailHeight;
                height = mThumbnailWidth;
            } else {
                // Unreverse width and height
                width  = mThumbnailWidth;
                height = mThumbnailHeight;
            }

            Bitmap bitmap = ImageUtil.makeThumbNail(file, new ImageUtil.WidthHeight(width, height));

            if (bitmap == null) {
                return null;
            }

            // Any non-normal tag, flips included, goes through the file's rotation matrix; a missing
            // tag (undefined) counts as normal. If rotation returns null, null is returned after the
            // original is recycled.
            if (orientation != ExifInterface.ORIENTATION_NORMAL
                    && orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                // rotate!
                Bitmap temp = bitmap;
                bitmap = rotateBitmap(bitmap, file.getPath());
                temp.recycle();
            }

            return bitmap;
        } catch (Exception e) {
            return null;
        } finally {
            if (file != null && file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Method should be executed in worker thread.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, String jpegPath)
    {
        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (width <= 0 || height <= 0) {
            return null;
        }

        // The matrix is built from the file's own EXIF tag. A null matrix means no thumbnail is
        // returned.
        Matrix matrix = EPImageUtil.getRotateMatrix(jpegPath);
        if (matrix == null) {
            return null;
        }

        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return rotatedBitmap;
    }

    /**
     * Note:
     * This method should be executed in worker thread. (time consuming blocking method)
     */
    private void saveCache(String key, Bitmap bitmap) {
        saveBitmap(key, bitmap);
    }

    /**
     * Note:
     * This method should be executed in worker thread. (time consuming blocking method)
     */
    private void saveBitmap(String key, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        // The file name is the current millisecond time in lowercase hex, zero-padded to at least
        // eight digits.
        String cacheFileName = String.format(Locale.US, "%08x.bin", System.currentTimeMillis());
        File file = new File(mCacheDir, cacheFileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            Bitmap.CompressFormat f = Bitmap.CompressFormat.PNG;
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(f, 100, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The entry is recorded even if the file could not be opened. A later lookup then fails to
        // decode it and removes the entry.
        mCacheHashMap.put(key, file);
    }

    private Bitmap getBitmapFromCache(String key) {
        File file = mCacheHashMap.get(key);
        if (file == null) {
            return null;  // Cache not found.
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.toString());
        if (bitmap == null) {
            // File exists, but failed to decode.
            // Remove from Map.
            mCacheHashMap.remove(key);
        }
        return bitmap;
    }

    /**
     * Picking cache image if the key exists in cache.
     * If not, cache new one.
     *
     * @return cache bitmap
     */
    public Bitmap cacheOrMakeThumbnailBitmap(String key, String filePath) {
        // Lookup and storage both use filePath, while key only names the temporary download. A
        // failed thumbnail passes null to saveCache, which stores nothing, so the next call tries
        // again.
        Bitmap bitmap = getBitmapFromCache(filePath);
        if (bitmap == null) {
            bitmap = makeThumbnailBitmap(key, filePath);
            saveCache(filePath, bitmap);
        }
        return bitmap;
    }

    private static BitmapCache sBitmapCacheInstance;
    public static BitmapCache getInstance() {
        if (sBitmapCacheInstance == null) {
            sBitmapCacheInstance = new BitmapCache();
        }
        return sBitmapCacheInstance;
    }
    // ^ Singleton class ^

    /**
     * Set Thumbnail image size.
     */
    public void setSize(int width, int height) {
        // The size takes effect on the next thumbnail made. Files already cached keep their
        // earlier size.
        mThumbnailWidth = width;
        mThumbnailHeight = height;
    }

}
