/*
 * Declares the two image queries, the folder list and one folder's files; each is given a
 * Canceller the implementation can poll to stop early.
 */
package epson.print.imgsel;

import android.content.ContentResolver;

import java.util.Collection;
import java.util.List;

/**
 * 表示するイメージを取得する
 */
public interface ImageFinder {

    public interface Canceller{
        public boolean checkCanceled();
    }

    public Collection<ImageFolderInfo> getFolderPhotoList(Canceller canceller, ContentResolver resolver);
    public List<ImageFileInfo> findImageInDirectory(String directoryPath, ContentResolver resolver, Canceller canceller);
}
