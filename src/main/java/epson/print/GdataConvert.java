/*
 * Decides whether a document is small enough to convert by applying a size limit to each document
 * family, and returns one of the result codes. One overload takes a file path and classifies it by
 * extension. The other takes a content Uri and classifies it by MIME type. Types outside the three
 * families are never size-checked.
 */
package epson.print;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import epson.common.Utils;

import java.io.File;

public class GdataConvert{

	/**
	 * The limits are in megabytes and are compared against a fractional size, so a 10.5 MB
	 * document exceeds the limit of 10.
	 */
	public static final int GD_MAXSIZE_DOCUMENT = 10;
	public static final int GD_MAXSIZE_SPREDSHEET = 20;
	public static final int GD_MAXSIZE_PRESENTATION = 10;

	/**
	 * The result codes run consecutively from 100 (CONVERT_OK) to 108 (AUTH_FAILED).
	 */
	private static final int BASE = 100;
	public static final int CONVERT_OK = BASE;  // success
	public static final int CONVERT_FAIL = BASE +1;// failure
	public static final int INTERNET_PROBLEM =BASE +2;	// Network problems
	public static final int CONVERT_CANCEL = BASE +3;	// Convert cancel
	public static final int FAIL_SIZEOVER_DOC = BASE +4;	// FAIL_SIZE_DOC
	public static final int FAIL_SIZEOVER_SPR = BASE +5;	// FAIL_SIZEOVER_SPR
	public static final int FAIL_SIZEOVER_PPT = BASE +6;	// FAIL_SIZEOVER_PPT
	public static final int AUTH_RECOVERABLE = BASE +7;
	public static final int AUTH_FAILED = BASE +8;

	/**
	 * check file size
	 *
	 * Checks the file size (MB) against the limit for its document type.
	 */
	public static int checkFileSize(String uri) {
		// Bytes are divided by 1048576 to get megabytes. For example, 15728640 bytes gives 15.0,
		// which fails as a .doc (limit 10) but passes as an .xls (limit 20). A missing file has
		// length 0 and so passes the size check.
		float fileSizeBig = (float) (new File(uri).length() / 1048576.0);
		String extention = Utils.getExtention(uri);
		
		// A path with no extension fails outright, while an unrecognised extension falls through
		// to CONVERT_OK.
		if ((extention == null) || (extention.length() == 0)) {
			return CONVERT_FAIL;
		} else if (
				   (extention.equalsIgnoreCase(".doc")) || 
				   (extention.equalsIgnoreCase(".docx")) ||
			   	   (extention.equalsIgnoreCase(".rtf"))){
			if (fileSizeBig > GD_MAXSIZE_DOCUMENT) {
				return FAIL_SIZEOVER_DOC;
			}
		} else if ((extention.equalsIgnoreCase(".xls")) || 
				   (extention.equalsIgnoreCase(".xlsx")) ||
			   	   (extention.equalsIgnoreCase(".csv"))){
			if (fileSizeBig > GD_MAXSIZE_SPREDSHEET) {
				return FAIL_SIZEOVER_SPR;
			}
		} else if ((extention.equalsIgnoreCase(".ppt")) || 
				   (extention.equalsIgnoreCase(".pptx"))){
			if (fileSizeBig > GD_MAXSIZE_PRESENTATION) {
				return FAIL_SIZEOVER_PPT;
			}
		}
		return CONVERT_OK;
	}

	public static int checkFileSize(Uri uri,Context context){
		// The size is read from the OpenableColumns.SIZE column of the first row that the resolver
		// returns, before the MIME type is checked.
		Cursor c = context.getContentResolver().query(uri, null, null, null, null);
		int index = c.getColumnIndex(OpenableColumns.SIZE);
		
		c.moveToFirst();
		float fileSizeBig = (float)(c.getLong(index) / 1048576.0);
		
		String mine = context.getContentResolver().getType(uri);
		// A null or empty MIME type fails outright, while an unrecognised type falls through to
		// CONVERT_OK, as in the path-based overload.
		if ((mine == null) || (mine.length() == 0)) {
			return CONVERT_FAIL;
		} else if (
				   (mine.equalsIgnoreCase("application/msword")) || 
				   (mine.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) ||
			   	   (mine.equalsIgnoreCase("text/rtf"))){
			if (fileSizeBig > GD_MAXSIZE_DOCUMENT) {
				return FAIL_SIZEOVER_DOC;
			}
		} else if ((mine.equalsIgnoreCase("application/vnd.ms-excel")) || 
				   (mine.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) ||
			   	   (mine.equalsIgnoreCase("text/comma-separated-values"))){
			if (fileSizeBig > GD_MAXSIZE_SPREDSHEET) {
				return FAIL_SIZEOVER_SPR;
			}
		} else if ((mine.equalsIgnoreCase("application/vnd.ms-powerpoint")) || 
				   (mine.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.presentation"))){
			if (fileSizeBig > GD_MAXSIZE_PRESENTATION) {
				return FAIL_SIZEOVER_PPT;
			}
		}
		return CONVERT_OK;
	}
}
