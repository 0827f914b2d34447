/*
 * Worker thread that loads the OpenCV native library and handles the controller's queued requests
 * one at a time. For each request it optionally thresholds the image to black and white and then
 * rotates it 180 degrees, writes the result to the request's output path, and reports success or
 * failure to the controller. It stops after reporting an end request or the first failure, or when
 * interrupted.
 */
package epson.scan.i2lib;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class ImageProcessThread extends Thread {
    private final static String LOG_TAG = ImageProcessThread.class.getSimpleName();
    static {
        System.loadLibrary("opencv_java4");
    }
    private final ImageProcessController mImageProcessController;
    private final int mBlackAndWhiteThreshold;

    public ImageProcessThread(ImageProcessController imageProcessController, int blackAndWhiteThreshold) {
        super("ImageProcessThread");
        mImageProcessController = imageProcessController;
        mBlackAndWhiteThreshold = blackAndWhiteThreshold;
    }

    @Override
    public void run() {
        // Interrupts are checked only between requests. An interrupt during the blocking take
        // returns without reporting, so this thread does not release the latch in that case.
        while(true) {
            if(this.isInterrupted()) {
                break;
            }

            ImageProcessController.ImageProcessInfo processInfo = null;

            try {
                processInfo = mImageProcessController.checkNexImageProcessRequest();
            } catch (InterruptedException e) {
                return;
            }

            // The end request is reported as a success, so the controller releases the latch with
            // no error recorded.
            if(processInfo.endRequested()) {
                mImageProcessController.putImageProcessEnd(processInfo, true);

                return;
            }

            // After a failure the loop exits, so requests still in the queue are not processed.
            if(!processImage(processInfo, mBlackAndWhiteThreshold)) {
                mImageProcessController.putImageProcessEnd(processInfo, false);
                return;

            }

            mImageProcessController.putImageProcessEnd(processInfo, true);
        }
    }

    /**
     * Returns true without touching any file when neither flag is set. Thresholding runs before
     * rotation. When both flags are set, the thresholded Mat becomes the rotation input, a fresh
     * Mat receives the flip, and the original is released early.
     */
    private boolean processImage(ImageProcessController.ImageProcessInfo processInfo, int blackAndWhiteThreshold) {
        boolean isRotate180 = processInfo.rotate180();
        boolean isBlackAndWhite = processInfo.blackAndWhite();

        if (isRotate180 || isBlackAndWhite) {
            Mat orgImage;
            Mat dstImage = new Mat();
            orgImage = openImageFile(processInfo.getInputFilename());

            if (orgImage == null) {
                return false;
            }

            // srcImage is the input of the rotation, dstImage the image to be written
            Mat srcImage;

            if (isBlackAndWhite) {
                blackAndWhite(orgImage, dstImage, blackAndWhiteThreshold);
                if (isRotate180) {
                    orgImage.release();
                    srcImage = dstImage;
                    dstImage = new Mat();
                } else {
                    // With thresholding only, dstImage already holds the result, and orgImage is
                    // kept in srcImage so it is released after the write.
                    srcImage = orgImage;
                }
            } else {
                srcImage = orgImage;
            }

            if (isRotate180) {
                rotate180(srcImage, dstImage);
            }

            // Both Mats are released before the write result is checked, so a failed write does
            // not leak native memory.
            boolean isSuccess = Imgcodecs.imwrite(processInfo.getOutputFilename(), dstImage);
            dstImage.release();
            srcImage.release();

            if (!isSuccess) {
                return false;
            }
        }
        return true;
    }

    private static Mat openImageFile(String filepath) {
        // IMREAD_UNCHANGED keeps the file's channels and bit depth. An unreadable file gives an
        // empty Mat, which the size check below turns into null.
        Mat orgImage = Imgcodecs.imread(filepath, Imgcodecs.IMREAD_UNCHANGED);
        if (orgImage == null) {
            return null;
        }

        if (orgImage.width() <= 0 || orgImage.height() <= 0) {
            return null;
        }

        return orgImage;
    }

    private static void rotate180(Mat orgImage, Mat dstImage) {
        if (orgImage.width() <= 0 || orgImage.height() <= 0) {
            throw new IllegalArgumentException("orgImage size error");
        }
        // flipCode -1 flips both axes, which equals a 180-degree rotation.
        Core.flip(orgImage, dstImage, -1);
    }

    private static void blackAndWhite(Mat orgImage, Mat dstImage, int blackAndWhiteThreshold) {
        if (orgImage.width() <= 0 || orgImage.height() <= 0) {
            throw new IllegalArgumentException("orgImage size error");
        }
        // With THRESH_BINARY, each value above the threshold becomes 255 and every other value
        // becomes 0, per channel.
        Imgproc.threshold(orgImage, dstImage, blackAndWhiteThreshold, 0xff, Imgproc.THRESH_BINARY);
    }
}
