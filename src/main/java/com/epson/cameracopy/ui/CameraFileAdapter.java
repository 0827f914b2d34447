package com.epson.cameracopy.ui;

import android.content.Context;
import android.os.Build;

import com.epson.cameracopy.device.CameraFile;

import java.io.Serializable;

/**
 * A picture taken by the camera (or a corrected one) on the preview screen: it can be saved once to
 * the chosen folder, printed and cropped as it is.
 */
class CameraFileAdapter implements ImagePreviewFile, Serializable {

    private static final long serialVersionUID = 1L;

    private final CameraFile mCameraFile;

    public CameraFileAdapter(CameraFile cameraFile) {
        mCameraFile = cameraFile;
    }

    @Override
    public boolean needSaveButton() {
        return mCameraFile.isMovable();
    }

    @Override
    public String getPrintFileName() {
        return mCameraFile.getValidFileName();
    }

    /**
     * From Android 10 the folder is the chosen document tree (saveDirectory is its URI) and the
     * picture is copied there; before, it is moved into the folder path.
     */
    @Override
    public boolean doSave(String saveDirectory) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return mCameraFile.moveToSAF();
        }
        if (saveDirectory == null) {
            return false;
        }
        return mCameraFile.moveTo(saveDirectory);
    }

    @Override
    public String getImageProcFileName(Context context) {
        return mCameraFile.getValidFileName();
    }

    @Override
    public void deleteTemporaryFile() {
        mCameraFile.deleteTemporaryFile();
    }
}
