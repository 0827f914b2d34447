/*
 * Finds the outline of a sheet of paper in a grayscale frame. Canny edges are thickened by a
 * morphological gradient and every contour is collected. Of those with at least four points, the
 * contour with the largest area is kept and simplified to a polygon at decreasing tolerance. It is
 * accepted only as a convex quadrilateral, returned with a flag telling whether its bounding box
 * spans at least 80 percent of the frame's width or height; otherwise the result is null.
 */
package com.epson.cameracopy.device;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class PaperContourDetector {

    /**
     * A bounding box in a frame 1000 pixels wide needs a width span of at least 800 pixels to set
     * the flag.
     */
    private static final double DETECT_AREA_RATIO = 0.8;

    /**
     * Returns null when no contour is found or no convex quadrilateral results; mat goes straight
     * to Canny, which needs an 8-bit image.
     */
    public static Pair<Point[], Boolean> detectPaperContour(Mat mat) {
        List<MatOfPoint> contours = findPaperContourCandidate(mat);
        if(!(contours.size() > 0)) {
            return null;
        }

        MatOfPoint paperContour = findMax(contours);
        return findPaperRect(mat, paperContour);
    }

    public static List<MatOfPoint> findPaperContourCandidate(Mat grayMat) {
        // エッジ検出
        Mat edges = new Mat();
        // With hysteresis thresholds 1 and 120, edges start at gradients above 120 and extend
        // through any connected pixel above 1, so faint paper borders are kept.
        Imgproc.Canny(grayMat, edges, 1, 120);

        // dilate/erode 2回の処理
        final Mat kernel = new Mat();
        // An empty kernel makes OpenCV use a 3x3 rectangle; dilation minus erosion widens each
        // edge line, closing small gaps before contours are traced.
        Imgproc.morphologyEx(edges, edges, Imgproc.MORPH_GRADIENT, kernel, new Point(-1,-1), 1);
        kernel.release();

        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();

        // 輪郭(領域境界)線の検出（byte mask画像）
        Mat hierarchy = new Mat();
        // RETR_LIST returns every contour without nesting, so the inner and outer borders of each
        // thick edge are both candidates.
        Imgproc.findContours(edges, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_TC89_KCOS);
        hierarchy.release();
        edges.release();

        return contours;
    }


    /**
     *  第一候補の用紙のコンターを選択する
     * @param contours List<MatOfPoint>
     * @return 第一候補（面積がMAXの)
     */
    private static MatOfPoint findMax(List<MatOfPoint> contours) {
        MatOfPoint paperContour = null;
        double contourArea = 0;
        double maxArea = 0;
        for (MatOfPoint contour : contours) {
            // 小さい領域の除外（４点未満の多角形は対象外）
            if(contour.cols()*contour.rows() < 4)
                continue;

            // Only a strictly larger area replaces the current choice, so ties keep the earlier
            // contour, and if every area is 0 the result is null.
            contourArea = Imgproc.contourArea(contour);
            if(contourArea > maxArea) {
                maxArea = contourArea;
                paperContour = contour;
            }
        }
        return paperContour;
    }

    /**
     * 検出されたエッジから用紙に相当する４角形を求める。
     * 候補をマイナーチェンジ
     * @param m Mat
     * @param contour MatOfPoint
     * @return Pair Point[]:4点の座標, Boolean:用紙サイズが画面の80%以上いっぱい in:true。
     */
    private static Pair<Point[], Boolean> findPaperRect(Mat m, MatOfPoint contour){
        if(contour == null) {
            return null;
        }

        if(!(contour.rows() >= 1 && contour.cols() >= 1)) {
            return null;
        }

        Point[] points4 = null;
        MatOfPoint2f _contour2F = new MatOfPoint2f(contour.toArray());
        MatOfPoint2f apptotic = new MatOfPoint2f();

        //--- 輪郭線から 4角形に cutoffを変えて変換 ----
        int cutoff = 300;
        // Tolerance runs through 300, 200 and 100 pixels and stops at the first that leaves at
        // least four vertices; a contour that is a triangle at 300 but has four corners at 200
        // stops at 200.
        for(; cutoff >= 100; cutoff = cutoff - 100) {

            Imgproc.approxPolyDP(_contour2F, apptotic, cutoff, true);
            if (apptotic.rows()*apptotic.cols() >= 4) {
                break;
            }
        }
        _contour2F.release();

        points4 = apptotic.toArray();

        MatOfPoint contourOut = new MatOfPoint(points4);

        //-- 4角形が得られなかった場合は、キャンセル
        if(points4.length !=4) {
            // Five or more vertices are rejected here too, as are fewer than four left after the
            // last tolerance.
            return null;
        }
        apptotic.release();

        //--- 凸形状か否かを確認
        boolean isConvex = Imgproc.isContourConvex(contourOut);
        contourOut.release();
        if(!isConvex) {
            return null;
        }

        //----- 得たけれど、画面のごく一部のような場合の排除
        // 画面のサイズに対して一定レベル以上のサイズの用紙かを判定
        Size sizeMat = m.size();
        double leftx = sizeMat.width;
        double topy = sizeMat.height;
        double rightx = 0;
        double bottomy = 0;
        boolean shouldRetry = true;

        for(Point point : points4) {
            // For a frame of at most 1x1, the size test is skipped and the large flag stays false.
            if(sizeMat.width <= 1 && sizeMat.height <=1) {
                shouldRetry = false;
                break;
            }
            if(leftx > point.x) {
                leftx = point.x;
            }
            if(rightx < point.x) {
                rightx = point.x;
            }
            if(topy > point.y) {
                topy = point.y;
            }
            if(bottomy < point.y) {
                bottomy = point.y;
            }
        }
        boolean isLargePaper = false;

        if(shouldRetry) {
            // In a 1000x800 frame, corners spanning x from 100 to 900 give 800/1000 = 0.8, which
            // counts as large even if the height span is small.
            isLargePaper =
                     ((rightx - leftx) / sizeMat.width >= DETECT_AREA_RATIO) ||
                    ((bottomy - topy) / sizeMat.height >= DETECT_AREA_RATIO);
        }

        return new Pair<Point[], Boolean>(points4, isLargePaper);
    }

}
