/*
 * Static helpers for the memory-card screens: extension-based image type checks through MimeType,
 * the current printer's IP, validation of a name used to write to the card, screen-on window
 * flags, and file length.
 */
package com.epson.memcardacc;

import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import epson.common.MimeType;
import epson.common.Utils;
import epson.print.MyPrinter;

import java.io.File;

public class MemcardUtil {

	/**
	 * True only when the extension maps to MimeType.IMAGE_TYPE; a null path, a missing extension
	 * or an unmapped type gives false.
	 */
	public static boolean isJpegFile(String fullPath){
		boolean ret = false;

		if(fullPath == null){
			return ret;
		}
		
		String ext = Utils.getExtention(fullPath);
		if(ext == null){
			return ret;
		}

		String extLower = Utils.getExtType(ext);
		if(extLower == null){
			return ret;
		}
		
		if (MimeType.toMimeType(extLower) == MimeType.IMAGE_TYPE) {
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Same steps as isJpegFile, but HEIF and HEIC types are also accepted.
	 */
	public static boolean isJpegOrHeif(String fullPath){
		boolean ret = false;

		if(fullPath == null){
			return ret;
		}
		
		String ext = Utils.getExtention(fullPath);
		if(ext == null){
			return ret;
		}

		String extLower = Utils.getExtType(ext);
		if(extLower == null){
			return ret;
		}
		
		if (MimeType.toMimeType(extLower) == MimeType.IMAGE_TYPE
				|| MimeType.toMimeType(extLower) == MimeType.IMAGE_TYPE_HEIF
				|| MimeType.toMimeType(extLower) == MimeType.IMAGE_TYPE_HEIC
				) {
			ret = true;
		}
		
		return ret;
	}
	
	public static String getPrinterIpAddress(Context context){
		
		String ip = MyPrinter.getCurPrinter(context).getIp();
		
		if(ip == null){
			return "";
		}
		
		return ip;
	}
	
	/*
	 * メモリーカードに書き込むファイル名に使用してはならない文字が含まれていないか、
	 * 判定する。
	 * その他、'.'１つなど在り得ない文字指定などをチェック
	 */
	public static boolean  checkFileName(String fileName){
		// Rejects names that act as paths: ".", "..", "", a leading or trailing "/", an ending
		// "/.." or any "/../". "a/../b" fails, "dir/p.jpg" passes. A null name passes the equals
		// tests and throws NullPointerException at startsWith.
		boolean ret = true;
		
		if(".".equals(fileName) || "..".equals(fileName) || "".equals(fileName)){
			return false;
		}
		
		//'/'で始まる場合はPrefixがあると考えられるのでNG
		if(fileName.startsWith("/")){
			return false;
		}
		
		//'/'が最後の文字の場合'/'で終わる文字列はパスになるので不正
		if(fileName.endsWith("/")){
			return false;
		}
		
		//"/.." で終わる文字列
		if(fileName.endsWith("/..")){
			return false;
		}
		
		//"/../"の文字を含むものはNG
		if(fileName.lastIndexOf("/../") >= 0){
			return false;
		}
		
		return ret;
	}
	
	public static void keepScreenOn(Window window){
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static void clearKeepScreenOn(Window window){
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static long getFileLength(String fullPath){
		File file = new File(fullPath);
		// File.length gives 0 when the file does not exist.
		return file.length();
	}


}
