/*
 * Supplies a BitmapCache set up with two subdirectories of the app's external cache, one for
 * thumbnails and one for downloads.
 */
package com.epson.memcardacc;

import android.content.Context;

import java.io.File;

public class MemcardBitmapCache extends BitmapCache{


    static protected MemcardBitmapCache sBitmapCache;
    protected boolean mDirOk;

    public boolean checkEnv(){
        return checkSettings();
    }

    protected MemcardBitmapCache(){
    }

    /**
     * Creates a new instance on each call and returns null when the external cache directory is
     * unavailable or setDirectory fails, so callers must check the result.
     */
    public static  MemcardBitmapCache getInstance(Context context){
        MemcardBitmapCache memcardBitmapCache = new MemcardBitmapCache();

        File baseDir2 = context.getExternalCacheDir();
        if(baseDir2 == null){
            return null;
        }
        File fileDir = new File(baseDir2, MemcardConfig.THUMBNAIL_CACHE_DIRECTORY);
        File cacheDir = new File(baseDir2, MemcardConfig.DOWNLOAD_DIRECTORY);
        boolean setDirectoryResult = memcardBitmapCache.setDirectory(fileDir, cacheDir);
        if(setDirectoryResult == false){
            return null;
        }
        return memcardBitmapCache;
    }
}
