package com.epson.cameracopy.device;

import android.graphics.Point;

/**
 * Java native methods: C++ entry points
 */
public class RectangleDetector {

    // Load the native libraries.
    static {
        // Loaded once when the class is first used. A missing library throws UnsatisfiedLinkError
        // from class initialization.
        System.loadLibrary("opencv_java4");
        System.loadLibrary("rectdetector");
    }

    public native static Point getDefaultPaperWhiteCorrection();

    /**
     * The long arguments are native Mat addresses, as from Mat.getNativeObjAddr().
     */
    public native static int detectAndDrawRectangle(long addrRgba, boolean drawing);
    public native static int detectAndDrawRectangle2(long addrRgba, int threshold, int offset, boolean drawing);

    /**
     * Execute paper-white-correction.
     * @param imgPtrIn Pointer of Mat. e.g. addrRgba
     * @param imgPtrOut Pointer of Mat.
     */
    public native static int paperWhiteCorrection(long imgPtrIn, long imgPtrOut);

    /**
     * Execute paper-white-correction.
     * @param imgPtrIn address of Mat. e.g. addrRgba
     * @param imgPtrOut address of Mat
     * @param whitePoint white point
     */
    public native static int paperWhiteCorrection(long imgPtrIn, long imgPtrOut, Point whitePoint);

    public native static int bcsCorrection(long imgPtrIn, long imgPtrOut, long imgPtrMask, double brightness, double contrast, double saturation);
}
