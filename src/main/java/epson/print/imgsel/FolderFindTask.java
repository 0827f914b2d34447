/*
 * Runs an ImageFinder folder query on a background thread and passes each folder, with a thumbnail
 * built from its first image, to an ImageFolderListFragment. The fragment is held only weakly, so
 * each UI-thread callback first checks that it still exists and drops the result if not. The task
 * also acts as the finder's Canceller, so the query can poll isCancelled(). Cancelling stops the
 * per-folder loop and any further delivery, and a finished run ends with onFolderFindTaskEnd.
 */
package epson.print.imgsel;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collection;

class FolderFindTask extends AsyncTask<ImageFinder, Object, Void> implements ImageFinder.Canceller
{
    private WeakReference<ImageFolderListFragment> mFragmentReference;
    /**
     * Taken once in the constructor so background work can reach a ContentResolver without
     * depending on the fragment or its activity staying alive.
     */
    private Context mApplicationContext;

    public FolderFindTask(ImageFolderListFragment fragment)
    {
        mFragmentReference = new WeakReference<ImageFolderListFragment>(fragment);
        // The fragment must be attached when the task is built, because getActivity() is
        // dereferenced here.
        mApplicationContext = fragment.getActivity().getApplicationContext();
    }

    @Override
    protected void onPostExecute(Void result)
    {
        ImageFolderListFragment fragment = mFragmentReference.get();
        if (fragment == null)
        {
            return;
        }
        fragment.onFolderFindTaskEnd();
    }

    @Override
    protected Void doInBackground(ImageFinder... finders)
    {
        if (isCancelled() || finders == null || finders.length <= 0)
        {
            return null;
        }

        ImageFinder imageFinder = finders[0];
        Collection<ImageFolderInfo> imageInfoList = imageFinder.getFolderPhotoList(this, mApplicationContext.getContentResolver());
        if (imageInfoList != null)
        {
            for (ImageFolderInfo folderInfo : imageInfoList)
            {
                if (isCancelled())
                {
                    break;
                }
                taskAddItem(folderInfo);
            }
        }

        return null;
    }

    private void localSleep(int interval)
    {
        try
        {
            Thread.sleep(interval);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    private void taskAddItem(ImageFolderInfo imageFolderInfo)
    {
        // Only index 0 is used, so the folder's first recorded image supplies the thumbnail. With
        // no recorded image, getFileName gives null and getId gives -1.
        String fileName = imageFolderInfo.getFileName(0);
        long imageId = imageFolderInfo.getId(0);
        Bitmap bmThumbnail = null;
        try
        {
            bmThumbnail = AltThumbnailCache.createThumbnail(
                    fileName, mApplicationContext.getContentResolver(), imageId);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Both values travel as one Object array. onProgressUpdate reads index 0 as the folder and
        // index 1 as the bitmap, which stays null when thumbnail creation threw.
        publishProgress(imageFolderInfo, bmThumbnail);
    }

    @Override
    protected void onProgressUpdate(Object... values)
    {
        if (isCancelled())
        {
            return;
        }
        ImageFolderListFragment fragment = mFragmentReference.get();
        if (fragment == null)
        {
            return;
        }
        fragment.addItem((ImageFolderInfo) values[0], (Bitmap) values[1]);
    }

    @Override
    public boolean checkCanceled() {
        return isCancelled();
    }
}
