/*
 * Rotates an image file by 180 degrees with OpenCV and writes the result to another file. The
 * native OpenCV library is loaded once, when the class is first used. rotate180 reads the source,
 * returns false if it cannot be decoded, and otherwise builds an affine transform that maps three
 * corners onto their opposite corners. It then warps the image and writes it with JPEG quality
 * 100. The native matrices are released after use.
 */
package com.epson.cameracopy.printlayout;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * OpenCV によるイメージ処理を行うクラスです。
 */
public class OpenCvImageProc {

	static {
		System.loadLibrary("opencv_java4");
	}

	/**
	 * 画像ファイルを 180 度回転してファイルに出力します。
	 * @param src 回転元の画像ファイル
	 * @param dst 出力先の画像ファイル
	 * @return 回転して出力できたら true／失敗したら false
	 */
    public boolean rotate180(String src, String dst) {
		Mat srcMat = openImageFile(src);
		if (srcMat == null) {
			return false;
		}

    	boolean ret = runRotate180(srcMat, dst);

    	// Released after the rotation is written, so the source matrix is freed on both success
    	// and write failure.
    	srcMat.release();
		return ret;
	}

	private boolean runRotate180(Mat srcMat, String path) {
		int width = srcMat.width();
		int height = srcMat.height();

		// 回転する前の座標
		MatOfPoint2f beforeMat = new MatOfPoint2f(
				new Point(0, 0),
				new Point(0, height - 1),
				new Point(width - 1, 0));

		// 回転した後の座標
		MatOfPoint2f afterMat = new MatOfPoint2f(
				new Point(width - 1, height - 1),
				new Point(width - 1, 0),
				new Point(0, height - 1));

		// affineTransformMatrix 回転マトリックス

		Mat affineTransformMatrix = Imgproc.getAffineTransform(beforeMat, afterMat);

		// 回転した画像を生成
		Mat dstMat = new Mat(width, height, srcMat.type());
		// White, used for any output pixel the transform does not cover.
		Scalar borderColor = new Scalar(255, 255, 255, 255);
		Imgproc.warpAffine(srcMat, dstMat, affineTransformMatrix,
				srcMat.size(), Imgproc.INTER_NEAREST, Core.BORDER_CONSTANT, borderColor);

		// 画像品質
		MatOfInt parameters = new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, 100);

		// The quality parameter affects only JPEG output. The returned flag is the caller's only
		// sign of a write failure.
		boolean result = Imgcodecs.imwrite(path, dstMat, parameters);

		beforeMat.release();
		afterMat.release();
		affineTransformMatrix.release();
		dstMat.release();
		parameters.release();

		return result;
	}

	private static Mat openImageFile(String path) {
		Mat mat = Imgcodecs.imread(path);
		// An unreadable or missing file comes back from imread as an empty matrix, so zero size is
		// treated as a read failure.
		if ((mat.width() <= 0) || (mat.height() <= 0)) {
			mat.release();
			return null;
		}
		return mat;
	}

}
