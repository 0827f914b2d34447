/*
 * Caches directory listings from a CifsAccess by path; setCifsAccess must be called before the
 * first uncached lookup.
 */
package com.epson.memcardacc;

import java.util.LinkedList;

public class DirectoryCache {
    LimitedHashMap<String, LinkedList<CifsFileInfo>> mCacheHashMap = new LimitedHashMap<String, LinkedList<CifsFileInfo>>();
    CifsAccess mCifsAccess;

    public void setCifsAccess(CifsAccess cifsAccess) {
        mCifsAccess = cifsAccess;
    }

    /**
     * Returns the cached list object itself. A null listing is not stored, so that path is fetched
     * again on the next call.
     */
    public LinkedList<CifsFileInfo> getFileList(String path) {
        LinkedList<CifsFileInfo> cacheList = mCacheHashMap.get(path);
        if (cacheList != null) {
            return cacheList;
        } else {
            LinkedList<CifsFileInfo> list = mCifsAccess.getFileList(path);
            if (list != null) {
                mCacheHashMap.put(path, list);
            }
            return list;
        }
    }
}
