/*
 * Describes the automatic document size, whose pixel size is paper id 0 from the 360 dpi table
 * scaled to the requested dpi, and whose unit follows the device locale.
 */
package com.epson.cameracopy.printlayout;

import android.content.Context;
import android.graphics.Point;

import epson.print.R;

import java.util.Locale;

class AutoManuscriptSize extends IdManuscriptSize {

	public AutoManuscriptSize(DocumentSizeInfo documentSizeInfo) {
		super(documentSizeInfo);
	}

	@Override
	public Point getBasePixelSize(int dpi) {
		return IdManuscriptSize.getDpiPaperSizeById(0, dpi);
	}

	@Override
	public int getUnitType(Context context) {
		// Only a US or CA country, in two- or three-letter form, gives inch, so en_CA gives inch
		// and ja_JP keeps mm.
		int unitType = DocumentSizeInfo.SCALE_TYPE_MM; //既定の単位-mm
		String countryCode = Locale.getDefault().getCountry();
		// 米国・カナダでは単位はinch
		if ("US".equals(countryCode) || "USA".equals(countryCode) || "CA".equals(countryCode) || "CAN".equals(countryCode) ) {
			unitType = DocumentSizeInfo.SCALE_TYPE_INCH; //inch
		}
		return unitType;
	}
	@Override
	public String getSizeName(Context context) {
		return context.getString(R.string.papersize_auto);
	}
	
	@Override
	public boolean displayLength() {
		return true;
	}
}
