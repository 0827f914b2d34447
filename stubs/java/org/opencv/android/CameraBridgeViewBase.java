package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.opencv.core.Mat;
import org.opencv.core.Size;

import java.util.List;

/**
 * Stand-in for OpenCV's Android camera view (org.opencv.android.CameraBridgeViewBase), absent from
 * the desktop OpenCV build. A subclass opens the camera (connectCamera) and hands each frame to
 * deliverAndDrawFrame. The camera is connected once the view is enabled, the camera permission is
 * granted, and the view is visible and laid out; it is disconnected when one of these ends. Each
 * frame goes to the listener, and the Mat it returns is what the view shows (drawn in onDraw, where
 * OpenCV's view draws on its surface).
 */
public abstract class CameraBridgeViewBase extends View {

    public interface CvCameraViewFrame {
        Mat rgba();

        Mat gray();

        void release();
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public interface ListItemAccessor {
        int getWidth(Object obj);

        int getHeight(Object obj);
    }

    protected int mFrameWidth;
    protected int mFrameHeight;
    protected int mMaxWidth = -1;
    protected int mMaxHeight = -1;
    /** Screen pixels per frame pixel; 0 draws the frame unscaled. */
    protected float mScale = 0;
    protected FpsMeter mFpsMeter = null;

    private CvCameraViewListener2 mListener;
    private boolean mEnabled;
    private boolean mCameraPermissionGranted;
    private boolean mStarted;
    private Bitmap mCacheBitmap;

    /**
     * This stub ignores cameraId, while OpenCV's view keeps it as the index of the camera to open.
     */
    public CameraBridgeViewBase(Context context, int cameraId) {
        super(context);
    }

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected abstract boolean connectCamera(int width, int height);

    protected abstract void disconnectCamera();

    protected abstract Size calculateCameraFrameSize(List<?> supportedSizes, ListItemAccessor accessor,
                                                     int surfaceWidth, int surfaceHeight);

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    public void enableView() {
        mEnabled = true;
        checkCurrentState();
    }

    public void disableView() {
        mEnabled = false;
        checkCurrentState();
    }

    public void setCameraPermissionGranted() {
        mCameraPermissionGranted = true;
        checkCurrentState();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        checkCurrentState();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        checkCurrentState();
    }

    private void checkCurrentState() {
        boolean start = mEnabled && mCameraPermissionGranted && getVisibility() == VISIBLE
                && getWidth() > 0 && getHeight() > 0;
        if (start == mStarted) {
            return;
        }
        if (start) {
            // In this stub, a failed connectCamera only leaves the view stopped, so the next state
            // change tries again. OpenCV's view instead shows an error dialog and finishes the
            // activity.
            if (!connectCamera(getWidth(), getHeight())) {
                return;
            }
            mStarted = true;
            if (mListener != null) {
                mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
            }
        } else {
            mStarted = false;
            disconnectCamera();
            if (mListener != null) {
                mListener.onCameraViewStopped();
            }
        }
    }

    /** Called by the subclass for each camera frame, on its frame thread. */
    protected void deliverAndDrawFrame(CvCameraViewFrame frame) {
        CvCameraViewListener2 listener = mListener;
        Mat modified = listener != null ? listener.onCameraFrame(frame) : frame.rgba();
        if (modified == null) {
            return;
        }
        synchronized (this) {
            if (mCacheBitmap == null || modified.cols() != mCacheBitmap.getWidth()
                    || modified.rows() != mCacheBitmap.getHeight()) {
                return;
            }
            Utils.matToBitmap(modified, mCacheBitmap);
        }
        postInvalidate();
    }

    protected void AllocateCache() {
        synchronized (this) {
            mCacheBitmap = Bitmap.createBitmap(mFrameWidth, mFrameHeight, Bitmap.Config.ARGB_8888);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (this) {
            if (mCacheBitmap == null || !mStarted) {
                return;
            }
            float scale = mScale != 0 ? mScale : 1;
            int w = (int) (mCacheBitmap.getWidth() * scale);
            int h = (int) (mCacheBitmap.getHeight() * scale);
            int left = (getWidth() - w) / 2;
            int top = (getHeight() - h) / 2;
            canvas.drawBitmap(mCacheBitmap, null, new Rect(left, top, left + w, top + h), null);
        }
    }
}
