/*
 * Turns a user-defined document size into pixels and display data. The constructor copies width,
 * height and scale id from a DocumentSizeInfo, and getBasePixelSize converts the copied lengths
 * through lengthToPixel at the requested dpi. Unit, name and the pixel conversion read the scale
 * id from the held DocumentSizeInfo at call time, not from the copied mScale.
 */
package com.epson.cameracopy.printlayout;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;

/**
 * ユーザが作成したカスタムのサイズを記憶する
 */
class CustomManuscriptSize implements ManuscriptSize.ManuscriptTypeAdapter {
	private double mWidth;
	private double mHeight;
	private int mScale;
	private DocumentSizeInfo mDocumentSizeInfo;
	
	public CustomManuscriptSize(DocumentSizeInfo documentSizeInfo) {
		mDocumentSizeInfo =documentSizeInfo;
		mWidth  =mDocumentSizeInfo.getWidth();
		mHeight =mDocumentSizeInfo.getHeight();
		mScale  =mDocumentSizeInfo.getScaleId();
	}
	
	@Override
	public Point getBasePixelSize(int dpi) {
		int width = 0;
		int height = 0;
		width = lengthToPixel(mWidth,dpi);
		height= lengthToPixel(mHeight,dpi);
		return new Point(width, height);
	}

	@Override
	public int getUnitType(Context context) {
		// Any scale id other than inch, including unknown values, reports mm.
		return mDocumentSizeInfo.getScaleId() == DocumentSizeInfo.SCALE_TYPE_INCH ? DocumentSizeInfo.SCALE_TYPE_INCH : DocumentSizeInfo.SCALE_TYPE_MM;
	}

	@Override
	public boolean displayLength() {
		// ture-20xx.mm / false-1.xin
		return true;
	}
	
	@Override
	public String getSizeName(Context context) {
		return mDocumentSizeInfo.getDocSizeName(context);
	}
	
	/**
	 * カスタムの長さを目的の解像度におけるサイズに変換する
	 * @param length カスタムの単位に関係なく入力する
	 * @param resolution 求めたい解像度
	 * @return 目的の解像度におけるピクセル単位の長さと戻る
	 */
	protected int lengthToPixel(final double length, final int resolution) {
		int ret;
		switch (mDocumentSizeInfo.getScaleId()) {
			case DocumentSizeInfo.SCALE_TYPE_MM:		
				// Converts at 25.4 mm per inch with half-up rounding: 210 mm at 300 dpi gives
				// 2480.3 + 0.5, truncated to 2480.
				ret = (int)( (length*resolution)/25.4 + 0.5);
				break;
			case DocumentSizeInfo.SCALE_TYPE_INCH:		
				// Inch lengths scale directly: 8.5 in at 300 dpi gives 2550.
				ret = (int)( (length*resolution) + 0.5);
				break;
			default:
				// An unrecognised scale id yields a zero pixel length.
				ret = 0;
		}
		return ret;
	}
	
	public PointF getCustomDocumentSize(Context context) {
		return new PointF((float)mWidth, (float)mHeight);
	}

	/**
	 * Equality needs the same class, an equal DocumentSizeInfo (which compares names only), and
	 * bit-identical width, height and copied scale id.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CustomManuscriptSize other = (CustomManuscriptSize) obj;
		if (mDocumentSizeInfo == null) {
			if (other.mDocumentSizeInfo != null)
				return false;
		} else if (!mDocumentSizeInfo.equals(other.mDocumentSizeInfo))
			return false;
		if (Double.doubleToLongBits(mHeight) != Double
				.doubleToLongBits(other.mHeight))
			return false;
		if (mScale != other.mScale)
			return false;
		if (Double.doubleToLongBits(mWidth) != Double
				.doubleToLongBits(other.mWidth))
			return false;
		return true;
	}
}
