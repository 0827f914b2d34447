/*
 * Describes a document size taken from a paper id. The pixel size comes from Info_paper's 360 dpi
 * table rescaled to the requested dpi. The name comes from MediaInfo.PaperSize unless the stored
 * name is the passport name, and the unit is inferred from that name. AutoManuscriptSize extends
 * it and overrides all four adapter methods.
 */
package com.epson.cameracopy.printlayout;

import android.content.Context;
import android.graphics.Point;

import com.epson.mobilephone.common.escpr.MediaInfo;

import epson.common.Info_paper;
import epson.print.R;

class IdManuscriptSize implements ManuscriptSize.ManuscriptTypeAdapter {
	protected DocumentSizeInfo mDocumentSizeInfo;
	
	public IdManuscriptSize(DocumentSizeInfo documentSizeInfo) {
		mDocumentSizeInfo = documentSizeInfo;
	}
	
	/**
	 * 纸张大小ID 转换为DPI单位的值
	 * @param paperId 纸张大小ID
	 * @return 以Native的大小(360dpi)表示的纸张大小数据 (pixel)
	 */
	public static Point get360DpiPaperSizeById(final int paperId) {
		Point size = new Point();
		
		Info_paper paperSize = Info_paper.get360DpiPaperSizeInfo(paperId);
		// An unknown paper id yields (0, 0) rather than null.
		if (paperSize == null) {
			return size;
		}
		size.x = paperSize.getPaper_width();
		size.y = paperSize.getPaper_height();
		return size;
	}
	
	protected static Point getDpiPaperSizeById(final int paperId, final int resolution) {
		Point size = get360DpiPaperSizeById(paperId);
		// A resolution of 0 or 360 keeps the native size; otherwise it scales with half-up
		// rounding, so 3600 px at 300 dpi becomes 3000.
		if (resolution != 360 && resolution != 0) {
			size.x = (int)(size.x * (double)resolution / 360.0 + 0.5);
			size.y = (int)(size.y * (double)resolution / 360.0 + 0.5);
		}
		return size;
	}

	@Override
	public Point getBasePixelSize(int dpi) {
		return getDpiPaperSizeById(mDocumentSizeInfo.getPaperId(), dpi);
	}
	
	@Override
	public String getSizeName(Context context) {
		String sizeName;
		// The passport entry keeps its own name, compared ignoring case, instead of the paper id
		// lookup.
		if (mDocumentSizeInfo.getDocSizeName(context).equalsIgnoreCase(context.getString(R.string.papersize_passport))) {
			sizeName =mDocumentSizeInfo.getDocSizeName(context);
		} else {
			sizeName=context.getString( new MediaInfo.PaperSize().getStringId(mDocumentSizeInfo.getPaperId()) );
		}
		return sizeName;
	}

	@Override
	public int getUnitType(Context context) {
		// A name ending in "in" plus optional trailing spaces, such as "4 x 6 in", reports inch;
		// anything else reports mm.
		return getSizeName(context).matches(".*in *$") ? DocumentSizeInfo.SCALE_TYPE_INCH : DocumentSizeInfo.SCALE_TYPE_MM;
	}

	@Override
	public boolean displayLength() {
		// ture-20xx.mm / false-1.xin
		return false;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact class check means an AutoManuscriptSize never equals an IdManuscriptSize.
		if (getClass() != obj.getClass())
			return false;
		IdManuscriptSize other = (IdManuscriptSize) obj;
		if (mDocumentSizeInfo == null) {
			if (other.mDocumentSizeInfo != null)
				return false;
		} else if (!mDocumentSizeInfo.equals(other.mDocumentSizeInfo))
			return false;
		return true;
	}
}
