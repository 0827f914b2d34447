/*
 * Shows a live back-camera preview through an OpenCV camera view and draws a guide frame plus a
 * tilt cursor driven by the sensor adapter. It takes a still picture from the shutter button, or
 * in auto mode when a paper rectangle is found, the device angle is in range and the still time
 * has passed. While a back camera exists and no capture is running, each camera frame goes through
 * onCameraFrame, which blanks the first frames, runs sensorAndCamera for auto capture and periodic
 * autofocus, then draws the guide. mPictureTaking gates buttons, menu, back key and frame work
 * until a capture fails or onResume sees the preview activity has returned. A capture waits in
 * TakePictureTask for autofocus to end, saves a temporary JPEG and opens ImagePreviewActivity; a
 * photo picked from the gallery opens the same activity.
 */
package com.epson.cameracopy.ui;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.epson.cameracopy.alt.FileUtils;
import com.epson.cameracopy.alt.UiCommon;
import com.epson.cameracopy.device.AptSensorAdapter;
import com.epson.cameracopy.device.CameraFile;
import com.epson.cameracopy.device.CameraPreviewControl;
import com.epson.cameracopy.device.OpenCvCameraView;
import com.epson.cameracopy.device.RectangleDetector;
import com.epson.photopicker.ui.helper.PhotoPickerManager;
import com.epson.photopicker.ui.helper.SelectablePhotos;

import epson.common.RxAsynctask;
import epson.common.helper.DisplayCompat;
import epson.common.imageselect.ImageSelectUtil;
import epson.print.R;
import epson.print.SimpleMessageDialogFragment;
import epson.print.ViewImageSelectViewModel;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * カメラからの動画画像を表示するFragment
 */

public class CameraPreviewFragment extends Fragment implements CameraBridgeViewBase.CvCameraViewListener2, OpenCvCameraView.AutoFocusCallBack {
    static {
        // Loads the OpenCV native code when the class is first loaded, before any Mat or Imgproc
        // call made for a frame.
        OpenCVLoader.initDebug();
    }

    /**
     * Matched in onActivityResult only for the preview opened from a picked photo; camera captures
     * open the preview with startActivity and do not come back here.
     */
    private static final int REQUEST_CODE_IMAGE_PREVIEW = 104;

    /**
     * Both thresholds go to isTerminalAngleInRange: the one built from 20 gates the automatic
     * shot, and the one built from 45 gates paper detection and the position cursor.
     */
    private final double AUTO_PICTURE_RANGE_VALUE = AptSensorAdapter.getRangeCompValue(20);
    private final double PAPER_DETECT_VALUE = AptSensorAdapter.getRangeCompValue(45);

    /**
     * Set true at the end of onResume and false at the start of onPause; sensorAndCamera does
     * nothing while it is false.
     */
    private boolean isFragmentVisible;
    /**
     * One-shot flag set through setAppInitFlag and cleared in onCreateView once the missing-camera
     * dialog has been shown.
     */
    private boolean noCameraDialog;
    private static final double REFERENCE_ACCELARATION = 0.45;
    /**
     * Cursor radius before scaling; drawSensorPos multiplies it by the preview scale and the
     * display density.
     */
    private final int mPaperSquareCircleSize = 20;
    /**
     * Scales the raw sensor position before it is multiplied by half the frame width or height.
     */
    private final float mPositionCursorDispRate = 0.05098581F;
    private boolean mHasCamera;
    private OpenCvCameraView mOpenCvCameraView;
    private CameraPreviewControl mCameraPreviewControl;
    private Button mPhotoSelectButton;
    private Button mPhtographButton;
    private int mDisplayRotation;
    private Mat mRgba;
    private boolean mAutoPhotoMode;
    private final long mAutoPictureStillTime = 3000;    //自動で撮影するまでの時間、単位ミリ秒
    private boolean mDisableSettingsButton = false;
    /**
     * mInitCount counts frames since the last onResume; frames below this count are painted black.
     */
    private final int INIT_SPAN = 2; // 最初の2フレーム以内に画面クリアを実行する
    private final Scalar mGridColor = new Scalar(255, 163, 0, 255);
    private final Scalar mPositionCursorColor = new Scalar(255, 0, 0, 255);

    private final AptSensorAdapter mSensorEventListener = new AptSensorAdapter();
    private final Point mScreenSize = new Point();
    /**
     * Time of the last autofocus request, autofocus completion or paper detection; in manual mode
     * a new autofocus needs more than 4000 ms since it. onResume resets it to 0 so the first check
     * can pass.
     */
    private long mPAfTime;
    private float mDisplayDensity;
    private int mInitCount;
    private static final Scalar COLOR_BLACK = new Scalar(0, 0, 0, 255);
    private static final Point POSITION_0_0 = new Point(0, 0);
    /**
     * Volatile because they are read by the frame callback and the capture path off the UI thread
     * and written by lifecycle callbacks on it.
     */
    private volatile boolean mPictureTaking;
    /**
     * Set once a capture has opened the preview activity; onResume then clears mPictureTaking and
     * re-enables the buttons.
     */
    private volatile boolean mPreviewActivityStarted;

    /**
     * Kept so onCameraViewStopped can dismiss the warning.
     */
    private SimpleMessageDialogFragment mCameraPictureLowResolutionDialog;

    private ViewImageSelectViewModel viewModel;

    public CameraPreviewFragment() {
        super();
    }

    /**
     * Only true sets the flag, so a false call leaves an earlier true in place; it must be called
     * before onCreateView to have any effect.
     */
    public void setAppInitFlag(boolean state){
        if(state){
            noCameraDialog = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // fragment_camera_preview.xmlをベースにしてレイアウトを初期化
        View view = inflater.inflate(R.layout.fragment_camera_preview, container, false);
        // Needed so onCreateOptionsMenu is called and the settings item can be shown or hidden.
        setHasOptionsMenu(true);

        viewModel = new ViewModelProvider(this).get(ViewImageSelectViewModel.class);

        setButtonListener(view);
        mOpenCvCameraView = view.findViewById(R.id.view1);
        // The frame listener is attached only when a back camera exists; without one the shutter
        // button is disabled and frames never reach this fragment.
        if (CameraPreviewControl.hasBackCamera()) {
            mHasCamera = true;
            mOpenCvCameraView.setCvCameraViewListener(this);
        } else {
            mHasCamera = false;
            UiCommon.setButtonEnabled(mPhtographButton, false);
            // The dialog is skipped on recreation from saved state, so it appears at most once per
            // setAppInitFlag(true).
            if (savedInstanceState == null) {
                if (noCameraDialog) {
                    noCameraDialog = false;
                    final SimpleMessageDialogFragment dialog = SimpleMessageDialogFragment.newInstance(R.string.back_camera_not_exists_message);
                    dialog.show(getFragmentManager(), "error-dialog");
                }
            }
        }
        mOpenCvCameraView.setVisibility(View.VISIBLE);
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display displayCompat = DisplayCompat.getDisplayCompat(windowManager, getActivity());
        // Rotation is read once here and given to the sensor adapter, which uses it for the tilt
        // values.
        mDisplayRotation = displayCompat.getRotation();

        // センサー値の値を初期化
        mSensorEventListener.setDisplayRotation(mDisplayRotation);
        mSensorEventListener.setSensorManager((SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE));
        mSensorEventListener.setReferenceAccelaration(REFERENCE_ACCELARATION);
        // The function bar height is used in drawSensorPos to shift the guide and in rectangle
        // detection.
        mFunctionBarView = view.findViewById(R.id.function_bar);
        mDisplayDensity = getActivity().getResources().getDisplayMetrics().density;

        return view;
    }

    private void setButtonListener(View view) {
        mPhotoSelectButton = view.findViewById(R.id.photo_select_button);
        mPhotoSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored while a capture is running.
                if (mPictureTaking) {   //撮影中は無視
                    return;
                }
                startPhotoSelectActivity();
            }
        });

        mPhtographButton = view.findViewById(R.id.photograph_button);
        mPhtographButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPictureTaking) {   //撮影中は無視
                    return;
                }
                takePicture();
            }
        });
    }

    private void startPhotoSelectActivity() {
        PhotoPickerManager.getPhotos(ImageSelectUtil.getPhotoPickerParam(
                requireActivity(),
                photoPickerLauncher,
                new SelectablePhotos.Define(1)
        ));
    }

    private void startSettingActivity() {
        Intent intent = new Intent(getActivity(), CameraPreviewOptionActivity.class);
        startActivity(intent);
    }

    /**
     * Created as a field so it exists before startPhotoSelectActivity uses it; its callback hands
     * the picked photo map to proceedSelectedPhotos.
     */
    private final ActivityResultLauncher<Intent> photoPickerLauncher = PhotoPickerManager.getLauncher(
            CameraPreviewFragment.this,
            result -> CameraPreviewFragment.this.proceedSelectedPhotos(
                    PhotoPickerManager.getSelectedPhotos(result)
            )
    );

    void proceedSelectedPhotos(Map<String, String> photoMap) {
        // A null or empty map, as from a cancelled pick, does nothing.
        if (photoMap == null || photoMap.isEmpty()) {
            return;
        }

        viewModel.setSelectedPhotoList(photoMap);

        Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
        // Only the first path from the view model's list is passed to the preview under
        // "file_name".
        intent.putExtra("file_name", viewModel.getPhotoListFromIntent().get(0));
        startActivityForResult(intent, REQUEST_CODE_IMAGE_PREVIEW);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Whatever the result code, returning from that preview resets the picker's stored
            // data.
            case REQUEST_CODE_IMAGE_PREVIEW:
                PhotoPickerManager.resetData(requireActivity().getApplicationContext());
                break;
        }
    }
    //-------------------- CvCameraViewListener2 start ------------------------
    @Override
    public void onCameraViewStarted(int width, int height) {
        // onCameraFrame later replaces mRgba with each frame's own Mat, so drawing helpers paint
        // on the frame that is returned.
        mRgba = new Mat(width, height, CvType.CV_8UC4);
        // The size list must be saved before checkPictureSize reads it back to choose its message.
        savePictureSizeList();
        checkPictureSize();
    }

    private void savePictureSizeList() {
        if (mOpenCvCameraView == null) {
            return;
        }
        List<Camera.Size> sizeList = mOpenCvCameraView.getPictureSizeList();
        if (sizeList == null) {
            return;
        }
        // Keeps only sizes of at least 1,000,000 pixels: 1280x720 is 921,600 and is removed, while
        // 1600x1200 is 1,920,000 and is kept. Iterator.remove avoids a
        // ConcurrentModificationException while looping.
        Iterator<Camera.Size> iterator = sizeList.iterator();//像素1000000未満的尺寸除外
        while (iterator.hasNext()) {
            Camera.Size size = iterator.next();
            if (size.width * size.height < 1000000) {
                iterator.remove(); //刪除像素1000000以下的圖片
            }
        }
        CameraPreviewControl cameraPreviewControl = CameraPreviewControl.getInstance(getActivity());
        cameraPreviewControl.setCameraPictureSizes(sizeList); //保存尺寸
    }

    private void checkPictureSize() {
        CameraPreviewControl cameraPreviewControl = CameraPreviewControl.getInstance(getActivity());
        int resolutionMode = cameraPreviewControl.getPictureResolutionMode();   //解像度変更モード

        // The warning is checked only in resolution mode 0; any other mode returns at once.
        if (resolutionMode != 0) {
            return;
        }
        if (mOpenCvCameraView == null) {
            return;
        }
        Camera.Size cameraSize = mOpenCvCameraView.getCameraPictureSize();

        // The current picture size is under 1,000,000 pixels. Because the saved list holds only
        // sizes at or above that, a non-empty list selects the low-resolution message and an empty
        // or null list selects the no-high-resolution message.
        if (cameraSize != null && cameraSize.width * cameraSize.height < 1000000) {
            //メッセージ表示
            List<android.graphics.Point> sizeList = cameraPreviewControl.getCameraPictureSizes();
            int resourceId = R.string.has_no_hireso_picture_message;
            if (sizeList != null && sizeList.size() > 0) {
                resourceId = R.string.camera_picture_low_message;    //低解像度の場合のメッセージ
            }
            mCameraPictureLowResolutionDialog = SimpleMessageDialogFragment.newInstance(resourceId);
            mCameraPictureLowResolutionDialog.show(getFragmentManager(), "camera-resolution-warning-dialog");
        }
    }

    @Override
    public void onCameraViewStopped() {
        mRgba.release();
        // Dismissing here keeps the warning from outliving the camera; clearing the field lets the
        // next start create a new one.
        if (mCameraPictureLowResolutionDialog != null) {
            mCameraPictureLowResolutionDialog.dismiss();
            mCameraPictureLowResolutionDialog = null;
        }
    }

    /**
     * 機能バー
     */
    private View mFunctionBarView;

    /**
     * Draws in frame pixels: view heights are converted by 1/getScale. If the frame plus the
     * function bar is taller than the preview, the guide moves up by half of the difference
     * between preview and frame height, and the drawable height shrinks to the preview minus the
     * bar. For example, frame 1080, preview 1200 and bar 200 give 1280 > 1200, so overHeight 120,
     * yOffset -60 and showHeight 1000.
     */
    private void drawSensorPos(Mat aInputframe, boolean aRangeIn) {
        int height = aInputframe.height();

        if (height > 0) {
            final double previewScale = 1.0f / mOpenCvCameraView.getScale();
            final int functionBarHeight = (int) (mFunctionBarView.getHeight() * previewScale); //画像サイズに合わせて拡大
            final int previewHeight = (int) (mOpenCvCameraView.getHeight() * previewScale); //画像サイズに合わせて拡大

            int yOffset = 0; //高さ方向のオフセット
            int showHeight = height;
            if ((height + functionBarHeight) > previewHeight) { //背景が見切れる場合は背景に合わせた位置に変更。
                double overHeight = previewHeight - height;
                yOffset = (int) (0 - (overHeight / (double) 2));//オーバーした高さの半分、移動
                showHeight = previewHeight - functionBarHeight;
            }

            final Size s = mRgba.size();
            // The centre cross is a vertical line at about w/2 from showHeight/10 to
            // 9·showHeight/10 and a horizontal line at showHeight/2 from w/10 to 9w/10.
            double grid01Y = showHeight / (double) 2;
            Point p1 = new Point();
            Point p2 = new Point();
            p1.x = s.width / (double) 2 - 1;
            p1.y = grid01Y / 5 + yOffset;
            p2.x = p1.x;
            p2.y = grid01Y * 2 - grid01Y / 5 + yOffset;
            Imgproc.line(mRgba, p1, p2, mGridColor, 1 /* 1px */);

            p1.x = s.width / (double) 10;
            p1.y = grid01Y + yOffset;
            p2.x = s.width - s.width / (double) 10;
            p2.y = grid01Y + yOffset;
            Imgproc.line(mRgba, p1, p2, mGridColor, 1 /* 1px */);

            //外形
            double grid03X = s.width / (double) 20 * 3;
            double grid18X = s.width - grid03X;
            double grid19X = s.width / (double) 20;
            double grid19Y = showHeight / (double) 20;
            double grid02Y = (double) 3 * showHeight / (double) 20;
            double grid17Y = showHeight - grid02Y;
            double grid20X = s.width - grid19X;
            double grid20Y = showHeight - grid19Y;
            double grid02X = grid19X;

            p1.x = grid19X;
            p1.y = grid19Y + yOffset;
            p2.x = grid03X;
            p2.y = grid19Y + yOffset;
            Imgproc.line(mRgba, p1, p2, mGridColor, 2 /* 2px */);

            p1.x = grid18X;
            p1.y = grid19Y + yOffset;
            p2.x = grid20X;
            p2.y = grid19Y + yOffset;
            Imgproc.line(mRgba, p1, p2, mGridColor, 2 /* 2px */);

            p1.x = grid19X;
            p1.y = grid20Y + yOffset;
            p2.x = grid03X;
            p2.y = grid20Y + yOffset;
            Imgproc.line(mRgba, p1, p2, mGridColor, 2 /* 2px */);

            p1.x = grid18X;
            p1.y = grid20Y + yOffset;
            p2.x = grid20X;
            p2.y = grid20Y + yOffset;
            Imgproc.line(mRgba, p1, p2, mGridColor, 2 /* 2px */);

            p1.x = grid19X;
            p1.y = grid19Y + yOffset;
            p2.x = grid02X;
            p2.y = grid02Y + yOffset;
            Imgproc.line(mRgba, p1, p2, mGridColor, 2 /* 2px */);

            p1.x = grid02X;
            p1.y = grid17Y + yOffset;
            p2.x = grid19X;
            p2.y = grid20Y + yOffset;
            Imgproc.line(mRgba, p1, p2, mGridColor, 2 /* 2px */);

            p1.x = grid20X;
            p1.y = grid19Y + yOffset;
            p2.x = grid20X;
            p2.y = grid02Y + yOffset;
            Imgproc.line(mRgba, p1, p2, mGridColor, 2 /* 2px */);

            p1.x = grid20X;
            p1.y = grid17Y + yOffset;
            p2.x = grid20X;
            p2.y = grid20Y + yOffset;
            Imgproc.line(mRgba, p1, p2, mGridColor, 2 /* 2px */);
            // The cursor moves from the centre by the scaled sensor position times half the size:
            // X is subtracted and Y added. The radius is 20·previewScale·density, e.g. 80 frame
            // pixels at scale 2 and density 2.
            if (aRangeIn) { //角度範囲内
                double centerX = s.width / 2.0;
                double centerY = showHeight / 2.0;
                double gravitySensorX = mSensorEventListener.getPosX() * mPositionCursorDispRate;
                double gravitySensorY = mSensorEventListener.getPosY() * mPositionCursorDispRate;
                double centerOffsetX = gravitySensorX * centerX;
                double centerOffsetY = gravitySensorY * centerY;
                double vx = centerX - centerOffsetX;
                double vy = centerY + centerOffsetY + yOffset; // 2D座標計算式
                int r = (int) (mPaperSquareCircleSize * previewScale * mDisplayDensity);

                Imgproc.circle(mRgba, new Point(vx, vy), r, mPositionCursorColor, 1);
                Point point1 = new Point(vx, vy - r);
                Point point2 = new Point(vx, vy + r);
                Imgproc.line(mRgba, point1, point2, mPositionCursorColor);  //上下の線
                point1 = new Point(vx - r, vy);
                point2 = new Point(vx + r, vy);
                Imgproc.line(mRgba, point1, point2, mPositionCursorColor);  //左右の線
            }
        }
    }

    private boolean checkAutoPictureAngle() {
        return mSensorEventListener.isTerminalAngleInRange(AUTO_PICTURE_RANGE_VALUE);
    }

    /**
     * A stored time of zero or less means no start time, so no shot; otherwise it needs at least
     * 3000 ms, e.g. a start at t and now t+3200 gives true.
     */
    private boolean checkAccelerrationTime() {
        long startTime = mSensorEventListener.getLastOverTime2();
        if (startTime <= 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        long diff = now - startTime;
        if (diff >= mAutoPictureStillTime) {
            return true;
        }
        return false;
    }
    /**
     * True once at least 500 ms have passed since the same sensor timestamp that
     * checkAccelerrationTime reads.
     */
    private boolean autofousTime() {
        long startTime = mSensorEventListener.getLastOverTime2();
        long now = System.currentTimeMillis();
        long diff = now - startTime;
        if (diff >= 500) {
            return true;
        }
        return false;
    }
    private void sensorAndCamera() {

        if (!isFragmentVisible) {
            return;
        }

        long now = System.currentTimeMillis();

        // In auto mode, rectangle detection runs only while the angle is within the wider range;
        // the detector receives the frame's native address and the function bar height, and draws
        // on the frame.
        if(mAutoPhotoMode && mSensorEventListener.isTerminalAngleInRange(PAPER_DETECT_VALUE)) {
            //範囲内になった値、または45度より小さいときに処理する↑

            boolean autoPictureEnableAngle = checkAutoPictureAngle();

            int paperDetected = RectangleDetector.detectAndDrawRectangle2(
                    mRgba.getNativeObjAddr(), 0, mFunctionBarView.getHeight(), autoPictureEnableAngle);

            // A shot needs the narrower angle, a detector result of 1 and the still time;
            // returning skips the autofocus step for this frame.
            if (autoPictureEnableAngle && paperDetected == 1 && checkAccelerrationTime()) {
                takePicture();
                return;
            } else {
                // Any other non-zero result refreshes mPAfTime.
                if (paperDetected != 0) {
                    mPAfTime = now;
                }
            }
        }

        // Autofocus is requested only in manual mode, more than 4000 ms after mPAfTime, when the
        // view is not already focusing and 500 ms have passed since the sensor timestamp.
        if (!mPictureTaking) {
            if (!mAutoPhotoMode) {
                if (!mPictureTaking) {
                    if ((now - mPAfTime > 4000) && !mOpenCvCameraView.isInAutofocus() && autofousTime()) {
                        mOpenCvCameraView.doAutofocus(this);
                        mPAfTime = now;
                    }
                }
            }
        }
    }

    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        mRgba = inputFrame.rgba();
        // Without a camera or during a capture the frame is returned untouched, with no detection
        // or drawing.
        if (!mHasCamera) {
            return mRgba;
        }
        if (mPictureTaking) {
            return mRgba;
        }

        // After each onResume, the first INIT_SPAN frames are filled black over their whole size.
        if (mInitCount < INIT_SPAN) { // 最初の2フレームで画面をクリア
            mInitCount++;
            mScreenSize.x = mRgba.width();
            mScreenSize.y = mRgba.height();
            Imgproc.rectangle(mRgba, POSITION_0_0, mScreenSize, COLOR_BLACK, Core.FILLED /* fill=>-1*/);
        }
        sensorAndCamera();
        // The guide is drawn after sensorAndCamera, so it sits on top of any detector drawing; the
        // cursor appears only within the wider angle range.
        boolean guideMode = mCameraPreviewControl.getGuideMode();
        if (guideMode) {
            boolean autoPictureEnableAngle = mSensorEventListener.isTerminalAngleInRange(PAPER_DETECT_VALUE);
            drawSensorPos(mRgba, autoPictureEnableAngle);
        }
        return mRgba;
    }
    //---------------------- openCV end----------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here so the control is ready before onResume and the frame callbacks read it.
        mCameraPreviewControl = CameraPreviewControl.getInstance(getActivity());
        mPictureTaking = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mHasCamera) {
            enableAllButton();
            // The back camera is checked again on each resume: if present, the view, sensors and
            // autofocus timer restart; if not, capture and settings are disabled and an error
            // dialog is shown.
            if (mOpenCvCameraView.checkBackCamera()) {
                mOpenCvCameraView.setCameraPermissionGranted();
                mOpenCvCameraView.enableView();
                mSensorEventListener.start();
                mPAfTime = 0;
            } else {
                UiCommon.setButtonEnabled(mPhtographButton, false);
                disableSettingButton(true);
                final SimpleMessageDialogFragment dialog = SimpleMessageDialogFragment.newInstance(R.string.back_camera_not_exists_message);
                dialog.show(getFragmentManager(), "error-dialog");
            }
            mPictureTaking = false;
        }
        // Resetting the count blanks the first frames after every resume.
        mInitCount = 0;
        // On return from the capture preview, the capture flag is cleared and the buttons come
        // back.
        if (mPreviewActivityStarted) {
            mPreviewActivityStarted = false;
            mPictureTaking = false;
            enableAllButton();
        }
        // Read again on every resume so a change made in the settings activity takes effect.
        mAutoPhotoMode = mCameraPreviewControl.getAutoPictureMode();

        isFragmentVisible = true;
    }

    @Override
    public void onPause() {
        // Cleared first so frame callbacks stop auto capture before the sensors and camera are
        // shut down.
        isFragmentVisible = false;

        mSensorEventListener.stop();
        // TakePictureTask's wait loop polls isCancelled, so cancelling ends its wait.
        if (mTakePictureTask != null) {
            mTakePictureTask.cancel(false);
            mTakePictureTask = null;
        }
        if (mOpenCvCameraView != null) {
            mOpenCvCameraView.cancelAutofocus();
            mOpenCvCameraView.disableView();
        }
        mPictureTaking = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Detaching the listener and dropping the view stops it from calling back into this
        // fragment.
        if (mOpenCvCameraView != null) {
            mOpenCvCameraView.cancelAutofocus();
            mOpenCvCameraView.disableView();
            mOpenCvCameraView.setCvCameraViewListener((CameraBridgeViewBase.CvCameraViewListener2) null);
            mOpenCvCameraView = null;
        }

        super.onDestroy();
    }

    private void showErrorDialog() {
        final SimpleMessageDialogFragment dialog = SimpleMessageDialogFragment.newInstance(R.string.file_save_error_message);
        dialog.show(getFragmentManager(), "error-dialog");
    }

    private TakePictureTask mTakePictureTask;

    public void takePicture() {
        // Guards against a second capture; the flag is set before anything else so clicks, frames
        // and the menu see it at once.
        if (mPictureTaking) {
            return;
        }
        mPictureTaking = true;
        // Can be reached from the frame callback, so button changes are posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disableAllButton();
            }
        });
        mSensorEventListener.stop();
        mTakePictureTask = new TakePictureTask(mOpenCvCameraView);
        mTakePictureTask.execute();
    }

    /**
     * On failure the buttons, sensors and flag are restored and an error is shown. On success the
     * preview opens, and the flag stays set until onResume sees mPreviewActivityStarted.
     */
    private void takePictureStep2() {
        File savedFile = FileUtils.getNewTemporaryJpegFile(getActivity());
        mOpenCvCameraView.takePicture(savedFile.getPath(), new OpenCvCameraView.MyPictureTakeCallback() {
            @Override
            public void onMyPictureTaken(boolean success, String savePath) {
                if (!success || savePath == null) {
                    enableAllButton();
                    mSensorEventListener.start();
                    mPictureTaking = false;
                    showErrorDialog();
                    return;
                }
                startPictureViewActivity(savePath);
            }
        });
    }

    private void enableAllButton() {
        // The shutter and settings are re-enabled only when a back camera exists; photo selection
        // is re-enabled in every case.
        if (CameraPreviewControl.hasBackCamera()) {
            UiCommon.setButtonEnabled(mPhtographButton, true);
            disableSettingButton(false);
        }
        UiCommon.setButtonEnabled(mPhotoSelectButton, true);
    }

    private void disableAllButton() {
        UiCommon.setButtonEnabled(mPhtographButton, false);
        disableSettingButton(true);
        UiCommon.setButtonEnabled(mPhotoSelectButton, false);
    }

    /**
     * オートフォーカス中は待機してから撮影を行う
     */
    class TakePictureTask extends RxAsynctask<Void, Void, Void> {
        private OpenCvCameraView mMyOpenCvCameraView;

        public TakePictureTask(OpenCvCameraView aOpenCvCameraView) {
            mMyOpenCvCameraView = aOpenCvCameraView;
        }
        @Override
        protected Void doInBackground(Void... params) {
            while (!isCancelled()) {
                if (mMyOpenCvCameraView.isInAutofocus()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            takePictureStep2();
        }
    }

    private void startPictureViewActivity(String savePath) {
        Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
        // The preview receives the saved path with the current time under "camera-file"; the flag
        // tells onResume that a capture finished.
        CameraFile cameraFile = new CameraFile(new Date(), savePath);
        intent.putExtra("camera-file", cameraFile);
        startActivity(intent);
        mPreviewActivityStarted = true;
    }

    @Override
    public void onAutoFocusCompleted(boolean result) {
        // Completion restarts the 4000 ms wait before the next manual-mode autofocus.
        mPAfTime = System.currentTimeMillis();
    }

    void disableSettingButton(boolean aDisable) {
        mDisableSettingsButton = aDisable;
        // Invalidating the menu makes onCreateOptionsMenu run again, so it inflates or leaves out
        // the settings item per the flag.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!mDisableSettingsButton) {
            inflater.inflate(R.menu.camera_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != R.id.camera_setting) {
            return super.onOptionsItemSelected(item);
        }
        // During a capture the settings item is consumed with false and nothing opens.
        if (mPictureTaking) { //撮影中は設定画面に飛ばさない
            return false;
        }
        startSettingActivity();
        return true;
    }

    /**
     * Returns false while a capture is running and true otherwise.
     */
    public boolean onBackPressed() {
        return !mPictureTaking;
    }

}
