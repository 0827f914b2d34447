/*
 * Classifies an image file as BMP, PNG, JPEG or unknown. It first uses the MIME type that
 * BitmapFactory reports when it reads only the bounds, and only when that yields unknown does it
 * ask BmpFileInfo to parse the file as a BMP.
 */
package epson.print.Util;

import android.graphics.BitmapFactory;

public class ImageFormatIdentifier {
	
	public static final int FILE_FORMAT_UNKNOWN = 0;
	public static final int FILE_FORMAT_BMP = 1;
	public static final int FILE_FORMAT_PNG = 2;
	public static final int FILE_FORMAT_JPEG = 3;
	
	
	public static int identifyImageFormat(String filepath) {
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Bounds-only decoding fills outMimeType without allocating any pixels.
		opts.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFile(filepath, opts);
		
		int format = mimeTypeToInt(opts);
		if (format != FILE_FORMAT_UNKNOWN) {
			return format;
		}
		
		return localIdentifyImageFormat(filepath);
	}

	public static int mimeTypeToInt(BitmapFactory.Options opts) {
		if (opts != null){
			if (opts.outMimeType != null) {
				String mime = opts.outMimeType;
				
				// The comparisons ignore case, and any other MIME type maps to unknown.
				if ("image/bmp".equalsIgnoreCase(mime)) {
					return FILE_FORMAT_BMP;
				}
				if ("image/png".equalsIgnoreCase(mime)) {
					return FILE_FORMAT_PNG;
				}
				if ("image/jpeg".equalsIgnoreCase(mime)) {
					return FILE_FORMAT_JPEG;
				}
				
			}
		}
		return FILE_FORMAT_UNKNOWN;
	}
	
	public static int localIdentifyImageFormat(String filepath) {
		boolean isBmp = false;
		BmpFileInfo bmpfi = new BmpFileInfo();
		// Only BMP is tried here, so a PNG or JPEG that BitmapFactory couldn't read stays unknown.
		if ( bmpfi.readParams(filepath) ) {
			isBmp = true;
		}
		
		if (isBmp) {
			return FILE_FORMAT_BMP;
		} else {
			return FILE_FORMAT_UNKNOWN;
		}
	}

}
