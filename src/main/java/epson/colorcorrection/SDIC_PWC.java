/*
 * Performs paper-white correction on an OpenCV image. Two entry points pass native Mat addresses
 * to RectangleDetector. The Java path splits the source into horizontal strips sized from free
 * heap and runs the same pipeline on each strip. For each strip it blurs a small copy of the
 * source into a background estimate, divides a sharpened copy by a narrow-blur estimate and the
 * plain source by a wide-blur estimate, then multiplies the two quotients into the output strip.
 * Helpers return 0 or a negative code, and a failing strip ends the loop with the destination left
 * unset.
 */
package epson.colorcorrection;

import android.util.Log;

import com.epson.cameracopy.device.RectangleDetector;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class SDIC_PWC extends SDIC_Exception implements SDIC_CommonDefine{
	static {
		// The OpenCV native library must be loaded before any Mat or Imgproc call in this class
		// runs.
		System.loadLibrary("opencv_java4");
	}

	public static int PaperWhiteCorrection(Mat pSrc, SDIC_MAT_PTR pDst)
	{
		return RectangleDetector.paperWhiteCorrection(pSrc.getNativeObjAddr(), pDst.getMat().getNativeObjAddr());
	}

	public static int PaperWhiteCorrection2(Mat pSrc, SDIC_MAT_PTR pDst)
	{
		return RectangleDetector.paperWhiteCorrection(pSrc.getNativeObjAddr(), pDst.getMat().getNativeObjAddr(), RectangleDetector.getDefaultPaperWhiteCorrection());
	}

	public static int PaperWhiteCorrectionJAVA(Mat pSrc, SDIC_MAT_PTR pDst)
	{
		int ret = 0;
		int w = pSrc.cols();
		int h = pSrc.rows();
		int c = pSrc.channels();
		int t = pSrc.type();

		// 出力データセット
		Mat dstMat = new Mat(h, w, t);

		// 実行環境からヒープに使用できるメモリを取得
		Runtime rtime = Runtime.getRuntime();
		// スレッド使用可能な最大のメモリ
		float maxm = (rtime.maxMemory())/(1024*1024f);
		// 現在のヒープサイズ
		float totalm = (rtime.totalMemory())/(1024*1024f);
		// フリーのメモリ
		float freem = (rtime.freeMemory())/(1024*1024f);
		// 使用済みのメモリ
		float usedm = totalm - freem;
		// 処理に使用できる残りメモリ
		float reqm = ((totalm - usedm) / 2) / 3;
		if (reqm<=2){
			// 最低幅は2MB
			reqm = 2.0f;
		}
		// １度に処理する行数を求める
		int iteration = (int)(reqm * 1024 * 1024 / (w * c));
		if( iteration >= pSrc.rows() ) iteration = pSrc.rows();

		// 初期化
		Rect rect = new Rect(0, 0, w, iteration);

		// Used only for logging, e.g. h=3000 with 436-row strips gives 7 strips.
		int loopCount = (int)Math.ceil((double)h/iteration);
		LogMemory(String.format("PWC S - [%d] w:%d h:%d c:%d m:%.2fMB use:%.2fMB", loopCount, w, h, c, (float)(w*h*c)/(1024*1024), reqm));

		int i = 0;
		for(; h > 0; i++){
			// The last strip shrinks to the rows left (384 in the example above), so submat stays
			// inside the image.
			if( h < iteration) rect.height = h;
			Mat srcMat = pSrc.submat(rect);
			// Submats share data with their parent, so filling dst2Mat writes into dstMat, and
			// release drops only the view.
			Mat dst2Mat = dstMat.submat(rect);

			ret = PaperWhiteCorrection_ROI(srcMat, dst2Mat);
			srcMat.release(); srcMat=null;
			dst2Mat.release(); dst2Mat=null;

			LogMemory(String.format("PWC R - [%d/%d] %d", i + 1, loopCount, rect.height));

			if (ret!=0){
				break;
			}
			h -= iteration;
			rect.y += iteration;
		}

		// On failure pDst keeps whatever Mat it held before.
		if( ret==0 ) pDst.setMat(dstMat);

		LogMemory(String.format("PWC E use:%.2fMB", reqm));

		// 異常終了時はDstに結果が設定されない
		return ret;
	}


	public static int PaperWhiteCorrection_ROI(Mat pSrc, Mat pDst)
	{
		int ret = 0;

		try {
			if (pSrc.empty())
				throw new SDIC_Exception(-2);
			// Shared buffers are rejected with -1, and the finally block skips releasing pDst for
			// that code.
			if (pSrc.dataAddr() == pDst.dataAddr())
				throw new SDIC_Exception(-1);
			// Multiply and ColorDodge walk the pixels as one flat array of total()*channels bytes.
			if (!pSrc.isContinuous())
				throw new SDIC_Exception(-3);

			SDIC_MAT_PTR pSrcImage = new SDIC_MAT_PTR();
			SDIC_MAT_PTR pHSVMask = new SDIC_MAT_PTR();
			SDIC_MAT_PTR pMask = new SDIC_MAT_PTR();


			int ret1;

			// Filter width 0.05 gives a small blur kernel (5 px at the 80 px scale).
			ret1 = MakeCleaningFilter(pSrc, pHSVMask, 0.05, 80.0);
			if(ret1 != 0) {
				throw new SDIC_Exception(ret1);
			}

			ret1 = Sharpness(pSrc, pSrcImage, 2.0f);
			if(ret1 != 0) {
				throw new SDIC_Exception(ret1);
			}

			ret1 = ColorDodge(pSrcImage.getMat(), pHSVMask.getMat(), pMask);
			if(ret1 != 0) {
				throw new SDIC_Exception(ret1);
			}
			pHSVMask.releaseMat();
			pSrcImage.releaseMat();

			SDIC_MAT_PTR pMask3 = new SDIC_MAT_PTR();
			SDIC_MAT_PTR pMask2 = new SDIC_MAT_PTR();

			// Filter width 1.0 gives an 81 px kernel, nearly the whole downscaled image, so this
			// is a broad background estimate.
			ret1 = MakeCleaningFilter(pSrc, pMask2, 1.0, 80.0);
			if(ret1 != 0) {
				throw new SDIC_Exception(ret1);
			}

			ret1 = ColorDodge(pSrc, pMask2.getMat(), pMask3);
			if(ret1 != 0) {
				throw new SDIC_Exception(ret1);
			}
			pMask2.releaseMat();

			ret1 = Multiply(pMask3.getMat(), pMask.getMat(), pDst);
			pMask3.releaseMat();
			pMask.releaseMat();

		} catch (SDIC_Exception e) {
			ret = e.mCode;
		} catch (CvException e) {
			ret = -100;
		} catch (Exception e) {
			ret = -400;
		} finally {
			// 入力と出力が同一アドレスの場合は解放しない
			if( (ret!=0 && !pDst.empty()) && ret!=-1 ){
				pDst.release();
			}
		}

		return ret;
	}

	private static int Sharpness( Mat pSrc, SDIC_MAT_PTR _pDst, float sharpenStrength )
	{
		int ret=0;

		Mat pDst = _pDst.getMat();

		Mat filter = new Mat(3, 3, CvType.CV_32FC1);
		// Off-centre weights -s/9 and centre 1+8s/9 sum to 1, so flat regions keep their level;
		// for s=2 these are -0.222 and 2.778.
		filter.setTo(Scalar.all(-1.0f * sharpenStrength / 9.0f));
		float filterCentorValue = 1.0f + (8.0f * sharpenStrength / 9.0f);
		float filterCentor[] = new float[filter.channels()];
		for( int i=0; i<filter.channels(); i++ ) {
			filterCentor[i] = filterCentorValue;
		}
		filter.put(1, 1, filterCentor);

		Imgproc.filter2D( pSrc, pDst, pSrc.depth(), filter );
		filter.release();

		if(pDst.empty()) ret=-100;

		_pDst.setMat(pDst);

		return ret;
	}


	private static int Multiply(Mat pSrc1, Mat pSrc2, Mat pDst)
	{
		int ret=0;
		int channel = pSrc1.channels();
		int elements = (int)(pSrc1.total() * channel);

		byte[] src1 = SDIC_BCSC.GetPixcelData(pSrc1);
		byte[] src2 = SDIC_BCSC.GetPixcelData(pSrc2);
		// The result goes to pDst with put at (0,0), so pDst must already have pSrc1's size and
		// type.
		byte[] dst = SDIC_BCSC.GetPixcelData(pSrc1);

		for (int index=0; index<elements; index+=channel) {
			// Only the first three channels are processed, and the stride skips any extra channel.
			for (int c=0; c<3; c++){
				// Multiply blend a*b/255, e.g. 200*128/255 = 100.
				double element = (double)((src1[index+c] & 0xFF) * (src2[index+c] & 0xFF)) * (1.0/255.0);
				if (element > 255) element = 255;
				if (element < 0) element = 0;
				dst[index+c] = (byte)element;
			}
		}
		pDst.put(0, 0, dst);

		return ret;
	}


	private static int ColorDodge(Mat pSrc1, Mat pSrc2, SDIC_MAT_PTR pDst)
	{
		int ret=0;
		int channel = pSrc1.channels();
		int elements = (int)(pSrc1.total() * channel);

		byte[] src1 = SDIC_BCSC.GetPixcelData(pSrc1);
		byte[] src2 = SDIC_BCSC.GetPixcelData(pSrc2);
		byte[] dst = SDIC_BCSC.MakePixcelData(pSrc1);

		for (int index=0; index<elements; index+=channel) {
			for (int c=0; c<3; c++){
				double src2val = (src2[index+c] & 0xFF);
				// A zero divisor is raised to 1 to avoid dividing by zero.
				if (src2val<=0) src2val = 1;
				// Dodge a*255/b, e.g. 100*255/200 = 127, and it saturates at 255 wherever a >= b.
				double element = ((src1[index+c] & 0xFF)*255) / src2val;
				if (element>255) element = 255;
				if (element<0) element = 0;
				dst[index+c] = (byte)element;
			}
		}
		pDst.setMat(SDIC_BCSC.SetPixcelData(pSrc1.rows(), pSrc1.cols(), pSrc1.type(), dst));

		return ret;
	}


	private static int MakeCleaningFilter(Mat pSrc, SDIC_MAT_PTR pDst, double filterWidth, double criterion){
		int ret=0;
		Mat tmp = null, tmp2 = null;
		try {

			// Scales so the shorter side becomes criterion, e.g. 4000x3000 becomes about 107x80.
			double scale = criterion / pSrc.size().width;
			if (pSrc.size().height<pSrc.size().width) {
				scale = criterion / pSrc.size().height;
			}
			Size size = new Size(pSrc.size().width*scale, pSrc.size().height*scale);
			tmp = new Mat();
			Imgproc.resize(pSrc, tmp, size);

			// Non-positive or NaN widths fail with -7.
			if (!(filterWidth>0)) throw new SDIC_Exception(-7);

			double ksize;
			if (pSrc.size().height<pSrc.size().width) {
				ksize = tmp.size().height * filterWidth;
			} else {
				ksize = tmp.size().width * filterWidth;
			}
			int ksizex = (int)( ksize );
			// GaussianBlur needs an odd kernel, so 80*0.05=4 becomes 5 and 80*1.0=80 becomes 81.
			if (ksizex % 2 == 0) ksizex += 1;
			tmp2 = new Mat();
			Imgproc.GaussianBlur(tmp, tmp2, new Size(ksizex, ksizex), 0, 0);

			Mat tmpdst = pDst.getMat();
			// Scaling back to source size lets the dodge step pair each filter pixel with its
			// source pixel.
			Imgproc.resize(tmp2, tmpdst, pSrc.size());
			pDst.setMat(tmpdst);
		} catch (SDIC_Exception e) {
			ret = e.mCode;
		} catch (CvException e) {
			ret = -100;
		} catch (Exception e) {
			ret = -400;
		} finally {
			if(tmp != null) tmp.release();
			if(tmp2 != null) tmp2.release();
			// On error the holder's Mat is released, so callers never see a half-built filter.
			if( ret!=0 ) pDst.releaseMat();
		}

		return ret;
	}

	private static void LogMemory(String str){
		Runtime rtime = Runtime.getRuntime();
		float max = (rtime.maxMemory());
		float total = (rtime.totalMemory());
		float free = (rtime.freeMemory());
		Log.d("LogMemory", String.format("max:%.2fMB total:%.2fMB free:%.2fMB used:%.2fMB %s", max/(1024*1024f), total/(1024*1024f),  free/(1024*1024f), (total-free)/(1024*1024f), str));
	}
}
