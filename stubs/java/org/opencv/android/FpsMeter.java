package org.opencv.android;

/**
 * Stand-in for OpenCV's frame-rate meter (org.opencv.android.FpsMeter), absent from the desktop
 * OpenCV build: only the frame size that camera views hand it.
 */
public class FpsMeter {
    private int mWidth;
    private int mHeight;

    /**
     * This stub only stores the size; OpenCV's meter shows it next to the measured frame rate.
     */
    public void setResolution(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
