/*
 * Opens the first back-facing camera that opens through the legacy Camera API and picks preview
 * and picture sizes. The picture size comes either from the manual setting in CameraPreviewControl
 * or from the preview size, which is chosen for the screen aspect and an area near 640x480. NV21
 * preview frames then go to the OpenCV bridge in portrait orientation. connectCamera runs
 * initializeCamera and then starts a CameraWorker thread, while onPreviewFrame copies each frame
 * into one of two Mats under the view's monitor and notifies. The worker swaps mChainIdx and
 * delivers the filled Mat as a JavaCameraFrame, which transposes and flips it upright.
 * disconnectCamera stops and joins the worker before releaseCamera frees the camera and the Mats
 * the worker reads.
 */
package com.epson.cameracopy.device;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import epson.common.ImageUtil;
import epson.common.helper.DisplayCompat;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Bridge View between OpenCV and the Java Camera API.
 * It uses the back camera (rear camera) only, and its preview orientation is portrait.
 */
public class PortraitCameraView extends CameraBridgeViewBase implements Camera.PreviewCallback {

    private static final String TAG = "portCameraView";

    /**
     * Texture name for the SurfaceTexture the preview is attached to; nothing draws that texture
     * here, and frames are read through onPreviewFrame instead.
     */
    private static final int MAGIC_TEXTURE_ID = 10;

    /**
     * The one callback buffer, sized in initializeCamera for one NV21 frame and handed back to the
     * camera after each onPreviewFrame.
     */
    private byte mBuffer[];
    /**
     * Two Mats form a double buffer: onPreviewFrame writes into mFrameChain[mChainIdx], and after
     * the worker toggles the index, the other Mat is the one being delivered.
     */
    private Mat[] mFrameChain;
    private int mChainIdx = 0;
    private Thread mThread;
    /**
     * Volatile so the worker loop sees a stop request set by disconnectCamera on another thread.
     */
    private volatile boolean mStopThread;

    protected Camera mCamera;
    protected JavaCameraFrame[] mCameraFrame;
    private SurfaceTexture mSurfaceTexture;

    /**
     * Set by onPreviewFrame and cleared by the worker when it takes the frame, both under the
     * view's monitor.
     */
    private volatile boolean mCameraFrameReady = false;

    /**
     * Inclusive band test: with expected 4/3 and space 0.04 it accepts ratios from about 1.293 to
     * 1.373, so 640x480 (1.333) passes and 352x288 (1.222) does not.
     */
    private boolean isInRange(double expected, double space, double var) {
        return expected - space <= var && expected + space >= var;
    }
    // A 4:3 size of moderate width is preferred; otherwise the largest size
    // fitting into the surface (and the max size, if set) is returned.
    @Override
    protected Size calculateCameraFrameSize(List<?> supportedSizes, ListItemAccessor accessor, int surfaceWidth, int surfaceHeight) {
        int calculatedWidth = 0;
        int calculatedHeight = 0;

        // A max of -1 means unset; for example mMaxWidth 800 with a 1080-wide surface limits width
        // to 800, while an unset max leaves it at 1080.
        int maxAllowedWidth = (mMaxWidth != -1 && mMaxWidth < surfaceWidth)? mMaxWidth : surfaceWidth;
        int maxAllowedHeight = (mMaxHeight != -1 && mMaxHeight < surfaceHeight)? mMaxHeight : surfaceHeight;

        // if width is 300 - 649 and aspect ratio is 4:3,
        // the first such size is selected.
        int width, height;
        // This first pass ignores the surface and max limits and returns the first size in list
        // order with width 300 to 649 and a ratio near 4:3, for example 640x480 or 320x240.
        for (int i = 0; i < supportedSizes.size(); i++) {
            Object size = supportedSizes.get(i);
            width = accessor.getWidth(size);
            height = accessor.getHeight(size);
            if (width < 650 && width >= 300) {
                if (isInRange(4.0 / 3.0, 0.04, (double) width / height)) {
                    Size result = new Size(width, height);
                    return result;
                }
            }
        }

        for (Object size : supportedSizes) {
            width = accessor.getWidth(size);
            height = accessor.getHeight(size);

            // Both dimensions must be at least the current pick, so a size that is wider but
            // shorter than it is skipped; if nothing fits, the result is 0x0.
            if (width <= maxAllowedWidth && height <= maxAllowedHeight && width >= calculatedWidth && height >= calculatedHeight) {
                calculatedWidth = width;
                calculatedHeight = height;
            }
        }

        return new Size(calculatedWidth, calculatedHeight);
    }

    public PortraitCameraView(Context context, int cameraId) {
        super(context, cameraId);
    }

    public PortraitCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // LGE Nexus 5X delivers an inverted camera image.
    boolean isCameraInversionDevice() {
        // Exact string match on model and manufacturer; JavaCameraFrame uses this to choose flip
        // code 0 instead of 1.
        return "Nexus 5X".equals(Build.MODEL) && "LGE".equals(Build.MANUFACTURER);
    }

    protected boolean initializeCamera(int width, int height) {
        Log.d(TAG, "Initialize java camera");
        // Holds the same monitor that onPreviewFrame and the worker use, so no frame is handled
        // while the camera and Mats are being set up.
        synchronized (this) {
            // open Back camera only
            mCamera = openBackCamera();
            // With no openable back camera, connectCamera returns false and no worker thread is
            // started.
            if(mCamera == null) return false;

            boolean sizeNegotiationSuccess = false;
            try {
                Camera.Parameters params = mCamera.getParameters();

                Log.d(TAG, "getSupportedPreviewSizes()");
                List<Camera.Size> sizes = params.getSupportedPreviewSizes();

                if (sizes != null) {

                    // NV21 is the layout that the frame Mats and the COLOR_YUV2RGBA_NV21
                    // conversion in JavaCameraFrame expect.
                    params.setPreviewFormat(ImageFormat.NV21);
                    // intermediate resolution will be ignored.
                    boolean manualRet = setPictureAndPreviewResolutionManualMode(params);
                    // Manual mode sets the picture size first and derives the preview from it;
                    // otherwise the preview follows the screen aspect and the picture follows the
                    // preview.
                    if (!manualRet) {
                        setPreviewSize(sizes, params);
                        setPictureSize(params.getPreviewSize(),params);
                    }

                    params.setJpegQuality(95);

                    setForcusMode(params);
                    // Camera front rotation 90(vertical) or -90(upside down) is same result.
                    // Fix to 90 because of not being able to set -90.
                    params.setRotation(90);

                    // Setting the parameters and then reading them back means the frame size below
                    // is taken from the values actually applied.
                    mCamera.setParameters(params);
                    params = mCamera.getParameters();

                    // frame size is in portrait orientation
                    mFrameWidth = params.getPreviewSize().height;
                    mFrameHeight = params.getPreviewSize().width;

                    // Scaling applies only when the view fills its parent in both directions; for
                    // example, a 1080x1920 view with a 480x640 frame gives min(1920/640, 1080/480)
                    // = 2.25.
                    if ((getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) && (getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT))
                        mScale = Math.min(((float)height)/mFrameHeight, ((float)width)/mFrameWidth);
                    else
                        mScale = 0;

                    if (mFpsMeter != null) {
                        mFpsMeter.setResolution(mFrameWidth, mFrameHeight);
                    }

                    int size = mFrameWidth * mFrameHeight;
                    // NV21 uses 12 bits per pixel, so 480x640 needs 480*640*12/8 = 460800 bytes.
                    size  = size * ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8;
                    mBuffer = new byte[size];

                    mCamera.addCallbackBuffer(mBuffer);
                    mCamera.setPreviewCallbackWithBuffer(this);

                    mFrameChain = new Mat[2];
                    // The rows are 1.5 times the preview height and the columns are the preview
                    // width, which is the landscape NV21 layout: for 480x640 that is 720x640 =
                    // 460800 bytes, the same size as mBuffer.
                    mFrameChain[0] = new Mat(mFrameWidth + (mFrameWidth/2), mFrameHeight, CvType.CV_8UC1);
                    mFrameChain[1] = new Mat(mFrameWidth + (mFrameWidth/2), mFrameHeight, CvType.CV_8UC1);

                    AllocateCache();

                    mCameraFrame = new JavaCameraFrame[2];
                    mCameraFrame[0] = new JavaCameraFrame(mFrameChain[0], mFrameWidth, mFrameHeight);
                    mCameraFrame[1] = new JavaCameraFrame(mFrameChain[1], mFrameWidth, mFrameHeight);

                    mSurfaceTexture = new SurfaceTexture(MAGIC_TEXTURE_ID);
                    mCamera.setPreviewTexture(mSurfaceTexture);

                    /* Finally we are ready to start the preview */
                    Log.d(TAG, "startPreview");
                    mCamera.startPreview();

                    // Reached only if every step above finished without an exception.
                    sizeNegotiationSuccess = true;
                }
            } catch (Exception e) {
                // Any exception, such as a RuntimeException from setParameters for a rejected
                // value, leaves the result false.
                e.printStackTrace();
            }
            return sizeNegotiationSuccess;
        }
    }

    // support only back camera
    private static Camera openBackCamera() {
        // Tries back-facing cameras in index order; a RuntimeException from Camera.open (for
        // example, when the camera is in use) is logged and the next camera is tried, and null
        // means none opened.
        Camera camera = null;
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        boolean cameraFound = false;
        for (int camIdx = 0; camIdx < cameraCount; ++camIdx) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    camera = Camera.open(camIdx);
                    cameraFound = true;
                } catch (RuntimeException e) {
                    Log.e(TAG, "Camera #" + camIdx + "failed to open: " + e.getMessage());
                }
                if (cameraFound) {
                    return camera;
                }
            }
        }
        return null;
    }

    // Check whether the back camera can be opened
    public boolean checkBackCamera() {
        // This view's camera and worker are released before probing, and the probe camera is
        // released at once, so the preview must be reconnected afterwards.
        disconnectCamera();
        Camera camera = openBackCamera();
        if(camera == null){
            return false;
        }
        camera.release();
        return true;
    }

    /**
     * Checked in this order, so continuous video focus is preferred over continuous picture focus,
     * and auto focus is the last choice.
     */
    private static final String[] FAVORITE_FOCUS_MODES = {
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
            Camera.Parameters.FOCUS_MODE_AUTO
    };
    /**
     * When auto picture mode is off and FOCUS_MODE_AUTO is supported, auto focus is used;
     * otherwise the first supported favourite is used, and the mode is left unchanged if none
     * matches or the list is null.
     */
    void setForcusMode(Camera.Parameters params){
        CameraPreviewControl cameraPreviewControl = CameraPreviewControl.getInstance(getContext());
        boolean isAutoPicture = cameraPreviewControl.getAutoPictureMode();
        List<String> forcusModes = params.getSupportedFocusModes();


        if (forcusModes != null) {
            if(!isAutoPicture && forcusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                return;
            }

            for(String mode:FAVORITE_FOCUS_MODES){
                if(forcusModes.contains(mode)){
                    params.setFocusMode(mode);
                    return;
                }
            }
        }
    }

    /***
     * This method returns Point which is appropriate preview resolution having aspect ratio of input parameter.
     * @param aspectRatio Aspect ratio.  x(Width), y(Height).
     * @param previewSizes Array of supported preview sizes.
     * @return Point Size of x(Width), y(Height).
     */
    private Point OLDselectPreviewSizeFromPictureSize(double aspectRatio, List<Camera.Size> previewSizes)
    {
        if (previewSizes != null && previewSizes.size() > 0) {
            if (aspectRatio <= 0) return null;

            Point cameraResolution = new Point();

            // Design priciple
            // - Larger size is selected.
            // - The threshold of aspect ratio difference is 0.05.

            // 1st trial
            // find out the widest size with the same aspect ratio.
            for (Camera.Size item : previewSizes) {
                if (item.height * item.width < 76800) {  // 320x240 == 76800
                    continue;
                }

                double itemAspect = (double) item.width / item.height;
                if (Math.abs(itemAspect - aspectRatio) < 0.05) {    // Confirm difference of aspect ratio.
                    if (item.width > cameraResolution.x) {
                        cameraResolution.x = item.width;
                        cameraResolution.y = item.height;
                    }
                }
            }

            if (cameraResolution.x <= 0) {
                double lastdiff;

                int itemSquare;
                int maxSquare = 0;
                // if failed, 2nd trial.
                // pick up best fit size & the max size
                Camera.Size item0 = previewSizes.get(0);    // [0] is default.
                cameraResolution.x = item0.width;
                cameraResolution.y = item0.height;

                lastdiff = Double.MAX_VALUE;

                for (Camera.Size item : previewSizes) {
                    if (item.height <= 0) continue;

                    double itemAspect = (double) item.width / item.height;

                    double diff = Math.abs(itemAspect - aspectRatio);
                    if (lastdiff > diff + 0.05) {
                        maxSquare = item.width * item.height;
                        cameraResolution.x = item.width;
                        cameraResolution.y = item.height;
                        lastdiff = diff;
                    } else if (lastdiff > diff - 0.05) {

                        itemSquare = item.width * item.height;
                        if (maxSquare < itemSquare) {
                            cameraResolution.x = item.width;
                            cameraResolution.y = item.height;
                            lastdiff = diff;
                            maxSquare = itemSquare;
                        }

                    }
                }
            }

            return cameraResolution;
        }

        return null;
    }

    private SizeWrapper selectPreviewSizeFromPictureSize(double aspectRatio, List<Camera.Size> previewSizes) {
        // A null list or a non-positive ratio gives null; the selectors also return null for
        // ratios below 1.0.
        if (previewSizes == null || aspectRatio <= 0) return null;

        CameraSizeList pictureSizeList = new CameraSizeList(previewSizes);

        int viewHeight = getHeight();
        int viewWidth = getWidth();

        // The view height is passed as the device height because preview sizes are landscape while
        // the view is portrait, so preview widths are compared with the view height. The looser
        // selectSize02 is used only when this returns null.
        SizeWrapper size = PreviewResolutionSelector.selectSize01(aspectRatio, pictureSizeList, viewHeight, viewWidth);

        if(size != null){
            return size;
        }

        return PreviewResolutionSelector.selectSize02(aspectRatio, pictureSizeList, viewHeight, viewWidth);
    }

    /***
     * This Method set Preview Resolution to become PictureSize's aspect.
     * @param params
     * @return true succeed in setting.
     */
    private boolean setPictureAndPreviewResolutionManualMode(Camera.Parameters params) {
        CameraPreviewControl cameraPreviewControl = CameraPreviewControl.getInstance(getContext());

        // 1: manual picture resolution mode
        if(cameraPreviewControl.getPictureResolutionMode()!= 1) return false;

        Point pictureSize = cameraPreviewControl.getPictureSize();
        // A non-positive stored size counts as no manual size and also triggers the automatic
        // fallback.
        if(pictureSize.x <= 0 || pictureSize.y <= 0) return  false;

        // set picture size from the setting
        params.setPictureSize(pictureSize.x, pictureSize.y);

        // get preview resolutions
        List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();

        // For example, a 4000x3000 picture gives a target ratio of 1.333. If no preview size is
        // found, the preview stays as it was and true is still returned.
        SizeWrapper size = selectPreviewSizeFromPictureSize((double) pictureSize.x / pictureSize.y, previewSizes);
        if (size != null) {
            params.setPreviewSize(size.getWidth(), size.getHeight());
        }

        return true;
    }

    /**
     * This selects the preview size having the aspect ratio of the screen
     * and the area nearest to 640x480.
     */
    protected boolean setPreviewSize(List<Camera.Size> previewSizes, Camera.Parameters params){
        boolean isResized = false;
        Point screenSize = getScreenSize();
        // Uses y over x so that for a portrait screen such as 1080x1920 the ratio is 1.778, which
        // matches landscape preview sizes like 1280x720.
        double aspectRatio = (double)screenSize.y / screenSize.x;

        Camera.Size size = selectPreviewSize(previewSizes, aspectRatio);

        // If no size is within 0.05 of the screen ratio, the preview size is left unchanged and
        // false is returned.
        if(size != null){
            params.setPreviewSize(size.width, size.height);
            isResized = true;
        }

        return isResized;
    }

    Point getScreenSize(){
        // The context must be an Activity, otherwise the cast throws ClassCastException.
        Activity activity = (Activity) getContext();
        Point p = ImageUtil.getDisplaySize(DisplayCompat.getDisplayCompat(activity.getWindowManager(), activity));
        return p;
    }

    /***
     * Find out the preview size according to CVImageEngine requirement.
     *
     * @param previewSizes
     * @param aspectRatio screen size
     * @return
     */
    Camera.Size selectPreviewSize(List<Camera.Size> previewSizes, double aspectRatio){
        Camera.Size resultSize = null;
        double result = 0;


        for(Camera.Size size:previewSizes){
            // check aspect ratio
            if(!(Math.abs((double)size.width / size.height - aspectRatio) < 0.05)){
                continue;
            }

            double rate;
            // select the size nearest to 640x480
            rate = (double)size.width * size.height / 307200.0;
            if(rate > 1.0){
                rate = 1 /rate;
            }
            if(rate > result){
                resultSize = size;
                result = rate;
            }
        }

        return resultSize;
    }

    /**
     * Picks the widest picture size whose ratio is within 0.05 of the preview ratio; if none
     * qualifies, the area-and-aspect scoring fallback is used.
     */
    static void setPictureSize(Camera.Size previewSize, Camera.Parameters params){
        boolean ret = false;
        List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();

        double previewAspectRatio = (double)previewSize.width/previewSize.height;
        Camera.Size size = setPictureSize01(pictureSizes, previewAspectRatio);
        if(size != null){
            ret = true;
            params.setPictureSize(size.width, size.height);
        }

        if(!ret){
            // fall back if setPictureSize01 does not find a picture size.
            setPictureSize02(previewSize, params);
        }
    }

    static Camera.Size setPictureSize01(List<Camera.Size> pictureSizes, double previewAspectRatio){
        Camera.Size pictSize = null;
        int largest = 0;
        for (Camera.Size size : pictureSizes) {
            // A strict comparison on width means the earlier of two equally wide sizes is kept.
            if (Math.abs((double) size.width / size.height - previewAspectRatio) < 0.05 && largest < size.width) {
                pictSize = size;
                largest = pictSize.width;
            }
        }

        return pictSize;
    }

    static void setPictureSize02(Camera.Size previewSize, Camera.Parameters params){
        List<Camera.Size> sizes = params.getSupportedPictureSizes();

        List<Point> sizeList = new ArrayList<Point>(sizes.size());
        for (Camera.Size size : sizes) {
            sizeList.add(new Point(size.width, size.height));
        }
        Point picture = selectSize(new Point(previewSize.width, previewSize.height), sizeList);

        if (picture != null) {
            params.setPictureSize(picture.x, picture.y);
        }
    }

    /***
     * Priciple:
     * - Larger size is a bit better.
     * - Similar aspect ration is preferable.
     * @param displaySize
     * @param picturePointList
     * @return
     */
    static Point selectSize(Point displaySize, List<Point> picturePointList){
        // The score is area times aspect similarity. With a 4:3 display, 4000x3000 scores
        // 12,000,000, while 4000x2250 (16:9) gets rate 0.138 and scores about 1,241,379, so the
        // 4:3 size wins.
        double displayAspectRatio = (double)displaySize.x/displaySize.y;

        double[] evalScoreAry;
        if(picturePointList == null) return null;
        int length = picturePointList.size();
        evalScoreAry = new double[length];

        for(int i=0; i<picturePointList.size(); i++){
            Point p = picturePointList.get(i);
            double pictureRatio = (double) p.x / p.y;
            double ratioScore = getRate(displayAspectRatio, pictureRatio);
            evalScoreAry[i] = (double)p.x * p.y * ratioScore;
        }

        int index = getMaxIndex(evalScoreAry);

        // An empty list makes getMaxIndex return -1, so null is returned.
        if(index < 0 || index >= length) return null;

        return picturePointList.get(index);
    }

    /***
     * search maximum index of array.
     * @param value
     * @return
     */
    static int getMaxIndex(double[] value){
        if(value == null || value.length < 1) return -1;

        double max = value[0];
        int index = 0;

        // A strict less-than keeps the first index among equal maxima.
        for(int i=0; i<value.length; i++){
            if(max < value[i]){
                max = value[i];
                index = i;
            }
        }

        return index;
    }

    /**
     * Equal ratios give 1.0, and a 10% mismatch gives 0.5: for ratio 0.9, (0.9-1)*10 = -1, and
     * 1/(1+1) = 0.5. A non-positive input returns a neutral 1.0.
     */
    static double getRate(double base, double v){
        double ret;
        if(base <= 0 || v <= 0) return 1.0;

        double rate = v/base;
        if(rate > 1.0){
            rate = 1.0 / rate;
        }

        rate = (rate - 1.0) * 10.0;

        ret = 1.0 / (1 + Math.pow(rate, 2.0));

        return ret;
    }

    public Camera.Size getCameraPictureSize(){
        // Reads mCamera once into a local. Returns null when there is no camera or getParameters
        // throws.
        Camera camera =  mCamera;
        if(camera == null) return null;

        try {
            Camera.Parameters params = camera.getParameters();
            if(params != null){
                return params.getPictureSize();
            }
        }catch(Exception e){}
        return null;
    }

    public List<Camera.Size> getPictureSizeList(){
        // Same pattern as getCameraPictureSize: null when there is no camera or the parameters
        // cannot be read.
        Camera camera =  mCamera;
        if(camera == null) return null;

        try {
            Camera.Parameters params = camera.getParameters();
            if(params == null) return null;
            List<Camera.Size> list = params.getSupportedPictureSizes();
            return list;
        }catch(Exception e){}
        return null;
    }

    protected void releaseCamera() {
        synchronized (this) {
            if (mCamera != null) {
                // Stops the preview before releasing the camera. The Mat arrays are kept but their
                // contents are released.
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
            }
            mCamera = null;
            if (mFrameChain != null) {
                mFrameChain[0].release();
                mFrameChain[1].release();
            }
            if (mCameraFrame != null) {
                mCameraFrame[0].release();
                mCameraFrame[1].release();
            }
        }
    }

    @Override
    protected boolean connectCamera(int width, int height) {

        /* 1. We need to instantiate camera
         * 2. We need to start thread which will be getting frames
         */
        Log.d(TAG, "Connecting to camera");
        if (!initializeCamera(width, height))
            return false;

        // Each new session starts with no pending frame.
        mCameraFrameReady = false;

        /* Now we can start update thread */
        Log.d(TAG, "Starting processing thread");
        // Must be cleared before the worker starts, otherwise its loop would exit at once.
        mStopThread = false;
        mThread = new Thread(new CameraWorker(), "CameraWorker");
        mThread.start();

        return true;
    }

    @Override
    protected void disconnectCamera() {
        Log.d(TAG, "Disconnecting from camera");
        try {
            // The flag is set and the monitor notified so that a worker blocked in wait wakes,
            // sees the stop, and exits. The join makes sure it has finished before releaseCamera
            // frees the Mats it reads.
            mStopThread = true;
            Log.d(TAG, "Notify thread");
            synchronized (this) {
                this.notify();
            }
            Log.d(TAG, "Wating for thread");
            if (mThread != null)
                mThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Cleared even if the join was interrupted.
            mThread =  null;
        }

        releaseCamera();
        mCameraFrameReady = false;
    }

    @Override
    public void onPreviewFrame(byte[] frame, Camera arg1) {
        synchronized (this) {
            // Copies the NV21 bytes into the Mat currently being written; this needs the
            // 1.5x-height Mat from initializeCamera to match the buffer size.
            mFrameChain[mChainIdx].put(0, 0, frame);
            mCameraFrameReady = true;
            this.notify();
        }
        // Hands the buffer back to the camera; with setPreviewCallbackWithBuffer, no further
        // frames arrive until a buffer is queued again.
        if (mCamera != null)
            mCamera.addCallbackBuffer(mBuffer);
    }

    /**
     * Wraps one Mat of the chain. gray and rgba each release the previous mRotated and return a
     * new one, so a returned Mat is valid only until the next call on the same frame.
     */
    private class JavaCameraFrame implements CvCameraViewFrame{
        @Override
        public Mat gray() {
            if(mRotated != null){
                mRotated.release();
            }

            // The first mWidth rows form the Y plane (for example 480x640). Transposing makes it
            // portrait, then flip code 1 completes a 90-degree clockwise rotation, while code 0
            // gives a counterclockwise one.
            mRotated = mYuvFrameData.submat(0, mWidth, 0, mHeight);
            mRotated = mRotated.t();
            Core.flip(mRotated, mRotated, mFlipCode);

            return mRotated;
        }

        @Override
        public Mat rgba() {
            // The whole NV21 Mat is converted to landscape 4-channel RGBA before being rotated the
            // same way as gray.
            Imgproc.cvtColor(mYuvFrameData, mRgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
            if(mRotated != null){
                mRotated.release();
            }
            mRotated = mRgba.t();
            Core.flip(mRotated, mRotated, mFlipCode);
            return mRotated;
        }

        public JavaCameraFrame(Mat Yuv420sp, int width, int height) {
            super();
            mWidth = width;
            mHeight = height;
            mYuvFrameData = Yuv420sp;
            mRgba = new Mat();

            mFlipCode = isCameraInversionDevice() ? 0 : 1;
        }

        @Override
        public void release() {
            mRgba.release();
            if(mRotated != null) {
                mRotated.release();
            }
        }

        private Mat mYuvFrameData;
        private Mat mRgba;
        private int mWidth;
        private int mHeight;
        private Mat mRotated;
        private final int mFlipCode;
    };

    /**
     * Waits on the view's monitor until a frame is ready or a stop is requested. Toggling
     * mChainIdx under the lock sends the next frame into the other Mat while this one is delivered
     * outside the lock.
     */
    private class CameraWorker implements Runnable {

        @Override
        public void run() {

            do {
                boolean hasFrame = false;
                synchronized (PortraitCameraView.this) {
                    try {
                        while (!mCameraFrameReady && !mStopThread){
                            PortraitCameraView.this.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // After a wake-up caused only by a stop, there is no frame, so the loop
                    // condition ends the thread.
                    if (mCameraFrameReady)
                    {
                        mChainIdx = 1 - mChainIdx;
                        mCameraFrameReady = false;
                        hasFrame = true;
                    }
                }

                if (!mStopThread && hasFrame) {
                    if (!mFrameChain[1 - mChainIdx].empty())
                    {
                        deliverAndDrawFrame(mCameraFrame[1 - mChainIdx]);

                   }
                }
            } while (!mStopThread);
            Log.d(TAG, "Finish processing thread");
        }
    }

    /**
     * Lets the base class read widths and heights from the untyped list of Camera.Size items
     * passed to calculateCameraFrameSize.
     */
    public static class JavaCameraSizeAccessor implements ListItemAccessor {
        @Override
        public int getWidth(Object obj) {
            Camera.Size size = (Camera.Size) obj;
            return size.width;
        }

        @Override
        public int getHeight(Object obj) {
            Camera.Size size = (Camera.Size) obj;
            return size.height;
        }
    }
}
