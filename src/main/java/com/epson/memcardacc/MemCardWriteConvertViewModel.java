/*
 * Prepares a list of chosen image files in a background task: each HEIF file is converted to a
 * JPEG in a temp cache directory, other paths are kept as given, and the sizes of the resulting
 * files are summed. The result is published through a LiveData that observers obtain from getData,
 * and a null value means a conversion failed. deleteTempFile calls initTempCacheDirectory on the
 * same cache directory again.
 */
package com.epson.memcardacc;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import epson.common.ExternalFileUtils;
import epson.common.RxAsynctask;

import java.io.File;
import java.util.ArrayList;

public class MemCardWriteConvertViewModel extends AndroidViewModel {
    private final ConvertLiveData mConvertLiveData;


    private int MAX_SELECT_NUMBER = 30;

    public static class ConvertResult {
        public final ArrayList<String> filenameList;
        /**
         * Sum of File.length for each added path; a file that does not exist adds 0.
         */
        public long totalFileSize;

        public ConvertResult(){
            filenameList = new ArrayList<>();
            totalFileSize = 0L;
        }
        public void addFile(String filename){
            final File file = new File(filename);
            totalFileSize += file.length();
            filenameList.add(filename);
        }
    }

    public class ConvertLiveData extends LiveData<ConvertResult> {
        /**
         * Each call starts a separate task, and the task that finishes last sets the value.
         */
        public void setOrigFileList(final ArrayList<String> filenameList) {
            new RxAsynctask<Void, Void, ConvertResult>() {
                @Override
                protected ConvertResult doInBackground(Void... params) {
                    return convertAndGetFileSize(filenameList);
                }

                @Override
                protected void onPostExecute(ConvertResult selectedFile) {
                    mConvertLiveData.setValue(selectedFile);
                }
            }.execute();
        }

        /**
         * Synchronized on this LiveData so conversions and the temp-directory reset in
         * initTempDirectory() don't overlap. It calls initTempCacheDirectory first and then
         * converts in list order; the first failed conversion returns null and drops the whole
         * result.
         */
        private synchronized ConvertResult convertAndGetFileSize(ArrayList<String> filenameList) {
            ConvertResult result = new ConvertResult();
            File cacheDir = initTempDirectory(ExternalFileUtils.getInstance(mApplication));
            for (String filePath : filenameList) {
                if (epson.common.ImageUtil.isHEIFFormat(filePath)) {
                    final String tempFilenamea = ExternalFileUtils.getNotDuplicateFilename(filePath, cacheDir.getPath(), MAX_SELECT_NUMBER);
                    boolean isConverted = epson.common.ImageUtil.convertHEIFtoJPEG(filePath, tempFilenamea);
                    if (isConverted == false) {
                        return null; // 変換失敗
                    }
                    // The converted temp path replaces the original, so later steps read the JPEG.
                    result.addFile(tempFilenamea);
                } else {
                    result.addFile(filePath);
                }
            }
            return result;
        }

        private File initTempDirectory(ExternalFileUtils externalFileUtils) {
            return externalFileUtils.initTempCacheDirectory(ExternalFileUtils.TempCacheDirectory.MEMORY_CARD_ACCESS);
        }

        /**
         * Synchronized for the same reason as convertAndGetFileSize; deleteTempFile goes through
         * here.
         */
        private synchronized void initTempDirectory(){
            initTempDirectory(ExternalFileUtils.getInstance(mApplication));
        }

    }





    private final Application mApplication;

    public MemCardWriteConvertViewModel(Application application){
        super(application);
        mApplication = application;
        mConvertLiveData = new ConvertLiveData();
    }
    public void setOrigFileList(ArrayList<String> filenameList){
        mConvertLiveData.setOrigFileList(filenameList);
    }

    public void deleteTempFile() {
        mConvertLiveData.initTempDirectory();
    }

    public ConvertLiveData getData() {
        return mConvertLiveData;
    }
}
