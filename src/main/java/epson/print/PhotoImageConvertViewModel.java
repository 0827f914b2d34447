/*
 * Prepares a list of selected photo paths for preview on a background task and publishes the
 * result as LiveData. Each HEIF file is converted to a JPEG in a temporary cache directory, and
 * every other file is passed through unchanged. Each entry records its source position in the
 * original list. If any conversion fails, or any image fails the ActivityViewImageSelect checks,
 * the published Result carries a null list so observers can tell failure from success.
 */
package epson.print;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import epson.common.ExternalFileUtils;
import epson.common.ImageUtil;
import epson.common.RxAsynctask;
import epson.print.phlayout.PhotoPreviewImageList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoImageConvertViewModel extends AndroidViewModel {

    private final Application mApplication;
    private final FilenameListLiveData mImageFilenameLibData;

    public PhotoImageConvertViewModel(Application application) {
        super(application);
        mApplication = application;
        mImageFilenameLibData = new FilenameListLiveData();
    }

    /**
     * Returns the path of the photo-conversion temporary cache directory as set up by
     * ExternalFileUtils.
     */
    private static String initTempDirectory(Context context) {
        ExternalFileUtils externalFileUtils = ExternalFileUtils.getInstance(context);
        return externalFileUtils.initTempCacheDirectory(ExternalFileUtils.TempCacheDirectory.PHOTO_FILE_CONVERT).getPath();
    }

    /**
     * Reuses the directory setup and discards the returned path.
     */
    public static void clearTempDirectory(Context context) {
        initTempDirectory(context);
    }

    public FilenameListLiveData getData() {
        return mImageFilenameLibData;
    }

    public void setOriginalImageList(ArrayList<String> photoImageList) {
        mImageFilenameLibData.setOriginalList(photoImageList, mApplication);
    }

    public static class Result {
        public ArrayList<PhotoPreviewImageList.EpImageWrapper> epImageWrappers;

        public Result(ArrayList<PhotoPreviewImageList.EpImageWrapper> epImageWrappers1) {
            epImageWrappers = epImageWrappers1;
        }
    }

    public static class FilenameListLiveData extends LiveData<Result> {

        /**
         * The conversion runs in doInBackground and the Result is posted in onPostExecute, because
         * LiveData.setValue must be called on the main thread. Each call starts a new task, and
         * observers get one Result per call.
         */
        public void setOriginalList(final ArrayList<String> previewImageList, final Application application) {

            new RxAsynctask<Void, Void, Result>() {
                @Override
                protected Result doInBackground(Void... params) {
                    ArrayList<PhotoPreviewImageList.EpImageWrapper> epImageWrappers = convertHeifImageList(previewImageList, application);
                    boolean checkResult = checkEpImage(epImageWrappers);
                    if (checkResult) {
                        return new Result(epImageWrappers);
                    }
                    return new Result(null);
                }

                @Override
                protected void onPostExecute(Result state){
                    setValue(state);
                }
            }.execute();
        }

        /**
         * A null temp path gives true. Otherwise it gives false when any original is null, any
         * path cannot be resolved, or an original's lower-cased canonical path starts with the
         * lower-cased temp path, meaning it already sits inside that directory.
         */
        private boolean checkFilePath(ArrayList<String> originalFileList, String tmpFilePath) {
            if (tmpFilePath == null) {
                return true;
            }

            String tmpString;
            try {
                File tmpFile = new File(tmpFilePath);
                tmpString = tmpFile.getCanonicalPath();
            } catch (IOException e) {
                return false;
            }
            tmpString = tmpString.toLowerCase();

            for (int i = 0; i < originalFileList.size(); i++) {
                String originalFile = originalFileList.get(i);
                if (originalFile == null) {
                    return false;
                }
                String originalFileString;
                try {
                    File originalFileObj = new File(originalFile);
                    originalFileString = originalFileObj.getCanonicalPath();
                } catch (IOException e) {
                    return false;
                }
                originalFileString = originalFileString.toLowerCase();
                if (originalFileString.startsWith(tmpString)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * A null list, from a failed conversion, is rejected here. The check stops at the first
         * image that fails checkEPImage or is a BMP that is not 24-bit. An empty list passes.
         */
        private boolean checkEpImage(ArrayList<PhotoPreviewImageList.EpImageWrapper> epImageWrapperList) {
            if (epImageWrapperList == null) {
                return false;
            }

            for (PhotoPreviewImageList.EpImageWrapper wrapper : epImageWrapperList) {
                if (ActivityViewImageSelect.checkEPImage(wrapper.epImage) == false) {
                    return false;
                }
                if (ActivityViewImageSelect.checkBmpNot24Bit(wrapper.epImage) == true) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Null entries are skipped, but position still advances, so wrappers keep their index in
         * the original list. For example, [a.heic, null, b.jpg] gives (temp JPEG, a.heic, 0) and
         * (b.jpg, null, 2). A null input gives an empty list; a naming or conversion failure
         * aborts the whole list with null.
         */
        private ArrayList<PhotoPreviewImageList.EpImageWrapper> convertHeifImageList(ArrayList<String> originalList, Application application) {
            ArrayList<PhotoPreviewImageList.EpImageWrapper> epImageWrappers = new ArrayList<>();
            if (originalList != null) {
                String tmpDirectory = initTempDirectory(application);
                for (int position = 0; position < originalList.size(); position++) {
                    String file = originalList.get(position);
                    if (file == null) {
                        continue;
                    }
                    if (ImageUtil.isHEIFFormat(file)) {
                        // Convert HEIF image to JPEG
                        String tmpFilename = ExternalFileUtils.getNotDuplicateFilename(file, tmpDirectory, 30);
                        if (tmpFilename == null) {
                            return null;
                        }
                        boolean isSuccess = ImageUtil.convertHEIFtoJPEG(file, tmpFilename);
                        if (!isSuccess) {
                            return null;
                        }
                        PhotoPreviewImageList.EpImageWrapper epImageWrapper = new PhotoPreviewImageList.EpImageWrapper(tmpFilename, file, position);
                        epImageWrappers.add(epImageWrapper);
                    } else {
                        PhotoPreviewImageList.EpImageWrapper epImageWrapper = new PhotoPreviewImageList.EpImageWrapper(file, null, position);
                        epImageWrappers.add(epImageWrapper);
                    }
                }
            }
            return epImageWrappers;
        }
    }
}
