/*
 * Produces thumbnails of image files scaled to one request size, through a process-wide singleton
 * backed by a BitmapCache. load hands a cached bitmap to the drawer at once and returns null; on a
 * cache miss it starts a ResizeTask on the thread pool and returns that task. The task decodes the
 * file, rotates it by its EXIF orientation, caches it and delivers it on the main thread if the
 * drawer still exists. While the foreground flag is false, tasks produce nothing; turning it off
 * also saves the cache journal.
 */
package epson.print.imgsel;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.Log;

import epson.common.ImageUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ImageResizer {
    private static ImageResizer sImageResizer = null;
    private int mReqSize;
    private BitmapCache mBitmapCache;
    /**
     * Volatile because it is written from the caller's thread and read inside doInBackground on
     * pool threads.
     */
    private volatile boolean mIsTargetActivityForeground;

    /**
     * Only the first call's size and cache directory take effect; later arguments are ignored.
     */
    public static synchronized ImageResizer getInstance(int reqSize,
                                                        File cacheDir) {
        if (null == sImageResizer) {
            sImageResizer = new ImageResizer(reqSize, cacheDir);
        }
        return sImageResizer;
    }

    private ImageResizer(int reqSize, File cacheDir) {
        mReqSize = reqSize;
        mBitmapCache = new BitmapCache();
        mBitmapCache.initialize(cacheDir);
    }

    public interface BitmapDrawer {
        public void setBitmap(Bitmap bitmap);
    }

    public void setActivityForeground(boolean bForeground) {
        mIsTargetActivityForeground = bForeground;
        if (!bForeground) {
            mBitmapCache.saveJournal();
        }
    }

    public ResizeTask load(String file,
                           ImageResizer.BitmapDrawer drawer) {
        File imageFile = new File(file);
        Bitmap bitmap = mBitmapCache.getBitmap(imageFile);
        if (null != bitmap) {
            updateImageViewBitmap(bitmap, drawer);
        } else {
            ResizeTask task = new ResizeTask(imageFile, drawer, mReqSize);

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return task;
        }

        return null;
    }

    private void updateImageViewBitmap(Bitmap bitmap,
                                       BitmapDrawer drawer) {
        if (null == bitmap || null == drawer) {
            return;
        }
        drawer.setBitmap(bitmap);
    }

    public class ResizeTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Weak, so a pending task does not keep its drawer alive; if the drawer is collected, the
         * bitmap is still cached but not delivered.
         */
        private WeakReference<BitmapDrawer> mImageImageDrawerReference;
        private File mOrgFile;
        private int mReqSize;

        public ResizeTask(File file, BitmapDrawer drawer,
                          int reqSize) {
            mOrgFile = file;
            mImageImageDrawerReference =
                    new WeakReference<BitmapDrawer>(drawer);
            mReqSize = reqSize;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            if (isCancelled()) {
                return null;
            }

            // Work started while the activity is in the background yields null and caches nothing,
            // so a later load retries the file.
            if (mIsTargetActivityForeground == false) {
                return null;
            }

            if (null == mOrgFile) {
                return null;
            }

            Bitmap bitmap = null;
            try {
                // An OutOfMemoryError is logged and leaves the bitmap null, so nothing is cached
                // or delivered.
                bitmap = ImageUtil.loadBitmap(mOrgFile.toString(), mReqSize, mReqSize, true, true);
            } catch (OutOfMemoryError e) {
                Log.w("ImageResizer", "doInBackground:" + e.toString());
            }

            if (isCancelled()) {
                return null;
            }

            if (null != bitmap) {
                // 画像の向きが規定と異なっている場合は回転させる
                bitmap = rotateBitmap(mOrgFile, bitmap);

                // The cache holds the rotated bitmap, so later cache hits are already upright.
                mBitmapCache.addBitmap(mOrgFile, bitmap);
            }

            return bitmap;
        }

        private void testSleep(int i) {
            try {
                Thread.sleep(i);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        private Bitmap rotateBitmap(File file, Bitmap bitmap) {
            int rotate = getExifRotation(file);
            // A rotation of 0 returns the same bitmap without copying it.
            if (0 == rotate) {
                return bitmap;
            }

            Matrix mtx = new Matrix();
            mtx.setRotate(rotate);

            Bitmap rotatedBitmap =
                    Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                            bitmap.getHeight(), mtx, true);

            return rotatedBitmap;
        }

        /**
         * @return 3:180、6:90、8:270、その他:0
         */
        private int getExifRotation(File file) {
            // A file whose EXIF cannot be read, and any orientation other than the three rotations
            // (such as a flip), both give 0.
            int rotate = 0;
            ExifInterface srcExif;
            try {
                srcExif = new ExifInterface(file.toString());
                switch (srcExif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                }
            } catch (IOException e) {
                rotate = 0;
            }
            return rotate;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            BitmapDrawer drawer = mImageImageDrawerReference.get();
            // Runs on the main thread; nothing happens on failure or when the drawer is gone.
            if (null == bitmap || null == drawer) {
                return;
            }
            drawer.setBitmap(bitmap);
        }
    }
}
