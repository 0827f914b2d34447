/*
 * Loads the image files of one folder in the background and feeds them to an ImageGridFragment in
 * batches. onPreExecute clears the grid. doInBackground asks the ImageFinder for the folder's
 * files, wraps each one as an ImageItem marked selected or not, and publishes every 32 items plus
 * any remainder. onPostExecute then asks the fragment to update. The fragment is held weakly and
 * checked before each use, and the task doubles as the finder's Canceller.
 */
package epson.print.imgsel;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.AsyncTask;

import epson.print.ImageItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class ImageFindTask extends AsyncTask<ImageFinder, List<ImageItem>, Void> implements ImageFinder.Canceller {
    /**
     * Batch size for publishProgress: 70 files arrive as batches of 32, 32 and 6.
     */
    private static int IMAGE_QUERY_LIMIT = 32;

    WeakReference<ImageGridFragment> mFragmentReference;
    String mFolderPath;

    public ImageFindTask(ImageGridFragment fragment, String folderPath) {
        mFragmentReference = new WeakReference<ImageGridFragment>(fragment);
        mFolderPath = folderPath;
    }

    @Override
    protected Void doInBackground(ImageFinder... finders) {
        if (finders == null || finders.length <= 0) {
            return null;
        }

        ImageFinder imageFinder = finders[0];
        if (isCancelled() || imageFinder == null ) {
            return null;
        }
        ImageGridFragment fragment = mFragmentReference.get();
        if (fragment == null) {
            return null;
        }
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return null;
        }

        // キャンセルされていたら何もしない
        if(isCancelled()) {
            return null;
        }

        // 指定したフォルダ内の画像ファイル情報を取得する
        List<ImageFileInfo> fileInfoList = imageFinder.findImageInDirectory(mFolderPath, getResolver(), this);

        if (fileInfoList != null) {
            List<ImageItem> loadedList = new ArrayList<ImageItem>();
            for (ImageFileInfo info : fileInfoList) {
                if (isCancelled()) {
                    // Returning here skips the final partial batch; a cancelled AsyncTask runs
                    // onCancelled instead of onPostExecute, so updateData is not called.
                    return null;
                }

                // Selection state comes from the fragment; if the fragment is gone, the item is
                // marked unselected (0).
                int checked = isImageSelected(info.mCanonicalPath) ? 1 : 0;

                ImageItem imageItem = new ImageItem(null, checked, info.mCanonicalPath, info.mMediaInfoId);
                loadedList.add(imageItem);

                // 途中状況を指定数か、最後に返す.
                if ((loadedList.size() % IMAGE_QUERY_LIMIT) == 0) {
                    publishProgress(loadedList);
                    // A new list is started after each publish, so later additions never change a
                    // list already handed to the UI thread.
                    loadedList = new ArrayList<ImageItem>();
                }
            }

            if (loadedList.size() > 0) {
                publishProgress(loadedList);
            }
        }

        return null;
    }

    /**
     * Returns null when the fragment or its activity is gone, and the finder receives that null
     * unchanged.
     */
    private ContentResolver getResolver() {
        ImageGridFragment fragment = mFragmentReference.get();
        if (fragment == null) {
            return null;
        }
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return null;
        }
        return activity.getContentResolver();
    }

    private boolean isImageSelected(String canonicalPath) {
        ImageGridFragment fragment = mFragmentReference.get();
        if (fragment == null) {
            return false;
        }
        return fragment.isImageSelected(canonicalPath);
    }

    @Override
    public boolean checkCanceled() {
        return isCancelled();
    }

    @Override
    protected void onPreExecute() {

        ImageGridFragment fragment = mFragmentReference.get();
        if (fragment == null) {
            return;
        }

        fragment.clearItem();
    }

    @Override
    protected void onProgressUpdate(List<ImageItem>... values) {
        ImageGridFragment fragment = mFragmentReference.get();
        if (fragment == null || values == null || values.length <= 0) {
            return;
        }

        fragment.addItem(values[0]);
    }

    @Override
    protected void onPostExecute(Void result) {

        ImageGridFragment fragment = mFragmentReference.get();
        if (fragment == null) {
            return;
        }

        fragment.updateData();
    }
}
