/*
 * Keeps a disk cache keyed by original files: each original's data is written to a JPEG in the
 * cache directory, and an access-ordered map records the original's size and modification time at
 * insertion. A lookup returns the cached file only while the original's current size and time
 * still match; otherwise the entry and its file are dropped. The total size of cached files is
 * tracked, and trimToSize evicts the least recently accessed entries until the total is within the
 * limit. saveJournal stores the map by Java serialization in journal.bin, and initialize restores
 * it, discarding entries without files and files without entries.
 */
package epson.print.imgsel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BitmapCache {

    private File mCacheDirectory;
    private static final String JOURNAL_FILE_NAME = "journal.bin";
    private static final int JPEG_QUALITY = 90;
    /**
     * Access order means get and put move an entry to the end, so iteration starts at the least
     * recently used original.
     */
    private LinkedHashMap<File, FileAttribute> mCacheFileInfoMap = new LinkedHashMap(32, 0.75f, true);
    /**
     * In bytes, compared with the sum of cache file lengths; initialize(dir, sizeLimit) replaces
     * it.
     */
    private long mCacheSizeLimit = 10000000;
    private long mTotalCacheSize;

    /**
     * At most one worker thread, which ends after 60 seconds idle; queued tasks wait in an
     * unbounded queue.
     */
    private final ExecutorService mExecutorService =
            new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>());

    /**
     * Wraps trimToSize as a task so it can run on the executor instead of the caller's thread.
     */
    private final Callable<Void> mCleanupCallable = new Callable<Void>() {
        public Void call() throws Exception {
            trimToSize();
            return null;
        }
    };


    /**
     * Serializable because instances are written to the journal inside the map; a null file leaves
     * both values at zero.
     */
    private static class FileAttribute implements Serializable {
        public long mFileSize;
        public long mModifiedTime;

        public FileAttribute(File file) {
            if (file == null) {
                return;
            }
            mFileSize = file.length();
            mModifiedTime = file.lastModified();

        }

        public boolean isSameAttribute(long fileSize, long modifiedTime) {
            return (mFileSize == fileSize && mModifiedTime == modifiedTime);
        }

        public boolean isSameAttribute(File file) {
            if (file == null) {
                return false;
            }
            return isSameAttribute(file.length(), file.lastModified());
        }
    }


    /**
     * The implementation writes into the given cache file and returns true on success; false makes
     * addFile delete the file and drop the entry.
     */
    public interface DataWriter {
        public boolean writeData(File file);
    }

    public BitmapCache() {

    }

    public boolean initialize(File cacheDirectory, int sizeLimit) {
        mCacheSizeLimit = sizeLimit;
        return initialize(cacheDirectory);
    }

    public boolean initialize(File cacheDirectory) {
        if (setCacheDirectory(cacheDirectory) == false) {
            return false;
        }
        restoreJournal();
        return true;
    }

    /**
     * The field is cleared first so a failed call leaves no directory set. An existing path must
     * be a readable directory; a missing one is created with its parents.
     */
    public boolean setCacheDirectory(File cacheDirectory) {
        mCacheDirectory = null;
        if (cacheDirectory.exists()) {
            if (cacheDirectory.isDirectory() == false || cacheDirectory.canRead() == false) {
                return false;
            }
        } else {
            if (cacheDirectory.mkdirs() == false) {
                return false;
            }
        }
        mCacheDirectory = cacheDirectory;
        return true;
    }

    /**
     * A missing journal, an IOException or a ClassNotFoundException all end in an empty map, with
     * every file in the directory deleted and the total reset to zero.
     */
    private synchronized void restoreJournal() {

        File journalFile = getJournalFile();

        boolean isComplete = false;

        if (journalFile.exists() == false) {
            clearCacheFileInfoMap();
            return;
        }

        ObjectInputStream inputStream = null;

        try {
            inputStream = new ObjectInputStream(new FileInputStream(journalFile));
            mCacheFileInfoMap = (LinkedHashMap) inputStream.readObject();
            calcTotalSizeAndDeleteNotExistEntry();
            deleteNoEntryCacheFile();
            isComplete = true;

        } catch (IOException e) {

        } catch (ClassNotFoundException e) {
            e.printStackTrace();

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        if (isComplete == false) {
            if (journalFile.exists()) {
                journalFile.delete();
            }
            clearCacheFileInfoMap();
        }

    }

    /**
     * Removals are collected and applied after the loop, because removing from the map while
     * iterating its key set would throw ConcurrentModificationException.
     */
    private synchronized void calcTotalSizeAndDeleteNotExistEntry() {

        long totalFileSize = 0;

        Set<File> entrySet = mCacheFileInfoMap.keySet();

        Set<File> removeFiles = new HashSet<File>();

        for (File file : entrySet) {
            File cacheFile = getCacheFile(file.toString());
            if (cacheFile.exists() == false) {
                removeFiles.add(file);
                continue;
            }
            totalFileSize += cacheFile.length();
        }
        for (File removeFile : removeFiles) {
            mCacheFileInfoMap.remove(removeFile);
        }

        mTotalCacheSize = totalFileSize;

        trimToSize();
    }

    /**
     * Any file not belonging to an entry is deleted, including journal.bin itself, so the journal
     * exists again only after the next saveJournal.
     */
    private synchronized void deleteNoEntryCacheFile() {

        if (mCacheDirectory == null) {
            return;
        }

        Set<File> cacheFileSet = mCacheFileInfoMap.keySet();

        Set<File> existImageCacheFiles = new HashSet<File>(cacheFileSet.size());

        for (File file : cacheFileSet) {
            File cacheFile = getCacheFile(file.toString());
            existImageCacheFiles.add(cacheFile);
        }

        File[] allFiles = mCacheDirectory.listFiles();
        if (allFiles == null) {
            return;
        }

        for (File file : allFiles) {
            if (existImageCacheFiles.contains(file) == false) {
                file.delete();
            }
        }
    }

    /**
     * Evicts from the head of the map, the least recently used entry. Example: limit 10,000,000,
     * total 10,400,000 and head file 300,000 bytes leaves 10,100,000, so the next entry is evicted
     * too.
     */
    public synchronized void trimToSize() {

        while (mTotalCacheSize > mCacheSizeLimit) {

            File removeFile = mCacheFileInfoMap.keySet().iterator().next();
            removeCacheFile(removeFile);
        }
    }

    /**
     * File.length returns 0 for a missing file, so the total is unchanged in that case while the
     * entry is still removed.
     */
    public synchronized void removeCacheFile(File removeFile) {

        File file = getCacheFile(removeFile.toString());
        long fileSize = 0;
        if (file != null) {
            fileSize = file.length();
            file.delete();
        }
        mTotalCacheSize -= fileSize;
        mCacheFileInfoMap.remove(removeFile);

    }

    private synchronized void clearCacheFileInfoMap() {

        mCacheFileInfoMap.clear();
        mTotalCacheSize = 0;
        if (mCacheDirectory == null) {
            return;
        }
        File[] allFiles = mCacheDirectory.listFiles();

        for (File file : allFiles) {
            file.delete();
        }
    }

    /**
     * If writing fails, the partial journal is deleted so the next restore starts empty instead of
     * reading a truncated file.
     */
    public synchronized void saveJournal() {
        File journalFile = getJournalFile();
        boolean isSave = false;
        ObjectOutputStream outputStream = null;

        try {
            outputStream = new ObjectOutputStream(new FileOutputStream(journalFile));
            outputStream.writeObject(mCacheFileInfoMap);
            isSave = true;
        } catch (IOException e) {
            Log.v("BitmapCache", "in saveJournal() exception <" + e.toString() + ">");
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }

        if (isSave == false) {
            if (journalFile.exists()) {
                journalFile.delete();
            }
        }
    }

    private File getJournalFile() {
        return new File(mCacheDirectory, JOURNAL_FILE_NAME);
    }

    public synchronized Bitmap getBitmap(File originalFile) {

        File cacheFile = getFile(originalFile);

        if (cacheFile == null) {
            return null;
        }

        // decodeFile returns null when the cached file cannot be decoded.
        return BitmapFactory.decodeFile(cacheFile.toString());
    }

    public synchronized File getFile(File originalFile) {
        // The map lookup also counts as an access, moving this entry to the most recently used
        // end.
        FileAttribute attribute = mCacheFileInfoMap.get(originalFile);
        if (attribute == null) {
            return null;
        }
        if (attribute.isSameAttribute(originalFile)) {
            File cacheFile = getCacheFile(originalFile.toString());
            if (cacheFile.exists() == false) {
                // One lost cache file triggers a full rescan, which also recomputes the total and
                // may trim.
                calcTotalSizeAndDeleteNotExistEntry();
                return null;
            }
            return cacheFile;
        }

        // The original changed since it was cached, so its stale cache file and entry are removed.
        removeCacheFile(originalFile);
        return null;
    }

    public void addBitmap(File originalFile, Bitmap bitmap) {

        BitmapDataWrite bitmapWrite = new BitmapDataWrite(bitmap);
        addFile(originalFile, bitmapWrite);
    }

    public void addFile(File originalFile, DataWriter writeDatacallable) {

        File file = getCacheFile(originalFile.toString());
        if (file == null) {
            return;
        }

        long beforeFileSize = 0;

        if (file.exists()) {
            beforeFileSize = file.length();

        }

        // Overwrites any earlier cache file for this original, which is why its old length was
        // recorded first.
        boolean isSaveJpeg = writeDatacallable.writeData(file);

        if (isSaveJpeg == false) {
            if (file.exists()) {
                file.delete();
            }
            mCacheFileInfoMap.remove(originalFile);
            mTotalCacheSize -= beforeFileSize;
            return;
        }

        long saveFileSize = file.length();

        mCacheFileInfoMap.put(originalFile, new FileAttribute(originalFile));

        // Only the difference is added when replacing. Example: an old file of 40,000 bytes
        // replaced by one of 55,000 raises the total by 15,000.
        mTotalCacheSize += (saveFileSize - beforeFileSize);

        trimToSize();

    }

    private File getCacheFile(String originalFileName) {

        // A name-based (MD5) UUID of the path bytes gives a fixed 36-character name whatever the
        // path length, and the same path always maps to the same file.
        String fixedLengthName = UUID.nameUUIDFromBytes(originalFileName.getBytes()).toString();
        return new File(mCacheDirectory, fixedLengthName + ".jpg");
    }

    static class BitmapDataWrite implements DataWriter {

        private Bitmap mBitmap;

        public BitmapDataWrite(Bitmap targetBitmap) {
            mBitmap = targetBitmap;
        }

        public boolean writeData(File file) {

            OutputStream outputStream = null;

            try {
                outputStream = new BufferedOutputStream(new FileOutputStream(file));
                // The result of compress is not checked: success depends only on the stream
                // opening and closing without an IOException. Other throwables close the stream
                // and are rethrown.
                mBitmap.compress(Bitmap.CompressFormat.JPEG,
                        JPEG_QUALITY, outputStream);
            } catch (IOException e) {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e2) {
                    }
                }
                return false;
            } catch (Throwable e) {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e2) {
                    }
                }
                throw e;
            }

            try {
                outputStream.close();
                return true;
            } catch (IOException e) {
            }
            return false;
        }
    }
}
