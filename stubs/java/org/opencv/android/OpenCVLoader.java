package org.opencv.android;

/**
 * Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader), which the desktop OpenCV
 * build (org.openpnp:opencv) lacks: loads OpenCV's native library, libopencv_java4.
 */
public class OpenCVLoader {

    /** true when the library is loaded. */
    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java4");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
