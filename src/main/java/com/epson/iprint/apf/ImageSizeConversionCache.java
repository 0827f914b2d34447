/*
 * Remembers, per key, one converted file along with the width, height and color value it was made
 * for. getFilename returns the file only when the requested condition matches. On a mismatch it
 * deletes that file and drops the entry, so each key holds at most one file. setFilename replaces
 * any entry for the key without deleting its file, and invalidateCache drops all entries but
 * leaves their files on disk.
 */
package com.epson.iprint.apf;

import java.io.File;
import java.util.HashMap;

class ImageSizeConversionCache {
	private HashMap<String, CacheInfo> mHash = new HashMap<>();
	
	static public class ConvertCondition {
		public int mWidth;
		public int mHeight;
		public int mColorValue;
		
		public ConvertCondition(int width, int height, int colorValue) {
			mWidth = width;
			mHeight = height;
			mColorValue = colorValue;
		}
		
		/**
		 * Compares the three fields one by one. ConvertCondition does not override equals, so this
		 * is the only comparison the cache uses.
		 */
		public boolean myEquals(ConvertCondition cond) {
			return (mWidth == cond.mWidth) && (mHeight == cond.mHeight) && (mColorValue == cond.mColorValue);
		}
	}
	
	static public class CacheInfo {
		ConvertCondition mCacheCondition;
		String mFileName;
		public CacheInfo(ConvertCondition cond, String fileName) {
			mCacheCondition = cond;
			mFileName = fileName;
		}
		
		public String getFilename() {
			return mFileName;
		}
		
		public boolean isValid(ConvertCondition cond) {
			return mCacheCondition.myEquals(cond);
		}
	}
	
	public String getFilename(String key, ConvertCondition cond) {
		CacheInfo cache = mHash.get(key);
		if (cache == null) {
			return null;
		}
		
		if (cache.isValid(cond)) {
			return cache.getFilename();
		} else {
			String f = cache.getFilename();
            if (f != null) {
                File file = new File(f);
                if (file.exists()) {
                    file.delete();
                }
            }
            mHash.remove(key);
            return null;
        }
    }

    public void setFilename(String key, ConvertCondition cond, String filename) {
        mHash.put(key, new CacheInfo(cond, filename));
    }

    public void invalidateCache() {
        mHash.clear();
    }
}
