package epson.print.phlayout;

import com.epson.cameracopy.printlayout.ImageAndLayout;

import epson.common.ExternalFileUtils;
import epson.print.EPImage;
import epson.print.IprintApplication;

import java.io.File;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Produces preview bitmaps that cover a requested preview size, keeping the source aspect ratio.
 */
public class AltImageProcessing {

	/**
	 * get preview Image
	 *
	 * Scales the loaded image to cover the preview size, then stores it in a file.
	 *
	 * if preview image already created and isOnPreview is false, then no operation.
	 *
	 * EPImage member changed decodeImageFileName, previewImageFileName, decodeWidth, decodeHeight, previewWidth, previewHeight
	 *
	 * @param image
	 * @param previewWidth
	 * @param previewHeight
	 * @param layout
	 * @param isOnPreview
	 * @return path of preview image file, or null on failure
	 */
	public String createPreviewImage(EPImage image, int previewWidth, int previewHeight, int layout, boolean isOnPreview) {
		// create preview only once
		if(!isOnPreview && null != image.previewImageFileName){
			return image.previewImageFileName;
		}

		// This check comes after the cached-path return, so a cached preview is returned even for
		// a non-positive size.
		if(0 >= previewWidth || 0 >= previewHeight) throw new IllegalArgumentException("width x height <" + previewWidth + "," + previewHeight + ">");

		// Clear previous preview information.
		image.decodeImageFileName = null;
		// The image fields are cleared before any step that can fail, so a null return leaves
		// previewImageFileName null and the next call rebuilds the preview.
		image.previewImageFileName = null;
		image.decodeWidth = 0;
		image.decodeHeight = 0;

		int imageSize[] = getImageSize(image.loadImageFileName);
		if(0 >= imageSize[0] || 0 >= imageSize[1]) return null;

		int targetSize[] = { previewWidth, previewHeight };
		int gaiSetuSize[] = getGaisetsuSize(targetSize, imageSize);
		if(0 >= gaiSetuSize[0] || 0 >= gaiSetuSize[1]) return null;

		String tmpPreviewFileName = getPreviewImageFileName(image.index);

		// Only layout id 1 is passed as isStillAlign; every other layout passes false.
		localResizeFile(tmpPreviewFileName, image.loadImageFileName, gaiSetuSize, (layout == 1));

		int previewImageSize[] = getImageSize(tmpPreviewFileName);
		if(0 >= previewImageSize[0] || 0 >= previewImageSize[1]) return null;

		// Though it is set according to the processing start in the setOpenCvExifRotationCancel, real size is put in image.decodeWidth, image.decodeHeight.
		image.decodeWidth = previewImageSize[0];
		image.decodeHeight = previewImageSize[1];
		image.previewWidth = previewImageSize[0];
		image.previewHeight = previewImageSize[1];

		image.previewImageFileName = tmpPreviewFileName;

		return tmpPreviewFileName;
	}

	private void localResizeFile(String printDataFileName, String orgFileName, int[] targetImageSize, boolean isStillAlign) {
		int[] orgImageSize = getImageSize(orgFileName);

		ImageAndLayout iAL = new ImageAndLayout();
		iAL.setOrgFileName(orgFileName);
		iAL.setLayoutAreaSize(orgImageSize[0], orgImageSize[1]);
		iAL.setLayout(orgImageSize[0], orgImageSize[1], 0.0, 0.0, 0);
		iAL.setOpenCvExifRotationCancel(false);
		iAL.createPrintData(printDataFileName, isStillAlign, targetImageSize, 0);
	}

	/**
	 * Scales by the larger ratio so the result covers the target, truncated toward zero. Example:
	 * target 100x100 and original 200x400 give ratios 0.5 and 0.25, so the result is 100x200.
	 */
	public int[] getGaisetsuSize(int[] targetImageSize, int[] orgImageSize) {
		double widthRatio = (double) targetImageSize[0] / orgImageSize[0];
		double heightRatio = (double) targetImageSize[1] / orgImageSize[1];
		int[] outSize = new int[2];

		if (widthRatio > heightRatio) {
			outSize[0] = targetImageSize[0];
			outSize[1] = (int) (widthRatio * orgImageSize[1]);
        } else {
			outSize[0] = (int) (heightRatio * orgImageSize[0]);
			outSize[1] =targetImageSize[1];
		}

		return outSize;
	}

	public int[] getImageSize(String filename) {

		int[] imageSize = new int[2];
		// imread returns an empty Mat for an unreadable file, giving 0x0, which callers treat as
		// failure.
		Mat mat = Imgcodecs.imread(filename, Imgcodecs.IMREAD_UNCHANGED);
		Size size = mat.size();
		mat.release();
		imageSize[0] = (int) size.width;
		imageSize[1] = (int) size.height;

		return imageSize;
	}

	/**
	 * index is zero-based, so index 0 gives preview_1.bmp. The same index always overwrites the
	 * same file.
	 */
	public String getPreviewImageFileName(int index){
		return new File(ExternalFileUtils.getInstance(IprintApplication.getInstance()).getTempViewDir(),
		"preview_" + (index + 1) + ".bmp").getPath();
	}

}
