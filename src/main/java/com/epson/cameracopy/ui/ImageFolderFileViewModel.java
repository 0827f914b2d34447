/*
 * Keeps an image-folder file for the preview screen and prepares it away from the caller.
 * setOriginalData passes the file to the inner LiveData. That LiveData runs prepareImage with the
 * application context inside an RxAsynctask, then publishes the prepared file, or null, to its
 * observers.
 */
package com.epson.cameracopy.ui;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import epson.common.RxAsynctask;

public class ImageFolderFileViewModel extends AndroidViewModel {

    /**
     * Kept so the background step can call prepareImage with a Context that outlives any single
     * screen.
     */
    private final Application mApplication;
    private final ImageFolderFileLiveData mImageFolderFileLiveData;

    public ImageFolderFileViewModel(Application application) {
        super(application);
        mApplication = application;
        mImageFolderFileLiveData = new ImageFolderFileLiveData();
    }

    public void setOriginalData(ImageFolderFile imageFolderFile) {
        mImageFolderFileLiveData.setImageFolderFile(imageFolderFile);
    }

    public ImageFolderFileLiveData getData() {
        return mImageFolderFileLiveData;
    }

    /**
     * Declared as an inner (non-static) class so its task can reach the outer mApplication and
     * mImageFolderFileLiveData.
     */
    public class ImageFolderFileLiveData extends LiveData<ImageFolderFile> {

        /**
         * Each call starts a new task, so calling it twice prepares the file twice and publishes
         * twice.
         */
        public void setImageFolderFile(final ImageFolderFile imageFolderFile) {
            RxAsynctask<Void, Void, ImageFolderFile> task = new RxAsynctask<Void, Void, ImageFolderFile>() {
                @Override
                protected ImageFolderFile doInBackground(Void... voids) {
                    if (imageFolderFile == null) {
                        return null;
                    }
                    // Runs in doInBackground, so the preparation work stays out of the observer
                    // callback.
                    imageFolderFile.prepareImage(mApplication);
                    return imageFolderFile;
                }

                @Override
                protected void onPostExecute(ImageFolderFile imageFolderFile) {
                    // LiveData.setValue must run on the main thread, so the result is delivered
                    // from onPostExecute rather than from doInBackground.
                    mImageFolderFileLiveData.setValue(imageFolderFile);
                }
            };
            task.execute();
        }
    }
}
