/*
 * Decodes image files into BMP working files and turns them into thumbnails, previews and print
 * pages, including 2-in-1 and 4-in-1 pages assembled with OpenCV. LoadJpegFile identifies the
 * format, decodes to a BMP in the temp view dir, applies the EXIF turn and records the decoded
 * size. createThumbnailImage, createPreviewImage and createPrintImage_origi then resize through
 * EPImageUtil and delete temp-dir intermediates. createPrintImage instead maps the preview
 * rectangles into print-area units and hands the drawing to ImageAndLayout. The static lock, the
 * stop flag with its cancel file, and the shared src/dst rectangles that rotate reads after
 * createPrintImage_origi fills them are the state the methods share.
 */
package epson.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;

import com.epson.cameracopy.printlayout.ImageAndLayout;

import epson.common.BMPFile;
import epson.common.ExternalFileUtils;
import epson.common.ImageUtil;
import epson.common.Info_paper;
import epson.image.epsonImage;
import epson.print.Util.EPLog;
import epson.print.Util.ImageFormatIdentifier;
import epson.print.Util.Photo;
import epson.print.Util.Utils;
import epson.print.phlayout.BorderedLayoutPosition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

public class EPImageCreator implements CommonDefine{
	/**
	 * Static, so every instance shares one path; each Context constructor overwrites it with its
	 * own temp view dir.
	 */
	private static String CANCEL_FILE_NAME = null;
	/**
	 * Static monitor: thumbnail, preview, createPrintImage_origi and JPEG export run one at a time
	 * across all instances.
	 */
	private static final Object lockObject = new Object();
	/**
	 * Only requestStop sets this and nothing in the class clears it, so once set every later load
	 * on this instance returns early.
	 */
	private volatile boolean mStopREquested;
	private Utils utilFolder;
	private Context mContext = null;
	/**
	 * Does the file-to-file resize, rotation, grayscale conversion and date compositing for the
	 * methods below.
	 */
	EPImageUtil util = new EPImageUtil();
	private static final int EPS_ERR_NONE					= 0;
	/**
	 * Native image helper, used only to read the size of a decoded file when BitmapFactory cannot.
	 */
	private epsonImage mEpsonImage = new epsonImage();
	/**
	 * Crop rectangle in decoded-image pixels; createPrintImage_origi fills it and rotate remaps it
	 * into the turned image, so its value carries between those calls.
	 */
	private Rect src = new Rect(0, 0, 0, 0);
	/**
	 * Destination rectangle in output pixels, filled and used by createPrintImage_origi.
	 */
	private Rect dst = new Rect(0, 0, 0, 0);
	
	static {
		// Loads the OpenCV native library once, when the class is initialised; the Mat, Core and
		// Imgcodecs calls below depend on it.
		System.loadLibrary("opencv_java4");
	}
		
	/**
	 * Leaves mContext null and does not set the cancel file path.
	 */
	EPImageCreator(){
    	utilFolder = new Utils();
    }
    
	public EPImageCreator(Context context) {
		utilFolder = new Utils();
		mContext = context;
		// The cancel file sits in the temp view dir; deleting it right away clears one left over
		// from an earlier stop request.
		CANCEL_FILE_NAME = new File(ExternalFileUtils.getInstance(mContext).getTempViewDir(), "cancel.dat").getPath();
		deleteCancelFile();
	}
	
	/**
	 * Removes the cancel file when the collector finalises the instance.
	 */
	protected void finalize() throws Throwable {
		deleteCancelFile();
	}
	
	/**
	 * Marks the stop both with the flag, which the loaders check between steps, and with the
	 * cancel file on disk.
	 */
	public synchronized void requestStop() {
		mStopREquested = true;
		makeCancelFile();
	}
	
	public synchronized boolean stopRequested() {
		return mStopREquested;
	}
	
	/**
	 * 画像ファイルロード
	 * 
	 * @param epimg          イメージデータ構造体
	 * @param sampling       読み込み倍率
	 * @return               読み込んだファイル名(失敗時はnull)
	 */
	private String LoadJpegFile(EPImage epimg, int sampling) {
		// Checked before any decoding; a pending stop clears loadImageFileName, deletes the cancel
		// file and returns null.
		if(stopRequested()){
			deleteCancelFile();
			return epimg.loadImageFileName = null;
		}
		// Returns null without touching decodeImageFileName, so that field may still hold a path
		// from an earlier call.
		if(epimg.loadImageFileName == null){
			EPLog.w("EPImageCreator", "loadImageFileName is null");
			return null;
		}	
		
		try {
			//識別
			int eformat = ImageFormatIdentifier.identifyImageFormat(epimg.loadImageFileName);
			
			switch(eformat) {

			//BMP
			case 1:
				//BMPファイルのパスコピー
				epimg.decodeImageFileName = epimg.loadImageFileName;
				// A BMP is used in place with no copy; because its path is usually outside the
				// temp view dir, the later startsWith checks keep it from being deleted.
				break;

			//JPEG
			case 3:
				// Decoded file is decode_N.bmp with N = index + 1, shrunk by the sampling factor
				// during conversion.
				epimg.decodeImageFileName = new File(
						ExternalFileUtils.getInstance(mContext).getTempViewDir(),
						"decode_"+(epimg.index+1)+".bmp").getPath();
				// On failure with no stop pending the exception reaches the catch below and the
				// method returns null; after a stop it returns null but leaves decodeImageFileName
				// pointing at the target path.
				if (false == ImageUtil.convertToSRGB(epimg.loadImageFileName, epimg.decodeImageFileName, sampling)) {
					if(!stopRequested()){
						epimg.decodeImageFileName = null;
						throw new IllegalStateException();
					}
					else {
						EPLog.e("EPImageCreator", "EPImageCreator::LoadJpegFile() jpg2bmp stoped.");
						return null;
					}
				}
				
				// Orientation defaults to 0 when the tag is absent; any value other than the three
				// rotations, such as a mirror flag, leaves the decoded file as it is.
				int orientation = new ExifInterface(epimg.loadImageFileName)
						.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
				String inputfname = epimg.decodeImageFileName;
				String outputfname = inputfname;
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						outputfname = new File(ExternalFileUtils.getInstance(mContext).getTempViewDir(), "decode_" + (epimg.index+1) + "_90.bmp").getPath();
						util.rotateR90Image(inputfname,  outputfname);
						break;

					case ExifInterface.ORIENTATION_ROTATE_180:
						outputfname = new File(ExternalFileUtils.getInstance(mContext).getTempViewDir(), "decode_" + (epimg.index+1) + "_180.bmp").getPath();
						util.rotate180Image(inputfname,  outputfname);
						break;

					case ExifInterface.ORIENTATION_ROTATE_270:
						outputfname = new File(ExternalFileUtils.getInstance(mContext).getTempViewDir(), "decode_" + (epimg.index+1) + "_270.bmp").getPath();
						util.rotateR270Image(inputfname,  outputfname);
						break;

					default:
						break;
				}
				// The unrotated decode is deleted only when a rotated copy was written and the
				// decode lies inside the temp view dir.
				if( (orientation==ExifInterface.ORIENTATION_ROTATE_180
						|| orientation==ExifInterface.ORIENTATION_ROTATE_90
						|| orientation==ExifInterface.ORIENTATION_ROTATE_270)
						&& inputfname.startsWith( ExternalFileUtils.getInstance(mContext).getTempViewDir() )
				){
					EPLog.i("createPrintImage", "Delete decorded image : "+inputfname);
					new File( inputfname ).delete();
				}
				epimg.decodeImageFileName = outputfname;
				break;

			//PNG
			case 2:
				//JPEG化
				String jpegFileName = ImageUtil.png2jpeg(mContext, epimg.loadImageFileName,sampling);
				if(stopRequested()){
					deleteCancelFile();
					return null;
				}
				// png2jpeg returns a bare file name, resolved here against the temp view dir.
				String jpegPath = new File(ExternalFileUtils.getInstance(mContext).getTempViewDir(), jpegFileName).getPath();
				
				//JPEG化したファイルをBMP化
				epimg.decodeImageFileName = new File(ExternalFileUtils.getInstance(mContext).getTempViewDir(), "decode_"+(epimg.index+1)+".bmp").getPath();
				if (false == ImageUtil.convertToSRGB(jpegPath, epimg.decodeImageFileName, 1)) {
					if(!stopRequested()){
						epimg.decodeImageFileName = null;
						throw new IllegalStateException();
					}
					else {
						deleteCancelFile();
						return null;
					}
				}
				break;

			//未対応の形式
			default:
				// Unsupported formats return null and leave decodeImageFileName unchanged.
				return null;
			}

			//画像サイズ取得
			BitmapFactory.Options options = new BitmapFactory.Options();
			//画像のメタ情報のみ取得する
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds only the header is read and no pixel memory is allocated;
			// the size comes back in outWidth and outHeight.
			BitmapFactory.decodeFile(epimg.decodeImageFileName, options);
			
			// When BitmapFactory cannot report a positive size, the native helper fills a
			// two-element array with width then height.
			if (options.outWidth > 0 && options.outHeight > 0) {
				epimg.decodeWidth = options.outWidth;
				epimg.decodeHeight = options.outHeight;
			}else {
				//EP_GetImageSize取得
				if (mEpsonImage == null) {
					mEpsonImage = new epsonImage();
				}
				if (mEpsonImage != null) {
					int[] imageSize = new int[2];
					mEpsonImage.epsmpGetImageSize2(epimg.decodeImageFileName,imageSize);
					epimg.decodeWidth = imageSize[0];
					epimg.decodeHeight = imageSize[1];
				}
			}		
		}
		catch(Exception e) {
			e.printStackTrace();
			// Any exception, including the decode failure above, clears loadImageFileName and
			// yields null.
			return epimg.loadImageFileName = null;
		}

		// On success the source name comes back; the decoded path and size are in
		// decodeImageFileName, decodeWidth and decodeHeight.
		return epimg.loadImageFileName;
	}
		
	/**
	 * 縮小画像作成
	 * 
	 * @param epimg         構造体
	 * @param maxWidth      縮小画像幅
	 * @param maxHeight     縮小画像高さ
	 * @return              縮小画像ファイル名
	 */
	public String createThumbnailImage(EPImage epimg, int maxWidth, int maxHeight) {
		// Serialised with the other locked methods, so decodes do not overlap on the shared temp
		// files.
		synchronized(lockObject) {
			EPLog.d("EPImageCreator", "Lcok function by createThumbnailImage().");
			try {
				//縮小画像保存ファイル名が存在する場合は終了
				if(epimg.thumbnailImageFileName != null )
					return epimg.thumbnailImageFileName;
				
				//縮小サンプリング数を求める
				int sampling = 1;
				// Sampling follows the longer requested side. Example: maxWidth 300, maxHeight
				// 200, srcWidth 4000 gives 4000 / 300 = 13, and the truncation keeps the decode at
				// about 307 pixels wide, still at least the target.
				if ( maxWidth > maxHeight ){
					if(epimg.srcWidth > maxWidth)
						sampling = epimg.srcWidth / maxWidth;
				}else{
					if( epimg.srcHeight > maxHeight)
						sampling = epimg.srcHeight / maxHeight;
				}
				if(sampling < 1)
					sampling = 1;
				
				//jpegファイルロード
				LoadJpegFile(epimg, sampling);
				if(stopRequested()){
					deleteCancelFile();
					return null;
				}
				
				if(epimg.decodeImageFileName == null)
					throw new IllegalStateException();
				
				//縮小画像サイズ調整
				int dstWidth;
				int dstHeight;
				// Sizes the thumbnail to cover the whole box while keeping the aspect ratio.
				// Example: 3000x2000 into 160x120 gives height 120 and width 180; 2000x3000 gives
				// width 160 and height 240. A zero decoded size throws ArithmeticException and the
				// catch returns null.
				if ( epimg.decodeWidth > epimg.decodeHeight ) {
					dstHeight = maxHeight;
					dstWidth = epimg.decodeWidth * dstHeight / epimg.decodeHeight;
					if (dstWidth < maxWidth) {
						dstWidth = maxWidth;
						dstHeight = epimg.decodeHeight * dstWidth / epimg.decodeWidth;
					}
					
				}
				else {
					dstWidth = maxWidth;
					dstHeight = epimg.decodeHeight * dstWidth / epimg.decodeWidth;
					if (dstHeight < maxHeight) {
						dstHeight = maxHeight;
						dstWidth = epimg.decodeWidth * dstHeight / epimg.decodeHeight;
					}
				}
				
				//ビットマップ画像に変換
				epimg.thumbnailImageFileName = new File(
						ExternalFileUtils.getInstance(mContext).getTempViewDir(),
						"thumbnail_"+(epimg.index+1)+".bmp").getPath();
				// Both rectangles use inclusive corner coordinates, so the entire decoded image is
				// scaled into the entire output.
				util.resizeImage(
						epimg.decodeImageFileName,
						epimg.thumbnailImageFileName,
						dstWidth,
						dstHeight, 
						0, 0, epimg.decodeWidth-1, epimg.decodeHeight-1, 
						0, 0, dstWidth-1, dstHeight-1);
				
				String inputfname = epimg.decodeImageFileName;
				// A temp decode is deleted and the field nulled, so the next create call decodes
				// again; an input outside the temp dir is kept as decodeImageFileName.
				if( inputfname.startsWith( ExternalFileUtils.getInstance(mContext).getTempViewDir() ) ){
					EPLog.i("createPrintImage", "Delete decorded image : "+inputfname);
					new File( inputfname ).delete();
					inputfname = null;
				}	
				epimg.decodeImageFileName = inputfname;
				
			}
			catch(Exception e) {
				e.printStackTrace();
				// Clearing the name lets a later call try again instead of returning a broken
				// cache.
				epimg.thumbnailImageFileName = null;
			}
			
			return epimg.thumbnailImageFileName;
		}
	}

	/**
	 * プレビュー画像作成
	 * 
	 * @param epimg         構造体
	 * @param maxWidth      プレビュー幅
	 * @param maxHeight     プレビュー高さ
	 * @param colorMode     カラーモード(1:モノクロ)
	 * @param isColorChange trueの場合は既存のプレビュー画像を作り直す
	 * @return              プレビュー画像ファイル名
	 */
	public String createPreviewImage(EPImage epimg, int maxWidth, int maxHeight, 
			int colorMode, boolean isColorChange) {
		synchronized(lockObject) {
			EPLog.d("EPImageCreator", "Lcok function by createPreviewImage().");
			try {
				// isColorChange forces a rebuild even when a preview exists, for example after
				// switching colorMode.
				if( !isColorChange && epimg.previewImageFileName != null )
					return epimg.previewImageFileName;
				
				//縮小サンプリング数を求める
				int sampling = 1;
				if ( maxWidth > maxHeight ){
					if(epimg.srcWidth > maxWidth)
						sampling = epimg.srcWidth / maxWidth;
				}else{
					if( epimg.srcHeight > maxHeight)
						sampling = epimg.srcHeight / maxHeight;
				}
				if(sampling < 1)
					sampling = 1;
				
				LoadJpegFile(epimg, sampling);
				if(stopRequested()){
					deleteCancelFile();
					return null;
				}
				
				if(epimg.decodeImageFileName == null)
					throw new IllegalStateException();
				
				// プレビュー画像のサイズ計算
				int dstWidth;
				int dstHeight;
				// Same cover-the-box sizing as the thumbnail. Example: 4000x3000 into 400x300
				// gives 400x300, and 3000x4000 gives 400x533.
				if ( epimg.decodeWidth > epimg.decodeHeight ) {
					dstWidth = maxHeight * epimg.decodeWidth / epimg.decodeHeight;
					dstHeight = maxHeight;
					if (dstWidth < maxWidth) {
						dstWidth = maxWidth;
						dstHeight = epimg.decodeHeight * dstWidth / epimg.decodeWidth;
					}
				} else {
					dstHeight = epimg.decodeHeight * maxWidth / epimg.decodeWidth;
					dstWidth = maxWidth;
					if (dstHeight < maxHeight) {
						dstHeight = maxHeight;
						dstWidth = epimg.decodeWidth * dstHeight / epimg.decodeHeight;
					}
				}
				
				//グレースケール変換(1:モノクロ)
				if( colorMode == 1 ){
					String inputfname = epimg.decodeImageFileName;
					String outputfname = new File(
							ExternalFileUtils.getInstance(mContext).getTempViewDir(),
							"preview_"+(epimg.index+1)+"_gray.bmp").getPath();
					util.color2grayscale(inputfname, outputfname);
					if( inputfname.startsWith( ExternalFileUtils.getInstance(mContext).getTempViewDir() ) ){
						EPLog.i("createPrintImage", "Delete decorded image : "+inputfname);
						new File( inputfname ).delete();
					}	
					epimg.decodeImageFileName = outputfname;
				}
				
				//縮小画像生成
				epimg.previewImageFileName = new File(
						ExternalFileUtils.getInstance(mContext).getTempViewDir(),
						"preview_"+(epimg.index+1)+".bmp").getPath();
				util.resizeImage(
						epimg.decodeImageFileName,
						epimg.previewImageFileName,
						dstWidth,
						dstHeight,
						0, 0, epimg.decodeWidth-1, epimg.decodeHeight-1,
						0, 0, dstWidth-1, dstHeight-1);
				
				String inputfname = epimg.decodeImageFileName;
				if( inputfname.startsWith( ExternalFileUtils.getInstance(mContext).getTempViewDir() ) ){
					EPLog.i("createPrintImage", "Delete decorded image : "+inputfname);
					new File( inputfname ).delete();
					inputfname = null;
				}	
				epimg.decodeImageFileName = inputfname;
				
				// The preview size recorded here is what createPrintImage_origi divides by to get
				// the decoded-to-preview ratio.
				epimg.previewWidth = dstWidth;
				epimg.previewHeight = dstHeight;
			}
			catch(Exception e) {
				e.printStackTrace();
				return epimg.previewImageFileName = null;
			}
			
			return epimg.previewImageFileName;
		}
	}
	
	public String createPrintImage(Context context, EPImage epImage, int printquality, int maxWidth, int maxHeight, 
									int paperSize, int printType, int layout, int colorMode, 
									int dateFormat, boolean isFullAuto, boolean rotate180Degrees, int printside) {
		
		// Turns degrees into quarter turns 0 to 3; for example 450 gives 1, and -90 gives -1 & 3 =
		// 3.
		int exifRotate = convertRotationValue(epImage.rotate);
		int[] area = null;
		// printType 4 takes the caller's size as the print area; other types look it up, and
		// rotate180Degrees swaps its width and height.
		if(printType == 4){
			area = new int[]{ maxWidth, maxHeight};
		}
		else{
	    	area = getPrintAreaSize(mContext, paperSize, printType, layout);
	    	if(rotate180Degrees){
	    		int tmp = area[0];
	    		area[0] = area[1];
	    		area[1] = tmp;
	    	}
		}
		// Print-area units per preview pixel, used to scale every preview rectangle below.
		double rate = getPrintParPreviewRate(epImage, exifRotate, area);
		ImageAndLayout ial = new ImageAndLayout();
		ial.setLayoutAreaSize(area[0], area[1]);
		// Returns width, height, x and y of the image in print-area units, already adjusted for
		// the quarter turn.
		double[] layoutVals = getLayoutValues(exifRotate, epImage, rate, printside, printType);
		ial.setLayout(layoutVals[0], layoutVals[1], layoutVals[2], layoutVals[3], exifRotate);
		ial.setOrgFileName(epImage.loadImageFileName);
		
		// Same N.bmp name in the print dir that createPrintImage_origi writes, so both paths
		// overwrite one file per index.
		String decodeFilename = getPrintFilename(mContext, epImage.index);
		ial.setOpenCvExifRotationCancel(false);
		// colorMode 1:モノクロ
		ial.createPrintData(decodeFilename, colorMode == 1, new int[]{ maxWidth, maxHeight }, 0);
		// Set before writeDate, which composites the date onto this file.
		epImage.decodeImageFileName = decodeFilename;
		
		// 日付書き込み(0:日付なし)
		if(dateFormat != 0){
			String strDateTime = Photo.getDateTimeSystem(epImage.getOriginalFileName(),dateFormat);
			// printType 1 marks borderless, which makes writeDate use its larger corner inset.
			boolean isBorderless = (printType == 1) ? true : false;
			writeDate(epImage, maxWidth, maxHeight, strDateTime, printquality, isBorderless, colorMode);
		}
		
		return decodeFilename;
	}
	
	private double getPrintParPreviewRate(EPImage epImage, int exifRotate, int[] printAreaSize){
		// For an odd quarter turn the preview paper height lines up with the print width,
		// otherwise with the print height. Example: area 2000x3000, no turn, preview paper height
		// 600 gives rate 3000 / 600 = 5.0; a zero height gives an infinite rate.
		int previewTargetSize = (exifRotate&0x01)==0x01? printAreaSize[0]: printAreaSize[1];
		double d = (epImage.previewPaperRectBottom - epImage.previewPaperRectTop);
		double ret = (double)previewTargetSize / d;
		return ret;
	}
	
	private int convertRotationValue(int rotate){
		// Integer division drops any remainder, so 100 degrees counts as one quarter turn.
		return (rotate / 90) & 3;
	}
	
	private double[] getLayoutValues(int exifRotate, EPImage epImage, double rate, int printside, int printType){
		// For turns of 90 or 270 the preview width and height trade places. Offsets are measured
		// from the paper edge that becomes top-left after the turn; case 1, for example, uses the
		// distance from the image bottom to the paper bottom as x. Example: no turn, rate 5, image
		// left 30, paper left 10 gives x = 100.
		double[] ret = new double[4];
		// 画像サイズ
		if( exifRotate == 0 || exifRotate == 2 ){
			ret[0] = (epImage.previewImageRectRight - epImage.previewImageRectLeft ) *rate;
			ret[1] = (epImage.previewImageRectBottom - epImage.previewImageRectTop ) *rate;
		}else{
			ret[0] = (epImage.previewImageRectBottom - epImage.previewImageRectTop ) *rate;
			ret[1] = (epImage.previewImageRectRight - epImage.previewImageRectLeft )  *rate;
		}
		// 画像位置
		switch(exifRotate){
		case 0: 
			ret[2] = (epImage.previewImageRectLeft   - epImage.previewPaperRectLeft ) * rate;
			ret[3] = (epImage.previewImageRectTop    - epImage.previewPaperRectTop  ) * rate;
			break;
		case 1: 
			ret[2] = (- epImage.previewImageRectBottom + epImage.previewPaperRectBottom ) * rate;
			ret[3] = (epImage.previewImageRectLeft   - epImage.previewPaperRectLeft )  * rate;
			break;
		case 2: 
			ret[2] = (- epImage.previewImageRectRight  + epImage.previewPaperRectRight ) * rate; 
			ret[3] = (- epImage.previewImageRectBottom + epImage.previewPaperRectBottom ) * rate;
			break;
		case 3: 
			ret[2] = (epImage.previewImageRectTop    -   epImage.previewPaperRectTop) * rate; 
			ret[3] = (-epImage.previewImageRectRight + epImage.previewPaperRectRight)  * rate;
			break;
		}
	
		// 両面・フチなし印刷時、奇数インデックスの画像は縦位置をずらす
		if( printside == 1 && printType == 1 && (epImage.index % 2) != 0 ){
			// Odd indexes in a two-sided (printside 1) borderless (printType 1) job move up by 28
			// print-area units.
			ret[3] -= 28;
		}
		
		return ret;
	}
	
	private int[] getPrintAreaSize(Context context, int paperSize, int printType, int layout){
		int[] ret = null;
		
		// 1:フチなし
		if( printType == 1 ){
			ret = new int[2];
			Info_paper info = Info_paper.getInfoPaper(context, paperSize);
			ret[0] = info.getPaper_width_boderless();
			ret[1] = info.getPaper_height_boderless();
		}else{
			BorderedLayoutPosition blp = new BorderedLayoutPosition();
			ret = blp.getPrintSize(context, paperSize, layout);
		}
		
		return ret;
	}
	
	private String getPrintFilename(Context context, int nextIndex){
		return new File( ExternalFileUtils.getInstance(context).getPrintDir(), (nextIndex+1)+".bmp" ).getPath();
	}
	
	public String createMultiPrintImage(
			Context context, 
			int printLayout, 
			int printDPI, 
			EPImageList epImageList, 
			int nPageNo, 
			int maxWidth, 
			int maxHeight, 
			int paperSize, 
			int colorMode, 
			int dateFormat, 
			int desRot,
			boolean rotate180Degrees,
			int printside)
	{
		ArrayList<EPImage> epList = new ArrayList<EPImage>();
		// Paper orientation comes from the first image, so the list must hold at least one entry.
		boolean isPaperLandScape = epImageList.get(0).isPaperLandScape;
		// White canvas of maxHeight rows by maxWidth columns, three 8-bit channels, with every
		// value set to 255.
		Mat mat = new Mat(maxHeight, maxWidth, CvType.CV_8UC3) ;
		mat.setTo(Scalar.all(255d));
		
		int nIndex = 0;
		Rect layoutSize = null;
		
		boolean isMatLandscape = maxWidth > maxHeight;
		
		// Per the comments 65536 is 2-in-1 and 131072 or 262144 is 4-in-1; nIndex is the first
		// image on the page, e.g. page 2 of 4-in-1 starts at 8. Only these codes produce a cell
		// rectangle.
		switch(printLayout){
		case 65536:		// 2in1
			nIndex = nPageNo * 2;
			layoutSize = Info_paper.getRect_2in1(maxWidth, maxHeight, printDPI, true);
			break;
		case 131072:	// 4in1
		case 262144:	// 4in1
			nIndex = nPageNo * 4;
			layoutSize = Info_paper.getRect_4in1(maxWidth, maxHeight, printDPI, true);
			break;
		default:
			nIndex = 0;
			layoutSize = null;
			break;
		}
		
		// Cell orientation is compared with each image's paper orientation below.
		boolean isRectLandscape = layoutSize.width() > layoutSize.height();
		
		multiLoop:
		while (true) {
			EPImage epImage = null;
			try {
				epImage = epImageList.get(nIndex);
				if( epImage == null )
					break;
			} catch (Throwable e) {
				break;
			}
			// An image whose orientation differs from the cell gets 270 degrees on a landscape
			// sheet or 90 on a portrait one; the added angle stays on the EPImage after the call.
			if( (epImage.isPaperLandScape) != isRectLandscape ){
				if(isMatLandscape){
					epImage.rotate += 270;
				}
				else{
					epImage.rotate += 90;
				}
			}
			
			// Each image is drawn at cell size with printType 2 (bordered area lookup); printDPI
			// goes in as the quality that picks the date font size.
			epImage.decodeImageFileName = createPrintImage(
					context, 
					epImage, 
					printDPI, 
					layoutSize.width(), 
					layoutSize.height(), 
					paperSize, 
					2, 
					printLayout,
					colorMode, 
					dateFormat, 
					false, 
					rotate180Degrees,
					printside);
			if( epImage.decodeImageFileName == null )
				break;
			
			int nLayout = 0;
			switch(printLayout){
			// 2-in-1 puts even indexes top-left and odd ones bottom-right; the page ends after the
			// odd one. layoutPrintImage deletes each cell file after copying it.
			case 65536:
				switch(nIndex % 2){
				case 0: MakeMultiPrintImage.layoutPrintImage(mat, epImage.decodeImageFileName, 0); break;
				case 1: MakeMultiPrintImage.layoutPrintImage(mat, epImage.decodeImageFileName, 3); break;
				}
				if( nIndex % 2 == 1 )
					break multiLoop;
				break;
			case 131072:
			case 262144:
				// 4-in-1 asks calcLayout4in1 for the corner; the page ends after the image whose
				// index mod 4 is 3.
				nLayout = MakeMultiPrintImage.calcLayout4in1(printLayout, isMatLandscape, isPaperLandScape, nIndex % 4);
				MakeMultiPrintImage.layoutPrintImage(mat, epImage.decodeImageFileName, nLayout);
				if( nIndex % 4 == 3)
					break multiLoop;
			}
			
			nIndex++;
		}
		
		// The page goes to multi_P.bmp (P = page + 1) in the print dir, and the native Mat is
		// freed right after.
		String strMulti = new File( ExternalFileUtils.getInstance(context).getPrintDir(), "multi_"+(nPageNo+1)+".bmp" ).getPath();
		Imgcodecs.imwrite(strMulti, mat);
		mat.release();
		EPImage epimg = null;
		// With no extra turn the page path is returned directly; otherwise rotate writes a turned
		// copy in the temp dir named after the page number.
		if(desRot%360 == 0){
			epimg = new EPImage();
			epimg.decodeImageFileName = strMulti;
		}
		else{
			epimg = new EPImage(strMulti, nPageNo);
			epimg.rotate = desRot;
			epimg.decodeImageFileName = strMulti;
			rotate(epimg, maxWidth, maxHeight);
		}
		
		return epimg.decodeImageFileName;
	}
	
	/**
	 * Crops the part of the decoded image that the preview paper covers and resizes it into
	 * maxWidth x maxHeight, padding where the paper extends past the image.
	 */
	public String createPrintImage_origi(Context context, EPImage epimg, int printquality, int maxWidth, int maxHeight, 
									int paperSize, int printType, int colorMode, int dateFormat, boolean isFullAuto) {
		synchronized(lockObject) {
			EPLog.d("EPImageCreator", "Lcok function by createPrintImage().");
			try {
				int sampling = 1;
				if ( maxWidth > maxHeight ){
					if(epimg.srcWidth > maxWidth)
						sampling = epimg.srcWidth / maxWidth;
				}else{
					if( epimg.srcHeight > maxHeight)
						sampling = epimg.srcHeight / maxHeight;
				}
				if(sampling < 1)
					sampling = 1;
				
				//jpegファイルロード
				LoadJpegFile(epimg, sampling);
				if(stopRequested()){
					deleteCancelFile();
					return null;
				}
				
				if(epimg.decodeImageFileName == null)
					throw new IllegalStateException();
				
				// ネイティブリサイザ実解像度計算
				float rate = Math.max((float)epimg.decodeWidth / (float)epimg.previewWidth,
						(float)epimg.decodeHeight / (float)epimg.previewHeight);
				Rect dstRect = null;
				int dstPadTop = 0;
				int dstPadLeft = 0;
				int dstPadBottom = 0;
				int dstPadRight = 0;
				// Reuses the fields dst and src; rotate later reads src, so it must be filled
				// first.
				dstRect = dst;
				dstRect.left = 0;
				dstRect.top = 0;
				dstRect.right = 0;
				dstRect.bottom = 0;
				Rect srcRect = null;
				srcRect = src;
				srcRect.left = 0;
				srcRect.top = 0;
				srcRect.right = 0;
				srcRect.bottom = 0;
				// Where the paper's top-left falls in image-preview coordinates; a negative value
				// means the paper starts before the image and becomes padding. Example: paper left
				// 10, image left 30 gives -20, so dstPadLeft 20 and src.left 0.
				srcRect.left = (int)(epimg.previewPaperRectLeft - epimg.previewImageRectLeft);
				srcRect.top = (int)(epimg.previewPaperRectTop - epimg.previewImageRectTop);
				
				// 補正する
				if(srcRect.left < 0) {
					dstPadLeft = -srcRect.left;
					srcRect.left = 0;
				}
				if(srcRect.top < 0) {
					dstPadTop = -srcRect.top;
					srcRect.top = 0;
				}
				
				float scaleX = 1;
				
				// 画像表示エリアから右端下端の計算
				if (epimg.previewPaperRectRight <= epimg.previewImageRectRight) {
					//-------------------------------
					// プレビュー用紙の右端が画像表示の右端以下の場合
					//-------------------------------
					srcRect.right = (int)(epimg.previewPaperRectRight - epimg.previewImageRectLeft);
				}
				else {
					//-------------------------------
					// プレビュー用紙の右端が画像表示の右端以上の場合
					// 画像表示用紙の差分の長さ
					//-------------------------------
					srcRect.right = (int)(epimg.previewImageRectRight - epimg.previewImageRectLeft);
					dstPadRight = (int)(epimg.previewPaperRectRight - epimg.previewImageRectRight);
				}
				if (epimg.previewPaperRectBottom <= epimg.previewImageRectBottom) {
					//-------------------------------
					// プレビュー用紙の下端が画像表示の下端以下の場合
					//-------------------------------
					srcRect.bottom = (int)(epimg.previewPaperRectBottom - epimg.previewImageRectTop);
				}
				else {
					//-------------------------------
					// プレビュー用紙の下端が画像表示の下端以上の場合
					// 画像表示用紙の差分の長さ
					//-------------------------------
					srcRect.bottom = (int)(epimg.previewImageRectBottom - epimg.previewImageRectTop);
					dstPadBottom = (int)(epimg.previewPaperRectBottom - epimg.previewImageRectBottom);
				}
				//---------------------------------
				// プレビュー座標から原寸座標に変える
				//---------------------------------
				srcRect.left /= epimg.scaleFactor;
				srcRect.top  /= epimg.scaleFactor;
				srcRect.right /= epimg.scaleFactor;
				srcRect.bottom /= epimg.scaleFactor;
				// 原寸座標からネイティブリサイザ画像掲載エリアの座標変換
				srcRect.left *= rate;
				srcRect.top *= rate;
				srcRect.right *= rate;
				srcRect.bottom *= rate;
				
				// Overshoot past the last column is split evenly into left and right padding,
				// converted back to preview units. Example: right 1510 on a 1500-wide image, rate
				// 5 gives 11 / 2 / 5 = 1 on each side.
				if(srcRect.right > epimg.decodeWidth-1) {
					int value = (int)( (float)(srcRect.right - epimg.decodeWidth + 1) / 2.0f / rate );
					dstPadLeft += value;
					dstPadRight += value;
					srcRect.right = epimg.decodeWidth-1;
				}
				if(srcRect.bottom > epimg.decodeHeight-1) {
					int value = (int)( (float)(srcRect.bottom - epimg.decodeHeight + 1) / 2.0f / rate );
					dstPadTop += value;
					dstPadBottom += value;
					srcRect.bottom = epimg.decodeHeight - 1;
				}
				// リサイザ画像と内部出力画像との縦横比補正のためのX、Y軸倍率
				scaleX = (float)maxWidth / (float)(epimg.previewPaperRectRight - epimg.previewPaperRectLeft+1);
				if( epimg.rotate%360==270 || epimg.rotate%360==90){
					scaleX = (float)maxHeight / (float)(epimg.previewPaperRectRight - epimg.previewPaperRectLeft+1);
					
					int temp;
					temp = dstPadTop;
					dstPadTop = dstPadLeft;
					dstPadLeft = temp;
					
					temp = dstPadRight;
					dstPadRight = dstPadBottom;
					dstPadBottom = temp;
				}
				// Inclusive destination rectangle, inset from the output edges by the scaled
				// padding.
				dstRect.left = (int)(scaleX * dstPadLeft);
				dstRect.top  = (int)(scaleX * dstPadTop);
				dstRect.right  = (int)(maxWidth - 1 - (scaleX * dstPadRight));
				dstRect.bottom = (int)(maxHeight - 1 - (scaleX * dstPadBottom));
				
				//-----------------------------------------
				// 印刷エリア補正
				//-----------------------------------------
				if ( printType == 1 ) {
					float ratePaperEpimgW = 0;
					Info_paper info = Info_paper.getInfoPaper(mContext, paperSize);
					int topMargin = -info.getTopMargin();
					int leftMargin = -info.getLeftMargin();
					int bottomMargin = -info.getBottomMargin();
					int rightMargin = -info.getRightMargin();
					
					ratePaperEpimgW = isFullAuto					// オートリサイズ時
							? (float)srcRect.width() / (info.getPaper_width_boderless()-1)
							: (float)srcRect.width() / dstRect.width();
							
					topMargin = (int)(topMargin * ratePaperEpimgW);
					leftMargin = (int)(leftMargin * ratePaperEpimgW);
					bottomMargin = (int)(bottomMargin * ratePaperEpimgW);
					rightMargin = (int)(rightMargin * ratePaperEpimgW);
					srcRect.top -= topMargin;
					srcRect.left  -= leftMargin;
					srcRect.bottom += bottomMargin;
					srcRect.right  += rightMargin;
				}
				// Clamps every edge into the decoded image so the resizer never reads outside it.
				srcRect.left 	= Math.max(0, Math.min(srcRect.left,	(epimg.decodeWidth-1)) );
				srcRect.top 	= Math.max(0, Math.min(srcRect.top,		(epimg.decodeHeight-1)) );
				srcRect.right 	= Math.max(0, Math.min(srcRect.right,	(epimg.decodeWidth-1)) );
				srcRect.bottom 	= Math.max(0, Math.min(srcRect.bottom,	(epimg.decodeHeight-1)) );
								
				// 画像の回転を正す
				String inputfname = epimg.decodeImageFileName;
				// rotate turns the decoded file and remaps src into the turned image; it also
				// reduces rotate mod 360, so a 360 turn writes nothing and the input is not
				// deleted.
				rotate(epimg, maxWidth, maxHeight);
				if( epimg.rotate != 0 
				 && inputfname.startsWith( ExternalFileUtils.getInstance(mContext).getTempViewDir() )
				){
					EPLog.i("createPrintImage", "Delete decorded image : "+inputfname);
					new File( inputfname ).delete();
				}
				
				//グレースケール変換(1:モノクロ)
				if( !isFullAuto && (colorMode==1) ) {
					inputfname = epimg.decodeImageFileName;
					String outputfname = new File(
							ExternalFileUtils.getInstance(mContext).getTempViewDir(),
							"print_"+(epimg.index+1)+"_gray.bmp").getPath();
					util.color2grayscale(inputfname, outputfname);
					if( inputfname.startsWith( ExternalFileUtils.getInstance(mContext).getTempViewDir() ) ){
						EPLog.i("createPrintImage", "Delete decorded image : "+inputfname);
						new File( inputfname ).delete();
					}
					epimg.decodeImageFileName = outputfname;
				}//グレースケール変換
				
				// リサイザ実行
				String outputfname = new File(ExternalFileUtils.getInstance(mContext).getPrintDir(), (epimg.index+1)+".bmp" ).getPath();
				// The crop src is scaled into dst inside a maxWidth x maxHeight output in the
				// print dir.
				util.resizeImage(epimg.decodeImageFileName, outputfname, maxWidth, maxHeight,
						srcRect.left,
						srcRect.top,
						srcRect.right,
						srcRect.bottom,
						dstRect.left,
						dstRect.top,
						dstRect.right,
						dstRect.bottom);

				if( epimg.decodeImageFileName.startsWith( ExternalFileUtils.getInstance(mContext).getTempViewDir() ) ){
					EPLog.i("createPrintImage", "Delete decorded image : "+epimg.decodeImageFileName);
					new File( epimg.decodeImageFileName ).delete();
				}
				
				// リサイザの画像保存ファイル名を原寸画像保存ファイル名にコピーする
				epimg.decodeImageFileName = outputfname;
				
				// 日付書き込み(0:日付なし)
				if(dateFormat != 0){
					String strDateTime = Photo.getDateTimeSystem(epimg.getOriginalFileName(),dateFormat);
					writeDate(epimg, maxWidth, maxHeight, strDateTime, printquality, printType == 1, colorMode);
				}
			}//try
			
			catch(Exception e) {
				e.printStackTrace();
				// Any failure clears decodeImageFileName so callers such as the multi-page loop
				// stop.
				return epimg.decodeImageFileName = null;
			}
			
			return epimg.decodeImageFileName;
		}
	}
	
	/**
	 * Same page assembly as createMultiPrintImage, but each cell comes from the cropping
	 * createPrintImage_origi, which takes the lock per image.
	 */
	public String createMultiPrintImage_org(
			Context context, 
			int printLayout, 
			int printDPI, 
			EPImageList epImageList, 
			int nPageNo, 
			int maxWidth, 
			int maxHeight, 
			int paperSize, 
			int colorMode, 
			int dateFormat, 
			int desRot)
	{
		ArrayList<EPImage> epList = new ArrayList<EPImage>();
		boolean isPaperLandScape = epImageList.get(0).isPaperLandScape;
		Mat mat = new Mat(maxHeight, maxWidth, CvType.CV_8UC3) ;
		mat.setTo(Scalar.all(255d));
		
		int nIndex = 0;
		Rect layoutSize = null;
		
		boolean isMatLandscape = maxWidth > maxHeight;
		
		switch(printLayout){
		case 65536:		// 2in1
			nIndex = nPageNo * 2;
			layoutSize = Info_paper.getRect_2in1(maxWidth, maxHeight, printDPI, true);
			break;
		case 131072:	// 4in1
		case 262144:	// 4in1
			nIndex = nPageNo * 4;
			layoutSize = Info_paper.getRect_4in1(maxWidth, maxHeight, printDPI, true);
			break;
		default:
			nIndex = 0;
			layoutSize = null;
			break;
		}
		
		boolean isRectLandscape = layoutSize.width() > layoutSize.height();
		
		multiLoop:
		while (true) {
			EPImage epImage = null;
			try {
				epImage = epImageList.get(nIndex);
				if( epImage == null )
					break;
			} catch (Throwable e) {
				break;
			}
			if( (epImage.isPaperLandScape) != isRectLandscape ){
				if(isMatLandscape){
					epImage.rotate += 270;
				}
				else{
					epImage.rotate += 90;
				}
			}
			
			epImage.decodeImageFileName = createPrintImage_origi(
					context, 
					epImage, 
					printDPI, 
					layoutSize.width(), 
					layoutSize.height(), 
					paperSize, 
					2, 
					colorMode, 
					dateFormat, 
					false);
			// createPrintImage_origi returns null on failure or stop, which ends the page early.
			if( epImage.decodeImageFileName == null )
				break;
			
			int nLayout = 0;
			switch(printLayout){
			case 65536:
				switch(nIndex % 2){
				case 0: MakeMultiPrintImage.layoutPrintImage(mat, epImage.decodeImageFileName, 0); break;
				case 1: MakeMultiPrintImage.layoutPrintImage(mat, epImage.decodeImageFileName, 3); break;
				}
				if( nIndex % 2 == 1 )
					break multiLoop;
				break;
			case 131072:
			case 262144:
				nLayout = MakeMultiPrintImage.calcLayout4in1(printLayout, isMatLandscape, isPaperLandScape, nIndex % 4);
				MakeMultiPrintImage.layoutPrintImage(mat, epImage.decodeImageFileName, nLayout);
				if( nIndex % 4 == 3)
					break multiLoop;
			}
			
			nIndex++;
		}
		
		String strMulti = new File( ExternalFileUtils.getInstance(context).getPrintDir(), "multi_"+(nPageNo+1)+".bmp" ).getPath();
		Imgcodecs.imwrite(strMulti, mat);
		mat.release();
		EPImage epimg = null;
		if(desRot%360 == 0){
			epimg = new EPImage();
			epimg.decodeImageFileName = strMulti;
		}
		else{
			epimg = new EPImage(strMulti, nPageNo);
			epimg.rotate = desRot;
			epimg.decodeImageFileName = strMulti;
			rotate(epimg, maxWidth, maxHeight);
		}
		
		return epimg.decodeImageFileName;
	}
	
	public int createJpegImage(EPImage epimg, int quality) {
		int result = 0;
		synchronized(lockObject) {
			try {
				epsonImage tmp = new epsonImage();
				// The output keeps the source file's base name with a .jpg extension in the print
				// dir; e.g. /a/IMG_1.png becomes IMG_1.jpg. A path with no dot makes substring
				// throw, giving -1.
				String fName = epimg.loadImageFileName.substring(epimg.loadImageFileName.lastIndexOf('/')+1);
				String outFName = new File( ExternalFileUtils.getInstance(mContext).getPrintDir(), fName ).getPath();
				int lastDot = outFName.lastIndexOf('.');
				outFName = outFName.substring(0, lastDot) + ".jpg";
				
				// The converter's status is returned as is, and decodeImageFileName moves to the
				// JPEG path whatever that status is.
				result = tmp.bmp2Jpg2(epimg.decodeImageFileName, outFName);
				epimg.decodeImageFileName = outFName;
			}
			catch (Exception e) {
				e.printStackTrace();
				epimg.decodeImageFileName = null;
				result = -1;
			}
		}
		return result;
	}
	
	String rotate(EPImage epimg, int dstWidth, int dstHeight) {
		
		String outputfname =  epimg.decodeImageFileName;

		// Named from the angle before the mod-360 reduction, so 450 gives rotate_450_N.bmp.
		String rSaveFNameTemp = new File( 
				ExternalFileUtils.getInstance(mContext).getTempViewDir(), 
				"rotate_"+epimg.rotate+"_"+(epimg.index+1)+".bmp" ).getPath();
		
		// Java's remainder keeps the sign, so a negative angle stays negative, skips the swaps and
		// remap below, and goes to rotateImage unchanged.
		epimg.rotate %= 360;
		
		if(epimg.rotate == 0) {
			// A zero turn writes nothing and returns the current path.
			return epimg.decodeImageFileName;
		}
		
		// The sizes are swapped first so the remap below and later callers see the dimensions of
		// the turned image.
		if (epimg.rotate == 90 || epimg.rotate == 270) {
			// 回転角度が90or270度の場合縦横入れ替え
			int nTmp;
			
			nTmp = epimg.decodeWidth;
			epimg.decodeWidth = epimg.decodeHeight;
			epimg.decodeHeight = nTmp;
			
			nTmp = epimg.previewWidth;
			epimg.previewWidth = epimg.previewHeight;
			epimg.previewHeight = nTmp;
		}
		
		// Remaps the crop rectangle into the turned image. Example: a 180 turn with decodeWidth
		// 1000 maps left 100, right 399 to left 600, right 899.
		switch (epimg.rotate) {
		case 90:
			int srcMinY = this.src.left;
			this.src.left = epimg.decodeWidth-1 - this.src.bottom;
			this.src.bottom = this.src.right;
			this.src.right = epimg.decodeWidth-1 - this.src.top;
			this.src.top = srcMinY;
			break;
		case 180:
			int nTmpW = this.src.left;
			this.src.left = epimg.decodeWidth-1 - this.src.right;
			this.src.right = epimg.decodeWidth-1 - nTmpW;
			nTmpW = this.src.top;
			this.src.top = epimg.decodeHeight-1 - this.src.bottom;
			this.src.bottom = epimg.decodeHeight-1 - nTmpW;
			break;
		case 270:
			int srcMinX = this.src.left;
			this.src.left = this.src.top;
			this.src.top = epimg.decodeHeight-1 - this.src.right;
			this.src.right = this.src.bottom;
			this.src.bottom = epimg.decodeHeight-1 - srcMinX;
			break;
		default:
			break;
		}

		// The input file is not deleted here; callers remove it when it lies in the temp dir.
		util.rotateImage(outputfname, rSaveFNameTemp, epimg.rotate);
		epimg.decodeImageFileName = rSaveFNameTemp;
		
		return epimg.decodeImageFileName;
	}
	
	public String writeDate(EPImage epimg, int maxWidth, int maxHeight, String strDateTime, int nQuality, boolean isBorderlessPrint, int colorMode) {
		int left = 0;
		int top = 0;
		
		// The date is first drawn into its own small BMP, date_N.bmp in the print dir.
		String rSaveFNameTemp = new File(
				ExternalFileUtils.getInstance(mContext).getPrintDir(),
				"date_"+(epimg.index+1)+".bmp" ).getPath();
		int fontSize = getFontSize(nQuality);
		
		try{
			if(strDateTime == null){
				throw new Exception();
			}
			
			// Width is estimated as character count times font size. Example: 10 characters at
			// quality 8 (size 33) gives a 330x33 strip.
			int width = strDateTime.length() * fontSize;
			int height = fontSize;
			EPLog.v("drawTextToImage", "font_size=" + fontSize + " width=" + width + " height=" + height );
			// An empty string gives width 0; the exception is caught and the image comes back
			// without a date.
			if(!(0 < width && 0 < height))
				throw new Exception();
			
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			// Orange text in colour mode 0, black otherwise, each with a black shadow offset 2,2.
			if (colorMode == 0){
				p.setColor(Color.rgb(226, 102, 10));	//Orange
			} else {
				p.setColor(Color.BLACK);	//BLACK
			}

			p.setShadowLayer(1, 2, 2, Color.BLACK);
			p.setTextSize(fontSize);
			// Right alignment makes the x passed to drawText the right end of the text.
			p.setTextAlign(Paint.Align.RIGHT);
			EPLog.i("drawTextToImage", "strDateTime = " + strDateTime);
			
			
			int[] pixels = new int[width * height];
			for(int i = 0 ; i < pixels.length ; i++){
				pixels[i] = Color.WHITE;
			}
			
			//白地のイメージに日付を描画する
			Bitmap bitmap_temp = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
			if(bitmap_temp != null){
				pixels = null;
			} else {
				throw new Exception();
			}
			
			Bitmap bitmap_draw = bitmap_temp.copy( Bitmap.Config.ARGB_8888 , true);
			if(bitmap_draw == null){
				throw new Exception();
			}
			bitmap_temp.recycle();
			
			Canvas canvas = new Canvas(bitmap_draw);			
			Paint.FontMetrics fm = p.getFontMetrics();
			// The extra height of the font box beyond the font size, used as the inset from the
			// right and bottom edges.
			float chrHeight = fm.descent - fm.ascent - fontSize;
			
			canvas.drawText(strDateTime, width - chrHeight, height - chrHeight, p);
			
			//描画済みの画像をコピー
			Bitmap bitmap = bitmap_draw.copy( Bitmap.Config.ARGB_8888 , false);
			if(bitmap == null){
				throw new Exception();
			}
			bitmap_draw.recycle();
			
			//ファイルに保存
			BMPFile bmpfile = new BMPFile();
			bmpfile.saveBitmap(rSaveFNameTemp, bitmap, bitmap.getWidth(), bitmap.getHeight());
			String inputfname = epimg.decodeImageFileName;
			String outputfname = new File(
					ExternalFileUtils.getInstance(mContext).getPrintDir(),
					"date2_"+(epimg.index+1)+".bmp" ).getPath();
			// Places the strip in the corner that ends up bottom-right after the page turn,
			// turning the strip to match; borderless prints use the larger insets. An angle other
			// than 0, 90, 180 or 270 leaves it unturned at 0,0.
			switch (epimg.rotate) {
				case 0:
					//日付オフセットの計算
					left = maxWidth - bitmap.getWidth() - 1;
					top = maxHeight - bitmap.getHeight() - 1;
					if(isBorderlessPrint){
						left = maxWidth - bitmap.getWidth() - 79;
						top = maxHeight - bitmap.getHeight() - 115;
					}
					break;
					
				case 180:
		 			//日付オフセットの計算
					top = 0;
					left = 0;
					if(isBorderlessPrint){
						left = 78;
						top = 114;
					}
		 			
		 			util.rotate180Image(rSaveFNameTemp, outputfname);
					rSaveFNameTemp = outputfname;
					break;
					
				case 270:
					left = maxWidth - bitmap.getHeight() - 1;
					top = 0;
					if(isBorderlessPrint){
						left = maxWidth - bitmap.getHeight() - 79;
						top = 82;
					}
					//イメージの回転
					util.rotateR270Image(rSaveFNameTemp, outputfname);
					rSaveFNameTemp = outputfname;
					break;
					
				case 90:
					left = 0;
					top = maxHeight - bitmap.getWidth() - 1;
					if(isBorderlessPrint){
						left = 78;
						top = maxHeight - bitmap.getWidth() - 115;
					}
					//イメージの回転
					util.rotateR90Image(rSaveFNameTemp, outputfname);
					rSaveFNameTemp = outputfname;
					break;
			}
			
			//イメージの合成
			util.writeDate(inputfname, rSaveFNameTemp, left, top);
			epimg.decodeImageFileName = inputfname;
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// 戻り値
		return epimg.decodeImageFileName;
	}
	
	/**
	 * キャンセルファイル作成
	 */
	private synchronized void makeCancelFile(){
		// ファイル作成
		try {
			// createNewFile just returns false when the file already exists, so repeated stop
			// requests are harmless.
			new File(CANCEL_FILE_NAME).createNewFile();
			EPLog.d("EPImageCreator", "EPImageCreator::makeCancelFile() create cancel file done.");
		}
		catch(IOException e) {
			EPLog.e("EPImageCreator", "error. can not create cancel_file. " + e);
		}
	}

	/**
	 * キャンセルファイルの削除
	 */
	private synchronized void deleteCancelFile() {
		// ファイル削除
		try {
			new File(CANCEL_FILE_NAME).delete();
		}
		catch(SecurityException e) {
			EPLog.e("EPImageCreator", e.toString());
		}
	}
		
	// 文字の描画サイズの決定
	private int getFontSize(int nQuality){
		// Quality 4, 8 and 16 give sizes 16, 33 and 66; any other value gives 40.
		switch(nQuality) {
		case 4:
			return 16;

		case 8:
			return 33;

		case 16:
			return 66;
		}
		return 40;
	}

	public static int getPrintAreaResolution(int printquality, int printlayout) {
		// Quality 0 or 1 always gives 1; otherwise layout 1, 2 and 4 give 4, 8 and 16, and
		// anything else gives 1.
		if((printquality==0) || (printquality==1)) {
			return 1;
		}
		else {
			switch(printlayout) {
				case 1:
					return 4;
				case 2:
					return 8;
				case 4:
					return 16;
			}
		}

		return 1;
	}
	
	static class MakeMultiPrintImage{
		public static final int LAYOUT_TOPLEFT    = 0;	// 左上
		public static final int LAYOUT_TOPRIGHT	  = 1;	// 右上
		public static final int LAYOUT_BUTTOMLEFT = 2;	// 左下
		public static final int LAYOUT_BUTTOMRIGHT= 3;	// 右下
		
		/**
		 * Copies a cell image into the matching corner of the page; submat shares the page's
		 * memory, so the copy lands in the canvas. The cell must fit inside the page, and its file
		 * is deleted afterwards.
		 */
		static void layoutPrintImage(Mat dst, String sFileName, int layout){
			Mat matRoi;
			Mat matSrc = Imgcodecs.imread(sFileName, Imgcodecs.IMREAD_UNCHANGED);
			switch(layout){
			case LAYOUT_TOPLEFT:
				matRoi = dst.submat(0, matSrc.rows(), 0, matSrc.cols());
				break;
			case LAYOUT_TOPRIGHT:
				matRoi = dst.submat(0, matSrc.rows(), dst.cols() - matSrc.cols(), dst.cols());
				break;
			case LAYOUT_BUTTOMLEFT:
				matRoi = dst.submat(dst.rows() - matSrc.rows(), dst.rows(), 0, matSrc.cols());
				break;
			case LAYOUT_BUTTOMRIGHT:
				matRoi = dst.submat(dst.rows() - matSrc.rows(), dst.rows(), dst.cols() - matSrc.cols(), dst.cols());
				break;
			default:
				matRoi = null;
				break;
			}
			matSrc.copyTo(matRoi);
			matRoi.release();
			matSrc.release();
			
			new File(sFileName).delete();
		}
		
		/**
		 * Holds the reading order in a 2x2 table and finds the cell whose value equals index.
		 * Layout 131072 fills rows first (0 TL, 1 TR, 2 BL, 3 BR); 262144 fills columns first (0
		 * TL, 1 BL, 2 TR, 3 BR).
		 */
		static int calcLayout4in1(int printLayout, boolean isMatLandscape, boolean isPaperLandScape, int index) {
			int layout = LAYOUT_TOPLEFT;	// default
			
			Mat  matLayout = new Mat(2, 2, CvType.CV_8UC1, Scalar.all(0)); // 4in1固定
			Mat  matLayoutFlipped = null; // 4in1固定
			
			switch(printLayout){
			case 131072:
				matLayout.put(0, 0, new double[]{ LAYOUT_TOPLEFT			});
				matLayout.put(0, 1, new double[]{ LAYOUT_TOPRIGHT			});
				matLayout.put(1, 0, new double[]{ LAYOUT_BUTTOMLEFT			});
				matLayout.put(1, 1, new double[]{ LAYOUT_BUTTOMRIGHT		});break;
			case 262144:
				matLayout.put(0, 0, new double[]{ LAYOUT_TOPLEFT			});
				matLayout.put(0, 1, new double[]{ LAYOUT_BUTTOMLEFT			});
				matLayout.put(1, 0, new double[]{ LAYOUT_TOPRIGHT			});
				matLayout.put(1, 1, new double[]{ LAYOUT_BUTTOMRIGHT		});break;
			}
			
			matLayoutFlipped = new Mat();
			// A landscape canvas with portrait paper transposes the table and reverses its rows;
			// [[0,1],[2,3]] becomes [[1,3],[0,2]], so index 0 lands bottom-left. The reverse case
			// reverses columns instead, giving [[2,0],[3,1]].
			if( isMatLandscape == true && isPaperLandScape == false ){
				matLayoutFlipped = matLayout.t();
				Core.flip(matLayoutFlipped, matLayoutFlipped, 0);
			}else if( isMatLandscape == false && isPaperLandScape == true ){
				matLayoutFlipped = matLayout.t();
				Core.flip(matLayoutFlipped, matLayoutFlipped, 1);
			}else{
				matLayoutFlipped = matLayout.clone();
			}
			matLayout.release();
			matLayout = null;
			
			// An index not in the table leaves row and column at 0, which maps to top-left.
			int outLayout[] = new int[2];
			loop:
			for(int row = 0 ; row < matLayoutFlipped.rows() ; row++){
				for(int col = 0 ; col < matLayoutFlipped.cols() ; col++){
					if( ((int)matLayoutFlipped.get(row, col)[0]) == index ){
						outLayout[0] = row;
						outLayout[1] = col;
						break loop;
					}
				}
			}
			
			matLayoutFlipped.release();
			matLayoutFlipped = null;
			
			if( outLayout[0] == 0 ){
				if( outLayout[1] == 0 ){
					layout = LAYOUT_TOPLEFT;
				}
				else if( outLayout[1] == 1 ){
					layout = LAYOUT_TOPRIGHT;
				}
			}
			else if( outLayout[0] == 1 ){
				if( outLayout[1] == 0 ){
					layout = LAYOUT_BUTTOMLEFT;
				}
				else if( outLayout[1] == 1 ){
					layout = LAYOUT_BUTTOMRIGHT;
				}
			}
			
			return layout;
		}
	};
}
