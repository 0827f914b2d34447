/*
 * Renders a user's image layout onto paper of any size and writes it as a BMP print file, and
 * carries that layout between Android components as a Parcelable. The setters store the image's
 * size, offset and quarter-turn rotation inside the printable area the layout was made for.
 * createPrintData then decodes the image file through Bitmap into a BGRA Mat, turns it by the EXIF
 * quarter-turns, blends transparency onto white and can make it gray. getTransMat scales the
 * stored layout by the ratio of the target paper to the original printable area, builds an affine
 * matrix with getTransformMat, and turns it for the paper orientation with getPrintMat. The page
 * is warped in 512-row bands into bo<n>.bmp files beside the output, and SimpleBmpMerger joins
 * them into the output file; mOpenCvExifRotation is shared state, so setOpenCvJpegRotation must
 * run before imageMatSRGB and getImageRotation read it.
 */
package com.epson.cameracopy.printlayout;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.os.Parcel;
import android.os.Parcelable;

import com.epson.cameracopy.alt.SimpleBmpMerger;

import epson.print.Util.ImageFileUtil;
import epson.print.Util.OpenCvHelper;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/*
 * 「Printable Area」 は用紙の実際に印刷できる領域(幅,高さ)を表します.
 * 通常 「Paper-余白」の大きさです. 単位は pixel です.
 */

public class ImageAndLayout implements Parcelable {

	/**
	 * Path of the source image; imageMatSRGB decodes it and setOpenCvJpegRotation reads its EXIF
	 * rotation from it.
	 */
	private String mOrgFilename;
	/**
	 * Printable area the layout was made in; getExRate divides the target paper size by it, and a
	 * value of zero or less leaves the rate at 1.
	 */
	private int mPrintableAreaWidth;
	private int mPrintableAreaHeight;
	/**
	 * Size of the placed image in layout-area pixels, scaled per axis by the getExRate rate in
	 * getPrintImageSize.
	 */
	private double mPrintTargetWidth;
	private double mPrintTargetHeight;
	/**
	 * Position of the placed image in the layout area, scaled by the same rate as the size before
	 * it becomes the affine translation.
	 */
	private double mOffsetX;
	private double mOffsetY;
	/**
	 * User rotation in quarter turns; getImageRotation reduces it to 0-3 after the EXIF
	 * adjustment.
	 */
	private int mRotation;

	/**
	 * Interpolation for every warpAffine here; it is not parceled, so a copy rebuilt from a Parcel
	 * gets INTER_CUBIC again.
	 */
	private int mInterpolation = Imgproc.INTER_CUBIC;
	private boolean mIsPaperLandscape = true;
	/**
	 * Whether getImageRotation subtracts mOpenCvExifRotation; the Parcel constructor always sets
	 * it back to true.
	 */
	private boolean mOpenCvExifRotationCancel = true;
	/**
	 * Quarter turns applied to the decoded image from EXIF; reset by setOpenCvJpegRotation at the
	 * start of each createPrintData.
	 */
	private int 	mOpenCvExifRotation;


    static {
        // Loads the OpenCV native library when the class is loaded, before this class creates any
        // Mat.
        System.loadLibrary("opencv_java4");
    }


    /**
     * Factory Android requires to rebuild instances from a Parcel through the private constructor.
     */
    public static final Creator<ImageAndLayout> CREATOR = new Creator<ImageAndLayout>() {

		@Override public ImageAndLayout createFromParcel(Parcel source) {
			return new ImageAndLayout(source);
		}

		@Override public ImageAndLayout[] newArray(int size) {
			return new ImageAndLayout[size];
		}

	};


	public ImageAndLayout() {}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other makes every later field read the wrong bytes.
	 */
	private ImageAndLayout(Parcel source) {

		mPrintableAreaWidth = source.readInt();
		mPrintableAreaHeight = source.readInt();
		mOrgFilename = source.readString();

		mPrintTargetWidth = source.readDouble();
		mPrintTargetHeight = source.readDouble();
		mOffsetX = source.readDouble();
		mOffsetY = source.readDouble();
		mRotation = source.readInt();
		boolean[] bool = new boolean[1];
		// The landscape flag travels as a one-element boolean array, so the read array must have
		// that same length.
		source.readBooleanArray(bool);
		mIsPaperLandscape = bool[0];
		// mOpenCvExifRotationCancel and mInterpolation are not in the Parcel, so they take their
		// defaults here.
		mOpenCvExifRotationCancel = true;

	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(mPrintableAreaWidth);
		dest.writeInt(mPrintableAreaHeight);

		dest.writeString(mOrgFilename);
		dest.writeDouble(mPrintTargetWidth);
		dest.writeDouble(mPrintTargetHeight);
		dest.writeDouble(mOffsetX);
		dest.writeDouble(mOffsetY);
		dest.writeInt(mRotation);
		boolean[] bool = {mIsPaperLandscape};
		dest.writeBooleanArray(bool);
	}



	/**
	 * 印刷画像として書き出すとき、レイアウトの回転から EXIF の回転量を差し引くかを
	 * 指定する.
	 * @param isCancel  true=差し引く false=差し引かない
	 */
	public void setOpenCvExifRotationCancel(boolean isCancel) {
		mOpenCvExifRotationCancel = isCancel;
	}

	/**
	 * ユーザレイアウト時の「余白を考慮した印刷領域」を設定する.
	 * 単位は pixel
	 * @param width 幅(pixel)
	 * @param height 高さ(pixel)
	 */
	public void setLayoutAreaSize(int width, int height) {
		mPrintableAreaWidth = width;
		mPrintableAreaHeight = height;
	}

	/**
	 * 画像のレイアウトを設定する.
	 *
	 * @param printWidth  画像幅(pixel)
	 * @param printHeight 画像高さ(pixel)
	 * @param offsetX     x座標オフセット距離(pixel)
	 * @param offsetY     y座標オフセット距離(pixel)
	 * @param rotation    90度回転角度値（0-3）
	 */
	public void setLayout(double printWidth, double printHeight, double offsetX, double offsetY, int rotation) {

		// Stored in layout-area pixels as given; scaling to the target paper happens later in
		// getTransMat.
		mPrintTargetWidth = printWidth;
		mPrintTargetHeight = printHeight;
		mOffsetX = offsetX;
		mOffsetY = offsetY;

		mRotation = rotation;
	}


	public void setPaperIsLandscape(boolean isLandscape) {
		mIsPaperLandscape = isLandscape;
	}

	public boolean isPaperLandscape() {
		return mIsPaperLandscape;
	}

	public void setOrgFileName(String fileName) {
		mOrgFilename = fileName;
	}

	public String getOrgFileName() {
		return mOrgFilename;
	}


	/**
	 * ユーザにより設定されたレイアウトを、他用紙サイズに適用する場合の縮率を算出する.
	 * @param paperPixel 適用対象用紙の「余白を考慮した印刷領域」(pixel) {幅,高さ}
	 */
	double[] getExRate(int[] paperPixel) {
		// Returns {1, 1} unchanged when the paper size is null or shorter than two values, or when
		// the layout area is unset.
		double[] rate = {1, 1};

		if (paperPixel == null || paperPixel.length < 2)
			return rate;

		if (mPrintableAreaWidth > 0 && mPrintableAreaHeight > 0) {

			// Example: layout area 1000x1400 and paper 2000x2800 give {2.0, 2.0}; the axes are
			// separate, so paper of another aspect ratio stretches the layout.
			rate[0] = paperPixel[0] / ((double) mPrintableAreaWidth);
			rate[1] = paperPixel[1] / ((double) mPrintableAreaHeight);
		}
		return rate;
	}


	/**
	 * 与えた6つの値から 2行3列 (CV_64FC1) のアフィン変換行列を生成する.
	 *
	 * @param m00  x(1,1)
	 * @param m01  x(1,2)
	 * @param m02  x(1,3)
	 * @param m10  x(2,1)
	 * @param m11  x(2,2)
	 * @param m12  x(2,3)
	 * @return 生成した2*3のMatインスタンス.
	 */
	static Mat new3x2Mat(double m00, double m01, double m02, double m10, double m11, double m12) {

		// Rows are [m00 m01 m02] and [m10 m11 m12], so a point (x, y) maps to (m00*x + m01*y +
		// m02, m10*x + m11*y + m12).
		return new Mat(2, 3, CvType.CV_64FC1) {{put(0, 0, m00, m01, m02);
			put(1, 0, m10, m11, m12);}};

	}

    /**
     * 3点の対応からアフィン変換行列を求める.
     *
     * @param imageSize 配置先の画像サイズ
     * @param targetImageSize 元画像のサイズ
     * @param offX 変換用オフセットX.
     * @param offY 変換用オフセットY.
     * @param angle 0～3
     * @return アフィン変換行列
     */
	static Mat getTransformMat0(Size imageSize, Size targetImageSize,
									   double offX, double offY, int angle) {
		// Solves the matrix from three source corners (origin, bottom-left, top-right) and the
		// imageSize corners, moved by the offset, where each must land; each angle assigns the
		// same destination corners in a rotated order.
		double dFx = imageSize.width;
		double dFy = imageSize.height;

		final double p0_x = 0.;
		final double p0_y = 0.;
		final double p1_x = 0.;
		final double p1_y = targetImageSize.height;
		final double p2_x = targetImageSize.width;
		final double p2_y = 0.;

		// p0 : 画像の原点(左上）
		// p1 : 画像の左下
		// p2 : 画像の右上

		MatOfPoint2f srcPoints = new MatOfPoint2f(
				new Point(p0_x, p0_y),
				new Point(p1_x, p1_y),
				new Point(p2_x, p2_y)
		);

		MatOfPoint2f dstPoints;

		// angle & 3 yields 0 to 3 for any int, including negative values and values above 3.
		switch (angle & 3) {
		case 0: {
			// p0 : 配置先の左上
			// p1 : 配置先の左下
			// p2 : 配置先の右上

            dstPoints = new MatOfPoint2f(
                    new Point(p0_x + offX, p0_y + offY),
                    new Point(p0_x + offX, dFy + offY),
                    new Point(dFx + offX, p0_y + offY)
            );

			break;
		}

		// Source top-left lands at destination top-right and the source left edge on the top edge,
		// a clockwise quarter turn.
		case 1: {
			// p0 : 配置先の右上
			// p1 : 配置先の左上
			// p2 : 配置先の右下

            dstPoints = new MatOfPoint2f(
                    new Point(dFx + offX, p0_y + offY),
                    new Point(p0_x + offX, p0_y + offY),
                    new Point(dFx + offX, dFy + offY)
            );
			break;
		}
		// Each corner lands diagonally opposite, a half turn.
		case 2: {
			// p0 : 配置先の右下
			// p1 : 配置先の右上
			// p2 : 配置先の左下

            dstPoints = new MatOfPoint2f(
                    new Point(dFx + offX, dFy + offY),
                    new Point(dFx + offX, p0_y + offY),
                    new Point(p0_x + offX, dFy + offY)
            );

			break;
		}
		// Source top-left lands at bottom-left and its top edge on the left edge, a
		// counterclockwise quarter turn.
		default: {
			// p0 : 配置先の左下
			// p1 : 配置先の右下
			// p2 : 配置先の左上

            dstPoints = new MatOfPoint2f(
                    new Point(p0_x + offX, dFy + offY),
                    new Point(dFx + offX, dFy + offY),
					new Point(p0_x + offX, p0_y + offY)
            );
			break;
		}
		}
		// The caller owns the returned matrix and must release it; the point matrices are released
		// here.
		Mat affineMat = Imgproc.getAffineTransform(srcPoints, dstPoints);
		srcPoints.release();
		dstPoints.release();



		return affineMat;
	}

    /**
     * Uses the same corner correspondences as getTransformMat0 and returns the same matrix for the
     * same input.
     */
    static Mat getTransformMat1(Size imageSize, Size targetImageSize,
                               double offX, double offY, int angle) {
        double dFx = imageSize.width;
        double dFy = imageSize.height;

        final double p0_x = 0.;
        final double p0_y = 0.;
        final double p1_x = 0.;
        final double p1_y = targetImageSize.height;
        final double p2_x = targetImageSize.width;
        final double p2_y = 0.;

        // p0 : 画像の原点(左上）
        // p1 : 画像の左下
        // p2 : 画像の右上

        MatOfPoint2f srcPoints = new MatOfPoint2f(
                new Point(p0_x, p0_y),
                new Point(p1_x, p1_y),
                new Point(p2_x, p2_y)
        );

        MatOfPoint2f dstPoints;

        switch (angle & 3) {
            case 0: {
                // p0 : 配置先の左上
                // p1 : 配置先の左下
                // p2 : 配置先の右上

            dstPoints = new MatOfPoint2f(
                    new Point(p0_x + offX, p0_y + offY),
                    new Point(p0_x + offX, dFy + offY),
                    new Point(dFx + offX, p0_y + offY)
            );

                break;
            }

            case 1: {
                // p0 : 配置先の右上
                // p1 : 配置先の左上
                // p2 : 配置先の右下

                dstPoints = new MatOfPoint2f(
                        new Point(dFx + offX, p0_y + offY),
                        new Point(p0_x + offX, p0_y + offY),
                        new Point(dFx + offX, dFy + offY)
                );

                break;
            }
            case 2: {
                // p0 : 配置先の右下
                // p1 : 配置先の右上
                // p2 : 配置先の左下

                dstPoints = new MatOfPoint2f(
                        new Point(dFx + offX, dFy + offY),
                        new Point(dFx + offX, p0_y + offY),
                        new Point(p0_x + offX, dFy + offY)
                );

                break;
            }
            default: {
                // p0 : 配置先の左下
                // p1 : 配置先の右下
                // p2 : 配置先の左上

                dstPoints = new MatOfPoint2f(
                        new Point(p0_x + offX, dFy + offY),
                        new Point(dFx + offX, dFy + offY),
                        new Point(p0_x + offX, p0_y + offY)
                );
                break;
            }
        }
        Mat affineMat = Imgproc.getAffineTransform(srcPoints, dstPoints);
        srcPoints.release();
        dstPoints.release();



        return affineMat;
    }

	/**
	 * 拡大率・回転・オフセットからアフィン変換行列を直接生成する.
	 *
	 * @param imageSize 配置先の画像サイズ
	 * @param targetImageSize 元画像のサイズ
	 * @param offX 変換用オフセットX.
	 * @param offY 変換用オフセットY.
	 * @param angle 0～3
	 * @return アフィン変換行列
	 */
	static Mat getTransformMat(Size imageSize, Size targetImageSize,
							   double offX, double offY, int angle) {
		// オフセット
		double tx, ty;
		// サイズ比率
		double scalex , scaley;

        // 拡大率
		if ((angle & 1) == 0) {
			// For odd angles the source height lies along the destination width, hence the swap.
			// Example: destination 1000x500, source 1000x2000, angle 1 gives scalex 1000/2000 =
			// 0.5 and scaley 500/1000 = 0.5.
			scalex = imageSize.width / targetImageSize.width;
			scaley = imageSize.height / targetImageSize.height;
		} else {
			scalex = imageSize.width / targetImageSize.height;
			scaley = imageSize.height / targetImageSize.width;
		}

		// 拡大率の半分（小数点以下切り捨て）
		int fx = (int)(scalex / 2.);
		int fy = (int)(scaley / 2.);

		switch (angle & 3) {
			case 0:

				// Angle 0 is plain scaling plus translation.
				tx = offX + fx;
				ty = offY + fy;

				return new3x2Mat(
						scalex, 0, tx,
						0, scaley, ty
				);

			case 1:
				// 拡大率の半分（小数点以下切り捨て）
				fx = (int)(scalex / 2.);
				fy = (int)(scaley / 2.);

				// Maps (x, y) to (tx - scalex*y, ty + scaley*x), so source row 0 lands on column
				// imageSize.width - fx - 1 plus the offset, a clockwise quarter turn.
				tx = offX + (imageSize.width - fx - 1);
				ty = offY + fy;

				return new3x2Mat(
						0, -scalex, tx,
						scaley, 0, ty
				);
			case 2:

				// Both axes are negated and shifted to the far right and bottom edges, a half
				// turn.
				tx = offX + (imageSize.width - fx - 1);
				ty = offY + (imageSize.height - fy -1);

				return new3x2Mat(
						-scalex, 0, tx,
						0, -scaley, ty
				);
			default:
				// 拡大率の半分（小数点以下切り捨て）
				fx = (int)(scalex / 2.);
				fy = (int)(scaley / 2.);

				// Maps (x, y) to (tx + scalex*y, ty - scaley*x), so source column 0 lands on the
				// bottom row, a counterclockwise quarter turn.
				tx = offX + fx;
				ty = offY + (imageSize.height - fy -1);

				return new3x2Mat(
						0, scalex, tx,
						-scaley, 0, ty
				);
		}
	}

	/**
	 * @param paperPixel 縮率. [0]=幅方向, [1]=高さ方向
	 * @return [0]=幅, [1]=高さ
	 */
	Size getPrintImageSize(double[] paperPixel) {

		// paperPixel here holds the getExRate rate, not pixels; example: print target 600x400 with
		// rate {2, 2} gives 1200x800.
		double w = mPrintTargetWidth * paperPixel[0];
		double h = mPrintTargetHeight * paperPixel[1];

		return new Size(w, h);
	}

	/**
	 * 最終的な印刷画像を作成する Mat をつくる.
	 * 　レイアウトから作成した Mat を用紙の回転に合わせて変換する.
	 * @param paperPixel 印刷対象用紙のサイズ
	 * @param paperLandscape 用紙の回転 (0-3)
	 * @param layoutMat オリジナルから作成した Mat
	 * @return 印刷では layoutMat と違いこの Mat を使う
	 */
	Mat getPrintMat(int[] paperPixel, int paperLandscape, Mat layoutMat) {

		Mat ret = null;

		// Converts a matrix in layout space, which has width and height swapped for odd turns,
		// into paper coordinates by rotating its output.
		switch (paperLandscape & 3) {
			case 1:
				ret = new Mat(2, 3 , CvType.CV_64FC1);
				// Case 1 sends a layout output (x', y') to (paperPixel[0] - y', x'); with paper
				// width 1000, layout point (0, 0) lands at (1000, 0).
				ret.put(0, 0, (-1) * layoutMat.get(1, 0)[0]);
				ret.put(0, 1, (-1) * layoutMat.get(1, 1)[0]);
				ret.put(0, 2, (-1) * layoutMat.get(1, 2)[0] + paperPixel[0]);

				ret.put(1, 0, layoutMat.get(0, 0)[0]);
				ret.put(1, 1, layoutMat.get(0, 1)[0]);
				ret.put(1, 2, layoutMat.get(0, 2)[0]);

				break;
			case 2:
				// 用紙が180度回転している場合: x, y ともに反転し、用紙サイズ分ずらす
				ret = new Mat(2, 3 , CvType.CV_64FC1);
				// Case 2 sends (x', y') to (paperPixel[0] - x', paperPixel[1] - y').
				ret.put(0, 0, (-1) * layoutMat.get(0, 0)[0]);
				ret.put(0, 1, (-1) * layoutMat.get(0, 1)[0]);
				ret.put(0, 2, (-1) * layoutMat.get(0, 2)[0] + paperPixel[0]);

				ret.put(1, 0, (-1) * layoutMat.get(1, 0)[0]);
				ret.put(1, 1, (-1) * layoutMat.get(1, 1)[0]);
				ret.put(1, 2, (-1) * layoutMat.get(1, 2)[0] + paperPixel[1]);
				break;
			case 3:
				ret = new Mat(2, 3 , CvType.CV_64FC1);
				// Case 3 sends (x', y') to (y', paperPixel[1] - x').
				ret.put(0, 0, layoutMat.get(1, 0)[0] );
				ret.put(0, 1, layoutMat.get(1, 1)[0]);
				ret.put(0, 2, layoutMat.get(1, 2)[0]);

				ret.put(1, 0, (-1) * layoutMat.get(0, 0)[0]);
				ret.put(1, 1, (-1) * layoutMat.get(0, 1)[0]);
				ret.put(1, 2, (-1) * layoutMat.get(0, 2)[0] + paperPixel[1]);

				break;
			case 0:
			default:
				// A clone, not the same object, so getTransMat can release layoutMat without
				// touching the result.
				ret = layoutMat.clone();
		}

		return ret;
	}

	/**
	 * 作成済みのオリジナルデータから、印刷イメージ Mat を生成する.
	 * @param orgImage オリジナルから生成した Mat
	 * @param paperLandscape 用紙の回転 (0-3)
	 * @param paperPixel 印刷対象用紙の幅・高さ(pixel)
	 * @return 印刷実データ用のイメージ Mat
	 */
	public Mat makePrintImageMat(Mat orgImage, int paperLandscape, int[] paperPixel) {

		// Renders the whole page in one warp, unlike the band path createPrintData uses; the
		// result has paperPixel[1] rows and paperPixel[0] columns, and uncovered pixels are white.
		Mat layout = getTransMat(orgImage, paperLandscape, paperPixel);
		Mat printMat = new Mat(paperPixel[1], paperPixel[0], orgImage.type());

		Imgproc.warpAffine(orgImage, printMat, layout, printMat.size(), mInterpolation, Core.BORDER_CONSTANT, new Scalar(255, 255, 255, 255));

		// Only the matrix is released; the caller owns both orgImage and the returned Mat.
		layout.release();
		return printMat;
	}

	private Mat getTransMat(Mat orgImage, int paperLandscape, int[] paperPixel) {

		// 用紙が90度回転している場合は、paperPixelの幅と高さを入れ替えて扱う.
		int[] p = new int[2];
		// For odd paper turns the layout is built against the swapped size and getPrintMat turns
		// it onto the real paper; paper 1000x1400 with paperLandscape 1 gives p = {1400, 1000}.
		if ((paperLandscape & 1) != 0) {
			p[0] = paperPixel[1];
			p[1] = paperPixel[0];

		} else {
			p[0] = paperPixel[0];
			p[1] = paperPixel[1];
		}
		double[] rate = getExRate(p);

		Size imageLayoutSize = getPrintImageSize(rate);
		double offsx = mOffsetX * rate[0];
		double offsy = mOffsetY * rate[1];
		// Rotation after the EXIF adjustment, so an image already turned during decoding is not
		// turned twice.
		int layAlg = getImageRotation(mRotation);//回転

		Mat lay1 = getTransformMat(imageLayoutSize, orgImage.size(), offsx, offsy, layAlg);
		Mat layPrint = getPrintMat(paperPixel, paperLandscape, lay1);

		// getPrintMat returns a new Mat in every case, so lay1 can be released here.
		lay1.release();

		return layPrint;
	}



	/**
	 * Renders page rows offset to offset+height-1 by shifting the clone's y-translation up by
	 * offset, leaving layMat intact for later bands; returns false when imwrite reports failure or
	 * anything throws, and the finally block releases in every case.
	 */
	private boolean affineBand(Mat orgImage, Mat layMat, int width, int height, int offset, File bandFile) {
		Mat bLayMat = layMat.clone();
		Mat bImageMat = new Mat();

		Size bSize = new Size(width, height);
		double offsy = layMat.get(1, 2)[0];
		double newoffsy = offsy - offset;
		bLayMat.put(1, 2, newoffsy);

		Mat bandRgbMat = null;

		try {
			Imgproc.warpAffine(orgImage, bImageMat, bLayMat, bSize, mInterpolation, Core.BORDER_CONSTANT, new Scalar(255, 255, 255, 255));

			boolean b = false;
			// One-channel images are expanded to three identical channels before writing.
			if (orgImage.type() == CvType.CV_8UC1) {
				bandRgbMat = make24BitMatFromGrayMat(bImageMat);
				b = Imgcodecs.imwrite(bandFile.toString(), bandRgbMat);
			} else
				b = Imgcodecs.imwrite(bandFile.toString(), bImageMat);

			if (!b)
				return false;

		} catch (Exception e) {
			return false;
		} finally {
			bLayMat.release();
			bImageMat.release();

			if (bandRgbMat != null)
				bandRgbMat.release();
		}
		return true;

	}

	// 高さ512pixelごとの帯画像ファイルを作成し、後ろの帯から順にリストへ追加する
	private boolean makeBandImageFile(Mat orgImage, int paperLandscape, int[] paperPixel, String dir, LinkedList<File> bandFiles) {

		// Example: height 1300 writes bo0 (rows 0-511) and bo1 (512-1023) in the loop, stops
		// because 1024+512 is not below 1300, and bo2 gets the last 276 rows; with height 1024 the
		// loop writes only bo0 and the final band has 512 rows.
		final int BAND_HEIGHT = 512;
		int targetheight = 0;

		Mat layMat = getTransMat(orgImage, paperLandscape, paperPixel);

		int loopCount = 0;
		while (targetheight + BAND_HEIGHT < paperPixel[1]) {
			File f = new File(dir, "bo" + loopCount + ".bmp");
			// The return value is ignored here; success is judged by whether the file exists
			// afterwards.
			affineBand(orgImage, layMat, paperPixel[0], BAND_HEIGHT, targetheight, f);
			if (!f.exists()) {
				//失敗
				return false;
			}


			// addFirst makes the list run from the bottom band up to the top band.
			bandFiles.addFirst(f);
			targetheight += BAND_HEIGHT;
			loopCount++;
		}
		// The final band is always written, so every page has at least one band; names repeat per
		// call, so a later call in the same directory overwrites the files.
		File f = new File(dir, "bo" + loopCount + ".bmp");
		int lastH = paperPixel[1] - targetheight;
		if (!affineBand(orgImage, layMat, paperPixel[0], lastH, targetheight, f))
			return false;
		bandFiles.addFirst(f);

		return true;
	}

	private boolean makePrintImageFile(Mat orgImage, int paperLandscape, int[] paperPixel, String outputFilePath) {

		// Bands go in the output's parent directory; for a bare file name getParent is null and
		// File(null, name) resolves the name alone.
		String dir = new File(outputFilePath).getParent();
		LinkedList<File> bandFiles = new LinkedList<>();

		if (!makeBandImageFile(orgImage, paperLandscape, paperPixel, dir, bandFiles))
			return false;

		// The merger receives the band files in list order, bottom band first.
		if (!SimpleBmpMerger.margeBmpFile(outputFilePath, bandFiles.iterator()))
			return false;

		return true;
	}

	Mat make24BitMatFromGrayMat(Mat mat) {
		// The channel pairs copy gray channel 0 into destination channels 0, 1 and 2.
		Mat ret8UC3 = new Mat(mat.height(), mat.width(), CvType.CV_8UC3);

		Core.mixChannels(Arrays.asList(mat), Arrays.asList(ret8UC3), new MatOfInt(0, 0, 0, 1, 0, 2));
		return ret8UC3;
	}


	/**
	 * create print image file
	 * 最終的な印刷画像を保存する処理.
	 *
	 * @param outputFilePath 出力するパス
	 * @param isGrayscale    true=output grayscale image false=output color image
	 * @param paperPixel     用紙サイズ [0]が幅 [1]が高さ
	 * @param paperLandscape 用紙の回転 (0-3)
	 * @return 成功可否
	 */
	public boolean createPrintData(String outputFilePath, boolean isGrayscale, int[] paperPixel,
								   int paperLandscape) {

		boolean result = false;
		Mat rgb = null;
		try {

			// Must run first: imageMatSRGB rotates by mOpenCvExifRotation, and getImageRotation
			// later subtracts it.
			setOpenCvJpegRotation(mOrgFilename);
			Mat orgImage = imageMatSRGB();
			// convertRgbaToRgbTrWhite releases orgImage itself and returns a three-channel image
			// with transparency made white.
			rgb = convertRgbaToRgbTrWhite(orgImage);

			if (isGrayscale) {
				switch (rgb.channels()) {
					case 1: // grey image
						break;
					case 3: // color image
						// グレースケールに変換してから3チャンネルに戻す
						Imgproc.cvtColor(rgb, rgb, Imgproc.COLOR_BGR2GRAY);
						Imgproc.cvtColor(rgb, rgb, Imgproc.COLOR_GRAY2RGB, 3);

						break;
					// Any other channel count deletes a partly written output and reports failure.
					default:
						if (rgb != null)
							rgb.release();
						// 対応していない形式.
						File file = new File(outputFilePath);
						if (file.exists())
							file.delete();
						return false;
				}
			}


			result = makePrintImageFile(rgb, paperLandscape, paperPixel, outputFilePath);

		} catch (OutOfMemoryError e) {

			if (rgb != null)
				rgb.release();

			// 失敗した場合は出力ファイルを削除
			File file = new File(outputFilePath);
			if (file.exists())
				file.delete();

			return false;
		} catch (Exception e) {

			if (rgb != null)
				rgb.release();

			// 失敗した場合は出力ファイルを削除
			File file = new File(outputFilePath);
			if (file.exists())
				file.delete();

			return false;
		} catch (Throwable e) {

			// 失敗した場合は出力ファイルを削除
			File file = new File(outputFilePath);
			if (file.exists())
				file.delete();

			throw e;
		} finally {
			if (rgb != null)
				rgb.release();
		}

		// A false result from band writing or merging also removes the output.
		if (!result) {
			// 失敗した場合は出力ファイルを削除
			File file = new File(outputFilePath);
			// ファイルが存在している場合のみ、削除を行う
			if (file.exists())
				file.delete();
		}
		return result;
	}


    /**
     * For a 0..1 float alpha a, computes 255 - 255a, the white to add: a = 0 gives 255 and a = 1
     * gives 0.
     */
    static Mat calc255Alpha(Mat gray8UC1Mat) {
        Mat mat = new Mat();
        Core.multiply(gray8UC1Mat, new Scalar(-255), mat);
        Mat ret = new Mat();
        Core.add(mat, new Scalar(255), ret);
        mat.release();
        return ret;
    }

    /**
     * Needs four channels with alpha in channel 3, and releases the input. Each color c becomes
     * c*a + 255*(1-a), a blend over white; example c = 100 with alpha 128 gives about 50, plus
     * 255-128 = 127, so 177.
     */
    public static Mat convertRgbaToRgbTrWhite(Mat rgba) {

        java.util.List<Mat> alpha = new java.util.ArrayList<>();
        java.util.List<Mat> mats = new java.util.ArrayList<>();
        Core.split(rgba, mats);
        rgba.release();
        Mat alphaChannel = new Mat();
        // Alpha becomes float in 0..1 so the product below stays in 0..255.
        mats.get(3).convertTo(alphaChannel, CvType.CV_32FC1, 1. / 255.);
        mats.get(3).release();
        mats.remove(3);

        for (int i = 0; i < 3; ++i)
            alpha.add(alphaChannel);

        Mat alpha4Channel = new Mat();
        // alpha4Channel holds the alpha repeated in three channels, so mul weights every color
        // channel alike.
        Core.merge(alpha, alpha4Channel);
        Mat rgbChannel = new Mat(), rgbChannelf = new Mat();
        Core.merge(mats, rgbChannel);
        mats.get(0).release();
        mats.get(1).release();
        mats.get(2).release();
        rgbChannel.convertTo(rgbChannelf, CvType.CV_32FC1);

        rgbChannel.release();
        Mat rgbMulAlpha = rgbChannelf.mul(alpha4Channel);

        rgbChannelf.release();
        alpha4Channel.release();
        Mat ret = new Mat();
        // Converts back to 8 bits, rounding and saturating at 0 and 255.
        rgbMulAlpha.convertTo(ret, CvType.CV_8UC3);

        rgbMulAlpha.release();
        // 透明部分を白にするための加算値
        Mat alpha255 = calc255Alpha(alphaChannel);
        alphaChannel.release();

        Mat alpha255UC1 = new Mat();
        alpha255.convertTo(alpha255UC1, CvType.CV_8UC1);
        alpha255.release();
        Mat alpha255UC3 = new Mat();
        Imgproc.cvtColor(alpha255UC1, alpha255UC3, Imgproc.COLOR_GRAY2RGB, 3);


        Mat rgbFinal = new Mat();
        // The 8-bit add saturates at 255, so opaque white and fully transparent pixels both end at
        // 255.
        Core.add(ret, alpha255UC3, rgbFinal);
        ret.release();


		return rgbFinal;
    }

	/**
	 * Same alpha weighting as convertRgbaToRgbTrWhite without the white term, so transparent
	 * pixels become black.
	 */
	private static Mat convertRgbaToRgb(Mat rgba) {
		java.util.List<Mat> alpha = new java.util.ArrayList<>();
		java.util.List<Mat> mats = new java.util.ArrayList<>();
		Core.split(rgba, mats);
		rgba.release();
		Mat alphaChannel = new Mat();
		mats.get(3).convertTo(alphaChannel, CvType.CV_32FC1, 1. / 255.);
		mats.get(3).release();
		mats.remove(3);

		for (int i = 0; i < 3; ++i)
			alpha.add(alphaChannel);

		Mat alpha4Channel = new Mat();
		Core.merge(alpha, alpha4Channel);
		alphaChannel.release();
		Mat rgbChannel = new Mat(), rgbChannelf = new Mat();
		Core.merge(mats, rgbChannel);
		mats.get(0).release();
		mats.get(1).release();
		mats.get(2).release();
		rgbChannel.convertTo(rgbChannelf, CvType.CV_32FC1);

		rgbChannel.release();
		Mat rgbMulAlpha = rgbChannelf.mul(alpha4Channel);

		rgbChannelf.release();
		Mat ret = new Mat();
		rgbMulAlpha.convertTo(ret, CvType.CV_8UC3);

		rgbMulAlpha.release();
		return ret;
	}


	private void setOpenCvJpegRotation(String filepath) {

		// Reset on every call so a value from an earlier file is not reused; stays 0 when
		// OpenCvHelper reports false.
		mOpenCvExifRotation = 0;
		if (!OpenCvHelper.doseImreadRotateWithExifTag())
			return;

		int rotate = ImageFileUtil.getExifRotationDegree(filepath);
		// Negative results from ImageFileUtil count as no rotation.
		mOpenCvExifRotation= (rotate >= 0) ? rotate: 0;

	}
	private int getImageRotation(int rotation) {

		// Example: mRotation 1 with EXIF 3 gives -2; -(-2)/4 is 0, so 4 is added, giving 2.
		if (mOpenCvExifRotationCancel)
			rotation = rotation - mOpenCvExifRotation;

		// Java % keeps the sign of the dividend, so enough multiples of 4 are added first to make
		// the value nonnegative.
		if (rotation < 0)
			rotation = rotation + (-rotation/4 + 1)*4;

		return rotation % 4;

	}


	/**
	 * アフィン変換での、補間方法を指定する.
	 * 指定値はCVのINTER_xxxxからの選択.
	 * @param inter 補間方法
	 */
	void setInterpolation(int inter) {
		mInterpolation = inter;
	}

	/**
	 * 元画像ファイルを sRGB の Bitmap として読み込み、BGRA の Mat に変換する.
	 * EXIF の回転量に合わせて回転も行う.
	 * @return 読み込んだ画像の Mat
	 */
	 private Mat imageMatSRGB() {

		Mat mat = new Mat();
		try {
			// Bitmap のカラースペースに sRGB を指定
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes into sRGB; with inPremultiplied false the colors are not scaled by alpha, so
			// convertRgbaToRgbTrWhite applies alpha only once.
			options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
			options.inPremultiplied = false;
			// オプションつきで Bitmap でファイルオープン
			Bitmap bitmap = BitmapFactory.decodeFile(mOrgFilename,options);

			// bitmapToMat gives a four-channel RGBA copy, so the Bitmap can be recycled at once.
			Utils.bitmapToMat(bitmap, mat, false);
			bitmap.recycle();

			// convert RGBA to BGRA
			Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2BGRA, 0);
			// 1 is transpose then horizontal flip (clockwise), 2 flips both axes (half turn), 3 is
			// transpose then vertical flip (counterclockwise).
			switch (mOpenCvExifRotation) {
				case 1:
					Core.transpose(mat, mat);
					Core.flip(mat, mat,  1);
					break;
				case 2:
					Core.flip(mat, mat,  -1);
					break;
				case 3:
					Core.transpose(mat, mat);
					Core.flip(mat, mat,  0);
					break;
				default:
			}

		} catch (Exception e) {
			// After an exception the Mat is returned as it stands, which may be empty.
			e.printStackTrace();

		}
		return mat;
	}

}
