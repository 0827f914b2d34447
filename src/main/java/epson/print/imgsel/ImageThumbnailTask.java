/*
 * Builds thumbnails on a background thread from a queue of ImageItem entries that the owner fills
 * through addLast and can reorder with moveToFirst. doInBackground takes items from the head one
 * at a time, creates each thumbnail through AltThumbnailCache and publishes a new ImageItem, which
 * onProgressUpdate hands to the grid fragment on the UI thread. The loop polls while the queue is
 * empty and ends when the queue is empty with setFinish(true) set, or on cancellation;
 * setSuspend(true) pauses it after the current item. Queue access is synchronized because both
 * threads touch it.
 */
package epson.print.imgsel;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import epson.print.ImageItem;
import epson.print.Util.EPLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * Asynchronous generation of thumbnail at Background
 */
public class ImageThumbnailTask extends AsyncTask<Void, ImageItem, Void> implements ImageFinder.Canceller {

    /**
     * Milliseconds to sleep while the queue is empty, and between suspend checks for the value
     * below.
     */
    private static final int RETRY_CHECKLIST = 100;
    private static final int RETRY_SUSPEND = 1000;

    private static final String TAG = "ImageThumbnailTask";
    // WeakReference to GirdFragment
    WeakReference<ImageGridFragment> mFragmentReference;
    private volatile LinkedList<ImageItem> imageItems;

    private volatile boolean finish = false;
    private volatile boolean suspend = false;

    /**
     * @param fragment fragment that receives the created thumbnails
     */
    public ImageThumbnailTask(ImageGridFragment fragment) {
        mFragmentReference = new WeakReference<>(fragment);
        imageItems = new LinkedList<>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        EPLog.d(TAG, "Enter doInBackground");

        ContentResolver cr = getResolver();
        ImageItem item;

        while (true) {
            item = getFirst();
            // Finish is honoured only once the queue is drained, so items queued before
            // setFinish(true) are still processed.
            if ((item == null && finish) || isCancelled()) {
                break;
            }

            if (item == null) {
                try {
                    EPLog.d(TAG, "Wait doInBackground");
                    Thread.sleep(RETRY_CHECKLIST);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            Bitmap thumbnail = null;
            try {
                EPLog.d(TAG, "createThumbnail " + item.getPath());
                // On IOException the thumbnail stays null and the item is still published, so the
                // fragment gets an entry for every path taken from the queue.
                thumbnail = AltThumbnailCache.createThumbnail(item.getPath(),
                                                              cr, item.getDatabaseId());
            } catch (IOException e) {
                e.printStackTrace();
            }
            publishProgress(new ImageItem(
                    thumbnail, 0, item.getPath(), item.getDatabaseId()));

            // Suspend is checked after publishing, so the item in progress always completes; the
            // wait also ends on cancellation or interruption.
            if (suspend) {
                EPLog.d(TAG, "Enter suspend");
                while (suspend && !isCancelled()) {
                    try {
                        Thread.sleep(RETRY_SUSPEND);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                EPLog.d(TAG, "Leave suspend");
            }
        }
        EPLog.d(TAG, "Leave doInBackground");
        return null;
    }

    @Override
    protected void onProgressUpdate(ImageItem... values) {
        ImageGridFragment fragment = mFragmentReference.get();
        // The fragment is held only weakly, so once it has been collected the updates are dropped.
        if ( fragment == null || values == null || values.length <= 0) {
            return;
        }

        fragment.updateItem(values[0]);
    }

    synchronized ImageItem getFirst() {
        if (imageItems == null || imageItems.size() <= 0) {
            return null;
        } else {
            return imageItems.remove(0);
        }
    }

    synchronized void moveToFirst(ImageItem item) {
        if (imageItems == null) {
            return;
        }
        // Example: queue [a, b, c] with moveToFirst(c) becomes [c, a, b]. An item not found by
        // equals, such as one already taken, is ignored.
        int i = imageItems.indexOf(item);
        if (i != -1) {
            EPLog.d(TAG, "moveToFirst " + item.getPath());
            imageItems.addFirst(imageItems.remove(i));
        }
    }

    synchronized void addLast(ImageItem item) {
        if (imageItems == null) {
            return ;
        }
        imageItems.addLast(item);
    }

    /**
     * @param finish true is finish all task
     */
    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    /**
     * @param suspend true is suspend task
     */
    public void setSuspend(boolean suspend) {
        this.suspend = suspend;
    }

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

    @Override
    public boolean checkCanceled() {
        // Lets an ImageFinder using this Canceller stop its work when this task has been
        // cancelled.
        return this.isCancelled();
    }
}
