/*
 * Records which card files are selected, grouped by base directory in a map from directory to its
 * file list. It can answer membership per directory, count files across all directories, and
 * rebuild full paths with CifsAccess.join. It implements Serializable.
 */
package com.epson.memcardacc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

class ReaderSelectedImage implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, Collection<CifsFileInfo>> mDataMap = new HashMap<>();

    /**
     * Joins each base directory with each file name. Order follows HashMap iteration, so paths are
     * grouped by directory but the groups come in no fixed order.
     */
    public ArrayList<String> getAllFileFullPath() {
        ArrayList<String> paths = new ArrayList<>();
        for (String path : mDataMap.keySet()) {
            for (CifsFileInfo cifsFileInfo : mDataMap.get(path)) {
                paths.add(CifsAccess.join(path, cifsFileInfo.mFileName));
            }
        }
        return paths;
    }

    /**
     * Returns false for an unknown directory. Otherwise matching uses the list's contains, so it
     * depends on how CifsFileInfo defines equality.
     */
    public boolean contains(String baseDir, CifsFileInfo cifsFileInfo) {
        Collection<CifsFileInfo> list = mDataMap.get(baseDir);
        if (list == null) {
            return (false);
        } else {
            return (list.contains(cifsFileInfo));
        }
    }

    public void deleteBaseDir(String baseDir) {
        mDataMap.remove(baseDir);
    }

    /**
     * Counts files, not bytes. For example, directories holding 3 and 2 entries give 5.
     */
    public int getFileSize() {
        int rt = 0;
        for (String path : mDataMap.keySet()) {
            rt += mDataMap.get(path).size();
        }
        return (rt);
    }

    /**
     * An empty list is ignored and leaves any earlier entry for that directory in place. A
     * non-empty list replaces the entry and is stored as the given object.
     */
    public void setFileList(String baseDir, LinkedList<CifsFileInfo> list) {
        if (list.isEmpty() == false) {
            mDataMap.put(baseDir, list);
        }
    }

}
