/*
 * Each native entry point wraps the caller's Mat addresses with wrap(), which keeps every wrapper
 * in WRAPPED. It then passes the Mats to the app's detection or correction code and returns that
 * code's result. paperWhitePoint scales every channel by white.y / white.x: with the default point
 * that is 255 / 220 ≈ 1.16, so level 220 becomes 255.
 */
package standin;

import android.util.Pair;

import com.epson.cameracopy.device.PaperContourDetector;

import epson.colorcorrection.SDIC_BCSC;
import epson.colorcorrection.SDIC_PWC;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The work behind the JNI stand-in stubs/native/rectdetector.c (the maker's document detection and
 * colour correction library of com.epson.cameracopy.device.RectangleDetector), done by the app's
 * own Java OpenCV code: PaperContourDetector finds the paper, SDIC_PWC makes its white white,
 * SDIC_BCSC adjusts brightness, contrast and saturation. The natives get the callers' Mats as native
 * addresses; the Mats made around them here are kept for good, since a collected one would free its
 * owner's Mat a second time.
 */
public final class RectDetector {
    private static final List<Mat> WRAPPED = Collections.synchronizedList(new ArrayList<>());
    /** Paper-white level of the fixed correction: input level x becomes level y. */
    private static final int WHITE_IN = 220;
    private static final int WHITE_OUT = 255;

    private RectDetector() {
    }

    private static Mat wrap(long address) {
        Mat mat = new Mat(address);
        WRAPPED.add(mat);
        return mat;
    }

    /**
     * Looks for the paper in an RGBA camera frame: 0 none, 1 a sheet filling at least 80% of the
     * frame's width or height, 2 a smaller one. With drawing, its outline is drawn on the frame.
     * The threshold and the offset the camera screen passes (0, the height of its function bar)
     * leave the whole frame to the search.
     */
    static int detect(long rgbaAddress, int threshold, int offset, boolean drawing) {
        Mat rgba = wrap(rgbaAddress);
        Mat gray = new Mat();
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
        Pair<Point[], Boolean> paper = PaperContourDetector.detectPaperContour(gray);
        gray.release();
        if (paper == null) {
            return 0;
        }
        if (drawing) {
            List<MatOfPoint> outline = Collections.singletonList(new MatOfPoint(paper.first));
            Imgproc.polylines(rgba, outline, true, new Scalar(0, 255, 0, 255), 4);
        }
        return paper.second ? 1 : 2;
    }

    /** Paper-white correction of an image into out (made the input's size and type). */
    static int paperWhite(long in, long out) {
        Mat src = wrap(in);
        Mat dst = wrap(out);
        dst.create(src.rows(), src.cols(), src.type());
        return SDIC_PWC.PaperWhiteCorrection_ROI(src, dst);
    }

    /** The fixed correction: level white.x of each colour becomes white.y, brighter ones white. */
    static int paperWhitePoint(long in, long out, android.graphics.Point white) {
        if (white == null || white.x <= 0) {
            return -1;
        }
        Mat src = wrap(in);
        Mat dst = wrap(out);
        if (src.empty()) {
            return -2;
        }
        src.convertTo(dst, src.type(), (double) white.y / white.x);
        return 0;
    }

    static android.graphics.Point defaultWhitePoint() {
        return new android.graphics.Point(WHITE_IN, WHITE_OUT);
    }

    /** Brightness, contrast and saturation of the masked part of in, into out. */
    static int bcs(long in, long mask, long out, double brightness, double contrast, double saturation) {
        Mat src = wrap(in);
        Mat dst = wrap(out);
        dst.create(src.rows(), src.cols(), src.type());
        return SDIC_BCSC.BCSCorrection_ROI(src, wrap(mask), dst, brightness, contrast, saturation);
    }
}
