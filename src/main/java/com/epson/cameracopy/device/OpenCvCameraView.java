/*
 * Adds single-shot capture and autofocus on top of the inherited camera preview, using the
 * mInAutofocus and mPictureTaking flags so that only one request runs at a time. takePicture
 * either captures at once or, when the device reports autofocus, starts focusing and lets
 * onAutoFocus fire the capture. doAutofocus focuses without capturing and reports through its own
 * one-shot callback. onPictureTaken writes the JPEG bytes to the chosen file, rotates the file 180
 * degrees on inversion devices, restarts the preview and reports the outcome. cancelAutofocus and
 * enableView reset the shared flags.
 */
package com.epson.cameracopy.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.AttributeSet;

import com.epson.cameracopy.printlayout.OpenCvImageProc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class OpenCvCameraView extends PortraitCameraView implements android.hardware.Camera.PictureCallback
                                                            , android.hardware.Camera.ShutterCallback
                                                            , android.hardware.Camera.AutoFocusCallback {
    private final static String TAG = "OpenCvCameraView";

    private String mPictureFileName;
    private boolean mPictureTaking;
    /**
     * Read through isInAutofocus while it is written by synchronized methods and camera callbacks;
     * it stays true from a focus or capture request until that request completes.
     */
    private volatile boolean mInAutofocus;

    private boolean mHasAutoFocus;


    public interface AutoFocusCallBack {
        void onAutoFocusCompleted(boolean success);
    }
    private AutoFocusCallBack mAutoFocusCallBack;
    /**
     * Set only when takePicture starts focusing, so onAutoFocus captures a picture instead of
     * calling mAutoFocusCallBack.
     */
    private boolean mTakePictuerAutofocus;

    private MyPictureTakeCallback mPictureTakeCallback;

    public interface MyPictureTakeCallback {
        void onMyPictureTaken(boolean success, String fileName);
    }

    public boolean isInAutofocus() {
        return mInAutofocus;
    }


    public OpenCvCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Autofocus support is read once here; if the package manager is null, mHasAutoFocus stays
        // false and every request takes the no-focus path.
        PackageManager pm = context.getPackageManager();

        if(pm != null) {
            mHasAutoFocus = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
        }
    }

    public Camera getCamera() {return mCamera;}

    @Override
    public void onShutter() {
        // NOP
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Android stops the preview when a picture is taken, so it is restarted here and the
        // preview callback removed before capture is attached again.
        mCamera.startPreview();
        mCamera.setPreviewCallback(this);

        boolean suc = true;

        OutputStream os = null;

        try {
            os = new FileOutputStream(mPictureFileName);
            os.write(data);

        } catch (IOException e) {
            e.printStackTrace();
            // A partly written file is removed so that the existence check below reports failure.
            File f = new File(mPictureFileName);
            if(f.exists()){
                f.delete();
            }
            suc = false;
        } finally {
            if(os != null) {
                try {
                    os.close();
                } catch(IOException e) {
                    // not reach
                    e.printStackTrace();
                }
            }
        }

        // A missing file turns the result into failure even when the write threw nothing.
        File f = new File(mPictureFileName); // 念のため再チェック
        if(!f.exists()) {
            suc = false;
        } else {
            if(isCameraInversionDevice()) {
                if(!rotateImage(mPictureFileName)) {
                    suc = false;
                }
            }
        }

        if(mPictureTakeCallback != null) {
            mPictureTakeCallback.onMyPictureTaken(suc, mPictureFileName);
            // The callback is cleared after one use, so each takePicture request is reported at
            // most once.
            mPictureTakeCallback = null;
        }
        mPictureTaking = false;

    }

    /**
     * Writes the rotated copy beside the input under the name plus "rtmp.jpg" (for "a.jpg" that is
     * "a.jpgrtmp.jpg"), then deletes the original and renames the copy into its place. Returns
     * false for a null or unreadable name, a failed rotation or a failed rename, and deletes the
     * temporary file in those last two cases.
     */
    private boolean rotateImage(String filename) {
        if(filename == null) {
            return false;
        }
        File inputfile = new File(filename);
        if(!inputfile.canRead()) {
            return false;
        }

        File tmpfile = new File(inputfile.getParent(), inputfile.getName() + "rtmp.jpg");
        OpenCvImageProc op = new OpenCvImageProc();
        if(op.rotate180(filename, tmpfile.toString())) {
            inputfile.delete(); //TODO 失敗を考慮して残したほうが良いかも
            if(!tmpfile.renameTo(inputfile)) {
                tmpfile.delete();
                return false;
            }
        } else {
            if(tmpfile.exists()) {
                tmpfile.delete();
            }
            return false;
        }
        return true;
    }

    public synchronized void takePicture(final String fileName, MyPictureTakeCallback callback) {

        mPictureTaking = true;
        // While a focus is in progress, the request returns at once; the file name and callback
        // are not stored and the callback is never called.
        if(mInAutofocus) {
            return;
        } else {
            mInAutofocus = true;
        }

        mPictureFileName = fileName;
        mPictureTakeCallback = callback;

        if (!mHasAutoFocus) {
            mCamera.setPreviewCallback(null);

            // This object serves as both the shutter and the JPEG callback, with no raw callback,
            // so onPictureTaken receives the compressed data.
            mCamera.takePicture(this, null, this);

            mPictureTaking = false;
            mInAutofocus = false;
        } else {
            mTakePictuerAutofocus = true;
            localAutofocus();
        }
    }

    private void localAutofocus() {
        if(!mHasAutoFocus) {
            mInAutofocus = false;
            return;
        }
        try {
            // If autoFocus throws, onAutoFocus is called directly with failure, so the flag is
            // still cleared and a pending capture still goes ahead.
            mCamera.autoFocus(this);
        } catch( Exception e) {
            onAutoFocus(false, mCamera);
        }
    }

    private void localCancelAutofocus() {
        if (!mHasAutoFocus) {
            mInAutofocus = false;
            return;
        }
        if(mCamera == null)
            return;
        mCamera.cancelAutoFocus();
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (mTakePictuerAutofocus) {
            mTakePictuerAutofocus = false;
            mCamera.setPreviewCallback(null);
            mCamera.takePicture(this, null, this);

        } else {
            if(mAutoFocusCallBack != null) {
                mAutoFocusCallBack.onAutoFocusCompleted(success);
                mAutoFocusCallBack = null;
            }
        }
        mInAutofocus = false;
    }

    public synchronized void doAutofocus(AutoFocusCallBack callback) {
        // The non-short-circuit | evaluates both flags; either one being set blocks a new focus
        // request.
        if(mInAutofocus|mPictureTaking) {
            return;
        }
        mAutoFocusCallBack = callback;

        mInAutofocus = true;
        localAutofocus();
    }

    public void cancelAutofocus() {
        // Both pending callbacks are dropped, so a capture that was already triggered still writes
        // its file but reports to no one.
        localCancelAutofocus();

        mInAutofocus = false;
        mAutoFocusCallBack = null;

        mTakePictuerAutofocus = false;

        mPictureTaking = false;
        mPictureTakeCallback = null;
    }

    public void setDisplayOriantation(int oriantation) {
    }

    @Override
    public void enableView() {
        super.enableView();
        mInAutofocus = false;
        mPictureTaking = false;
    }

    public float getScale() {
        // Returns 1 in place of a zero or negative mScale: 0 gives 1.0, while 1.5 stays 1.5.
        if(mScale <= (float)0.0) {
            return 1.0f;
        } else {
            return mScale;
        }
    }
}
