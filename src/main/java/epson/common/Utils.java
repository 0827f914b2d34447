/*
 * Static helpers for a print app: typed SharedPreferences access, file copying and deletion,
 * bitmap decoding with downsampling, SDK-dependent network checks, non-cancelable dialog builders,
 * filename-to-MIME mapping, and calls into the ESC/P-R printer library for error texts and admin
 * login. The methods share no fields; the only shared state is what they persist, such as the
 * "DeviceInfo" preference that getRemoteOperationUUID reads and writes through getPrefString and
 * savePref. Extension handling is one chain: getSuffix finds the text after the last dot,
 * getExtention adds a leading dot, and getExtType lowercases it and maps it to a MIME string.
 * getMimeType, checkMimeType, isPhotoFile and the convert checks all build on that chain.
 */
package epson.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.escpr.EPS_READYPRINTINFO;
import com.epson.mobilephone.common.escpr.EscprLib;
import com.google.android.gms.common.GoogleApiAvailability;

import epson.print.EPPrinterManager;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.widgets.CustomTitleAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.Locale;
import java.util.UUID;

public class Utils {
	/**
	 * Log tag used only by isEnableMobileData.
	 */
	private static String TAG = "epson.common.Utils";

/**
 * Private constructor, so callers outside the class cannot create instances.
 */
private Utils() {
}

// Save integer data to Preference
public static void savePref(Context context, String pref_name, String keyvalue, int datavalue) {
	// commit() writes synchronously and blocks the calling thread until the value reaches disk,
	// unlike apply().
	SharedPreferences preference = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = preference.edit();
	editor.putInt(keyvalue, datavalue);
	editor.commit();
}

// Save String data to Preference
public static void savePref(Context context, String pref_name, String keyvalue, String datavalue) {
	SharedPreferences preference = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = preference.edit();
	editor.putString(keyvalue, datavalue);
	editor.commit();
}

// Save Boolean data to Preference
public static void savePref(Context context, String pref_name, String keyvalue, boolean datavalue) {
	SharedPreferences preference = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = preference.edit();
	editor.putBoolean(keyvalue, datavalue);
	editor.commit();
}

// return Preference string value
public static String getPrefString(Context context, String pref_name, String keyvalue) {
	SharedPreferences preference = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
	// A missing key yields "", which getRemoteOperationUUID uses to detect that no UUID has been
	// stored yet.
	return preference.getString(keyvalue, "");
}

// return Preference integer value
public static int getPrefInt(Context context, String pref_name, String keyvalue) {
	SharedPreferences preference = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
	// A missing key yields 0, which cannot be told apart from a stored 0.
	return preference.getInt(keyvalue, 0);
}

// return Preference boolean value
public static boolean getPrefBoolean(Context context, String pref_name, String keyvalue) {
	SharedPreferences preference = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
	// A missing key yields false.
	return preference.getBoolean(keyvalue,false);
}

public static Bitmap decodeFile(File dstfile, int viewdpi, boolean lowmem) throws FileNotFoundException, OutOfMemoryError, IOException {
	// Forwards to the two-argument overload, using viewdpi as the target pixel size.
	return decodeFile(dstfile, viewdpi);
}

public static void copyFile(File src, File dst) throws IOException {
	// FileOutputStream without append truncates dst, so an older, longer file leaves no trailing
	// bytes. transferFrom copies inChannel.size() bytes starting at position 0 in one call.
	// Closing each channel also closes its stream.
	if(!dst.exists()){
		dst.createNewFile();
	}

	FileChannel inChannel = null;
	FileChannel outChannel = null;
	try {
		inChannel = new FileInputStream(src).getChannel();
		outChannel = new FileOutputStream(dst).getChannel();
		outChannel.transferFrom(inChannel, 0, inChannel.size());
	} finally {
		if (inChannel != null) {
			inChannel.close();
		}
		if (outChannel != null) {
			outChannel.close();
		}
	}
}

//This method will give appropriate rescaled bitmap to avoid out of memory exception while loading images in android.
public static Bitmap decodeFile(File f, int pixelorig) throws FileNotFoundException, OutOfMemoryError {
	//Decode image size
	BitmapFactory.Options o = new BitmapFactory.Options();
	// The first pass decodes only the header. It returns no bitmap but fills outWidth and
	// outHeight.
	o.inJustDecodeBounds = true;

	BitmapFactory.decodeFile(f.getAbsolutePath(), o);
	//Find the correct scale value.
	final int REQUIRED_SIZE=pixelorig;
	int width_tmp=o.outWidth, height_tmp=o.outHeight;
	// Worked example: a 3000x2000 image with pixelorig 800 gives max(3000/800+1, 2000/800+1) =
	// max(4, 3) = 4. BitmapFactory may round inSampleSize down to a power of two, so a computed 3
	// acts as 2. pixelorig must not be zero, because the integer division would throw
	// ArithmeticException.
	int scale=Math.max(width_tmp / REQUIRED_SIZE+1,height_tmp / REQUIRED_SIZE+1);
	// With a positive pixelorig the expression is already at least 1. This guard only matters for
	// negative values: pixelorig -1 on a 3000-wide image gives -2999.
	if (scale<1){			//scale is at least 1
		scale=1;
	}

	//Decode with inSampleSize
	BitmapFactory.Options o2 = new BitmapFactory.Options();
	o2.inJustDecodeBounds = false;
	o2.inSampleSize=scale;

	// The second pass does the real decode at the reduced size. It returns null if the file cannot
	// be decoded as an image.
	return BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
}

/*
 *	decode Bitmap from File with scaling
 *		File dstfile			source file
 *		int scale				scale
 *	return
 *		Bitmap bitmap			Bitmap data
 */
public static Bitmap decodeFileByScale(File srcfile, int scale) throws FileNotFoundException, OutOfMemoryError{

	BitmapFactory.Options options = new BitmapFactory.Options();
	// The caller's scale is used directly as inSampleSize, and BitmapFactory treats any value of 1
	// or less as 1.
	options.inSampleSize = scale;

	// FileNotFoundException is thrown here, before the try, so nothing needs closing. An
	// IOException from close() in the finally block is ignored.
	FileInputStream fis = new FileInputStream(srcfile);

	try {
		return BitmapFactory.decodeStream(fis, null, options);
	} finally {
		try {
			fis.close();
		} catch (IOException e) {
		}
	}
}

/*
 *	decode Bitmap from File with optional parameter values
 *		File srcfile
 *		BitmapFactory.Options options
 *	return
 *		Bitmap bitmap
 */
public static Bitmap decodeFileBySample(File srcfile, BitmapFactory.Options options) throws FileNotFoundException, OutOfMemoryError{

	// The caller controls decoding through options; for example, setting inJustDecodeBounds fills
	// only the size fields and returns null.
	FileInputStream fis = new FileInputStream(srcfile);

	try {
		return BitmapFactory.decodeStream(fis, null, options);
	} finally {
		try {
			fis.close();
		} catch (IOException e) {
		}
	}
}

/**
 * Deletes only an existing regular file. A missing path or a directory is left alone, and the
 * result of delete() is not checked.
 */
public static void deleteTempFile(String filename) {
	File srcFile = new File(filename);
	if (!srcFile.exists()) {
		;
	} else if (!srcFile.isFile()) {
		;
	} else {
		srcFile.delete();
	}

}

@SuppressLint("NewApi")
public static boolean isOnline(Context context) {
	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	// API 29 and later require both INTERNET and VALIDATED, so a network without confirmed
	// internet access counts as offline. Older releases only check isConnected. Null capabilities,
	// meaning no active network, fall through to false.
	if (Build.VERSION.SDK_INT >= 29) {
		NetworkCapabilities netCaps = cm.getNetworkCapabilities(cm.getActiveNetwork());
		if (netCaps != null) {
			return netCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && netCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		}
	} else {
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
	}
	return false;
}

/**
 * Connecting check over cellular or Wi-Fi.
 */
@SuppressLint("NewApi")
public static boolean isConnecting(Context context) {
	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	if (cm == null) {
		return false;
	} else {
		// Unlike isOnline, API 29+ accepts only cellular or Wi-Fi transports, so an active network
		// on another transport, such as Ethernet, returns false. The older path also accepts a
		// connection that is still being set up.
		if (Build.VERSION.SDK_INT >= 29) {
			NetworkCapabilities netCaps = cm.getNetworkCapabilities(cm.getActiveNetwork());
			if (netCaps != null && (netCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || netCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))) {
				return netCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && netCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
			} else {
				return false;
			}
		} else {
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			return (netInfo != null ? netInfo.isConnectedOrConnecting() : false);
		}
	}
}

public static boolean isConnectedWifi(Context con) {
	boolean connected = false;
	ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
	// On API 29+ this checks only whether the active network uses Wi-Fi, without validation. Older
	// releases ask about the Wi-Fi network directly, whether or not it is the active one.
	if (Build.VERSION.SDK_INT >= 29) {
		NetworkCapabilities netCaps = cm.getNetworkCapabilities(cm.getActiveNetwork());
		if (netCaps != null) {
			connected = netCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
		}
	} else {
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (mobile != null && mobile.getType() == ConnectivityManager.TYPE_WIFI && mobile.isConnected()) {
			connected = true;
		}
	}
    return connected;
}
public static boolean isEnableMobileData(Context con) {
	boolean connected = false;
	boolean mobileDataMethodEnabled = false;
	ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);

	// There are two stages: first, whether a cellular network exists (active on API 29+, available
	// on older releases); then, through reflection, whether mobile data is switched on.
	if (Build.VERSION.SDK_INT >= 29) {
		NetworkCapabilities netCaps = cm.getNetworkCapabilities(cm.getActiveNetwork());
		if (netCaps != null) {
			connected = netCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
		}
	} else {
		NetworkInfo mobile = null;
		mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobile != null) {
			connected = mobile.isAvailable();
		}
	}
	if(connected){
		try {
			// getMobileDataEnabled is looked up by name at runtime. If the lookup or the call
			// throws, connected keeps the first-stage result. Boolean.TRUE.equals treats a null
			// return as false.
			Method method = cm.getClass().getMethod("getMobileDataEnabled");
			mobileDataMethodEnabled = Boolean.TRUE.equals(method.invoke(cm));
			connected = mobileDataMethodEnabled;
			EPLog.i(TAG,"getMobileDataEnabled :" + Boolean.valueOf(mobileDataMethodEnabled).toString());
		} catch (Exception e) {
			EPLog.e(TAG,"getMobileDataEnabled : Error");
		}
	}
	EPLog.i(TAG,"isEnableMobileData :" + Boolean.valueOf(connected).toString());
    return connected;
}

public static String getSSID(Context con) {
	WifiManager wifiManager = (WifiManager) con.getSystemService(Context.WIFI_SERVICE);
	String ssid = null;

	// The SSID is returned as WifiInfo reports it, often wrapped in double quotes, and is not
	// stripped here. A SecurityException leaves the result null.
	try {
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String tempSSID = wifiInfo.getSSID();
		ssid = tempSSID;
	} catch (SecurityException e){
		e.printStackTrace();
	}
	return ssid;
}

public static AlertDialog makeMessageBox(Context con, String msg, String btnMsg) {
	AlertDialog.Builder builder = makeMassageBoxInternal(con, btnMsg);
	// A null title shows a message-only dialog.
	builder.setTitle(null);
	builder.setMessage(msg);
	AlertDialog dialog = builder.create();
	return dialog;
}

public static AlertDialog makeMessageBox(Context con, String title, String msg, String btnMsg) {
	AlertDialog.Builder builder = makeMassageBoxInternal(con, btnMsg);
	builder.setTitle(title);
	builder.setMessage(msg);
	AlertDialog dialog = builder.create();
	return dialog;
}

private static AlertDialog.Builder makeMassageBoxInternal(Context con, String btnMsg) {
	CustomTitleAlertDialogBuilder builder = new CustomTitleAlertDialogBuilder(con);
	// Not cancelable, so the back key and outside touches do not close the dialog; only the
	// positive button does. The search key is consumed so it has no effect while the dialog is
	// shown.
	builder.setCancelable(false);
	builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
				return true; // consume.
			}
			// Be sure to return false on other occasions.
			return false;
		}
	});
	builder.setPositiveButton(btnMsg,//
			new DialogInterface.OnClickListener() {//
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The button only dismisses the dialog; callers wanting other behavior must
					// attach their own listener to the returned dialog.
					dialog.dismiss();
				}
			});
	return builder;
}

/**
 * Create custom title Alert dialog builder.
 * @param preContext the preContext
 * @return the dialog builder
 */
public static CustomTitleAlertDialogBuilder getCustomTitleDialogBuilder(final Context preContext) {
	// Same non-cancelable, search-key-consuming setup as makeMassageBoxInternal, but with no
	// buttons; the caller adds them.
	CustomTitleAlertDialogBuilder cusBuilder = new CustomTitleAlertDialogBuilder(preContext);
	cusBuilder.setCancelable(false);
	cusBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
				return true; // consume.
			}
			// Be sure to return false on other occasions.
			return false;
		}
	});
	return cusBuilder;
}

public void deleteTempFoler(String foldername){
	File folder = new File(foldername);
	// listFiles returns null when the path is not a readable directory, and the loop then runs
	// zero times.
	File[] deleteFolder = folder.listFiles();
	int folderLength = 0;
	if(deleteFolder != null){
		folderLength = deleteFolder.length;
	}
	// Files are deleted and subdirectories are handled recursively, but directories themselves are
	// not removed. The closing check deletes foldername only when foldername is itself a file.
	for(int i=0;i<folderLength; i++){
		if(deleteFolder[i].isFile()){
			deleteFolder[i].delete();
		} else if(deleteFolder[i].isDirectory()){
			deleteTempFoler(deleteFolder[i].toString());
		}
	}
	File srcFile = new File(foldername);
	if (srcFile.exists() && srcFile.isFile()) {
		srcFile.delete();
	}
}

public static String getPreffix(String name) {
	if (name == null)
		return null;
	// Examples: "photo.tar.gz" gives "photo.tar", ".hidden" gives ".hidden" (dot at index 0), and
	// "name" gives "name". The whole string is searched, so a dot in a directory name counts:
	// "a.b/c" gives "a".
	int point = name.lastIndexOf(".");
	if (point == -1 || point == 0) {
		return name;
	}
	return name.substring(0, point);

}

public static String getSuffix(String name) {
	if (name == null)
		return null;
	// Examples: "report.PDF" gives "PDF", ".bashrc" gives null, and "name." gives "". Case is
	// kept, and a dotted directory with an undotted file, as in "dir.v2/file", gives "v2/file".
	int point = name.lastIndexOf(".");
	if (point == -1 || point == 0) {
		return null;
	}
	return name.substring(point + 1);

}

public static String getMimeType(String fname)
{
	if (fname == null){
		return null;
	}
	File file = new File(fname);
	// Only the last path segment is used, so dots in directory names cannot produce an extension.
	// For example, "/x/Photo.JPG" becomes ".JPG", then lowercases to ".jpg", which maps to
	// "image/jpeg".
	String name = file.getName();
	String ext = getExtention(name);
	return getExtType(ext);
}

public static String getExtention(String name) {
	String suffix = getSuffix(name);
	if (suffix == null) {
		return null;
	}
	return "." + suffix;
}

/**
 * Get local file's extension name.
 * @param mime The mime type
 * @return extension name
 */
public static String getMimeExt(String mime) {
	if (mime == null) {
		return null;
	}

	// Several MimeType constants share one extension, such as both HEIC and HEIF giving ".heic". A
	// MIME string that MimeType does not map reaches the default branch, which still accepts the
	// literal "text/csv".
	switch (MimeType.toMimeType(mime)) {
	case PDF_TYPE:
		return ".pdf";

	case DOC_TYPE_1:
		return ".doc";
	case DOCX_TYPE_2:
		return ".docx";
	case EXCEL_TYPE_1:
		return ".xls";
	case EXCEL_TYPE_2:
		return ".xlsx";
	case POWERPOINT_TYPE_1:
		return ".ppt";
	case POWERPOINT_TYPE_2:
		return ".pptx";
	case TEXT_TYPE:
		return ".txt";
	case RTF_TYPE:
	case RTF_TYPE_NEW:
		return ".rtf";
	case CSV_TYPE_NEW:
	case CSV_TYPE:
		return ".csv";
	case HTML_TYPE:
		return ".htm";
	case IMAGE_TYPE_HEIC:
	case IMAGE_TYPE_HEIF:
		return ".heic";
	case IMAGE_TYPE_BMP_NEW:
	case IMAGE_TYPE_BMP:
		return ".bmp";
	case IMAGE_TYPE_PNG:
		return ".png";
	case IMAGE_TYPE:
		return ".jpg";
	default:
		// Check mime text is string csv
		if ("text/csv".equals(mime)) {
			return ".csv";
		} else {
			return null;
		}
	}
}

public static String getExtType(String name) {
	if (name == null) {
		return null;
	}
	// Callers pass the dotted extension from getExtention. Locale.ENGLISH keeps lowercasing
	// independent of the device language, which matters for letters like "I" under Turkish rules.
	// An unrecognized extension yields null.
	String ext =  name.toLowerCase(Locale.ENGLISH);
	switch (ExtType.toExtType(ext)) {
	case FileType_PDF:
		return "application/pdf";
	case FileType_WORD_1:
		return "application/msword";
	case FileType_WORD_2:
		return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
	case FileType_EXCEL_1:
		return "application/vnd.ms-excel";
	case FileType_EXCEL_2:
		return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	case FileType_POWERPOINT_1:
		return "application/vnd.ms-powerpoint";
	case FileType_POWERPOINT_2:
		return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
	case FileType_TXT:
		return "text/plain";
	case FileType_RTF:
		return "application/rtf";
	case FileType_CSV:
		return "text/csv";
	case FileType_HTML_1:
	case FileType_HTML_2:
		return "text/html";
	case FileType_BMP:
		return "image/bmp";
	case FileType_HEIF:
		return "image/heif";
	case FileType_PNG:
		return "image/png";
	case FileType_JPG:
	case FileType_JPEG:
		return "image/jpeg";
	default:
		return null;

	}
}

/**
 * To Check the File extension is G_Convert Required file.
 * @param fname filename.
 * @return a result.
 */
public static boolean isGConvertFile(String fname) {
	if (fname == null) {
		return false;
	}
	// The raw fname goes to getExtention without getName, so dots in directory names count here.
	String extention = getExtention(fname);
	if (extention == null) {
		return false;
	}

	String exttype = extention.toLowerCase(Locale.ENGLISH);
	// Office documents, plain text, RTF, CSV and HTML need this conversion; PDF and images return
	// false.
	switch (ExtType.toExtType(exttype)) {
	case FileType_WORD_1:
	case FileType_WORD_2:
	case FileType_EXCEL_1:
	case FileType_EXCEL_2:
	case FileType_POWERPOINT_1:
	case FileType_POWERPOINT_2:
	case FileType_TXT:
	case FileType_RTF:
	case FileType_CSV:
	case FileType_HTML_1:
	case FileType_HTML_2:
		return true;
	default:
		return false;
	}
}

/**
 * To Check the File extension is EC_Convert Required file.
 * @param fname filename
 * @return a result.
 */
public static boolean isECConvertFile(String fname) {
	if (fname == null) {
		return false;
	}

	String extention = getExtention(fname);
	if (extention == null) {
		return false;
	}

	String exttype = extention.toLowerCase(Locale.ENGLISH);
	// Only the six Office formats qualify, a subset of those accepted by isGConvertFile.
	switch (ExtType.toExtType(exttype)) {
	case FileType_WORD_1:
	case FileType_WORD_2:
	case FileType_EXCEL_1:
	case FileType_EXCEL_2:
	case FileType_POWERPOINT_1:
	case FileType_POWERPOINT_2:
		return true;
	default:
		return false;
	}
}

public static boolean checkMimeType(String fname, String mime)
{
	if (mime == null){
		return false;
	}

	// A null fname or an unknown extension makes fileType null, and equalsIgnoreCase(null) returns
	// false. The comparison ignores case, so "IMAGE/JPEG" matches ".jpg".
	String fileType = getExtType(getExtention(fname));
	if (mime.equalsIgnoreCase(fileType)) {
		return true;
	} else {
		return false;
	}

}

/**
 * To Check the file is photo file.
 * @param fname filename
 * @return result.
 */
public static boolean isPhotoFile(String fname) {
	String ext = null;
	if (fname == null) {
		return false;
	}

	String suffix = getExtention(fname);
	if (suffix == null) {
		return false;
	}
	// The extension is first turned into a MIME string and then into a MimeType, so only
	// extensions known to getExtType can qualify.
	ext = getExtType(suffix);
	if (ext == null) {
		return false;
	}

	switch (MimeType.toMimeType(ext)) {
	case IMAGE_TYPE:
	case IMAGE_TYPE_PNG:
	case IMAGE_TYPE_BMP:
	case IMAGE_TYPE_BMP_NEW:
		return true;
	case IMAGE_TYPE_HEIC:
	case IMAGE_TYPE_HEIF:
		// only Android9 or above
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return true;
		}
	default:
		return false;
	}
}

public static String makeTempFileName(String filemime) throws FileNotFoundException {
	// The name is the current time in milliseconds plus the extension, such as "<millis>.pdf", so
	// two calls in the same millisecond give the same name. An unmapped MIME type throws
	// FileNotFoundException even though no file is opened.
	String tempname = String.valueOf(System.currentTimeMillis());
	String ext = getMimeExt(filemime);
	if (ext == null) {
		throw new FileNotFoundException();
	} else {
		tempname = tempname + ext;
	}

	return tempname;
}

public static String getRealMimeType(String fname) {
	// Get the dimensions of the bitmap
	BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
	// Only the header is decoded, so the type comes from the file content rather than its
	// extension. outMimeType is null when the file cannot be decoded.
	bmpOptions.inJustDecodeBounds = true;
	BitmapFactory.decodeFile(fname, bmpOptions);
	return bmpOptions.outMimeType;
}

/**
 * Return remote operation UUID it generate if not generate yet
 *
 * @param context The context
 * @return The string. FORMAT is "urn:uuid: + uuid".
 */
public static String getRemoteOperationUUID(Context context) {
	String uuid = Utils.getPrefString(context, "DeviceInfo", "UUID");
	// The "" default from getPrefString means nothing is stored yet. A UUID is then generated once
	// and persisted, so later calls return the same value.
	if ("".equals(uuid)) {
		uuid = "urn:uuid:" + UUID.randomUUID().toString();
		savePref(context, "DeviceInfo", "UUID", uuid);
	}
	return uuid;
}

/**
 * Check SDcard mounted or not
 * @return true, sdcard mounted; false, not mounted
 */
public static boolean isMediaMounted() {
	String state = Environment.getExternalStorageState();

	// Only MEDIA_MOUNTED counts; read-only mounted storage returns false.
	if (Environment.MEDIA_MOUNTED.equals(state)) {
		return true;
	}
	return false;
}

public static void setFInishOnTOuchOutside(Activity act, boolean value){
	act.setFinishOnTouchOutside(value);
}

public static void setDrawble2TextView(Context context, TextView textview, int id) {
	Drawable upDrawable = context.getResources().getDrawable(id);
	// The icon is sized at 1.5 times the text size, with the cast truncating: 14px text gives
	// 21px, and 15px text gives 22.5, truncated to 22. setBounds is needed because
	// setCompoundDrawables uses the drawable's existing bounds, and the icon is placed on the
	// left.
	int upDrawableSize = (int) ( textview.getTextSize() * 1.5f );
	upDrawable.setBounds( 0, 0, upDrawableSize, upDrawableSize );
	textview.setCompoundDrawables( upDrawable, null, null, null );
}

/**
 * Read assets file and return file contents as string
 * @param context - context
 * @param fileName - assets file name
 * @return assets file content string
 */
public  static String getAssetsFileContents(Context context, String fileName) {
	StringBuffer stringBuffer = new StringBuffer();
	InputStream inputStream = null;
	BufferedReader bufReader = null;

	try {
		inputStream = context.getAssets().open(fileName);
		bufReader = new BufferedReader((new InputStreamReader(inputStream)));
		String buffer = null;
		// readLine strips line terminators and "\n" is appended after each line, so CRLF files
		// come back with LF, and the result always ends with "\n" unless it is empty. On
		// IOException, whatever was read so far is returned.
		while( (buffer = bufReader.readLine()) != null ) {
			stringBuffer.append(buffer);
			stringBuffer.append("\n");
		}
	} catch(IOException e) {
		e.printStackTrace();
	} finally {
		// Closing the reader also closes the stream, and the second close() is harmless.
		if ( bufReader != null ) {
			try {
				bufReader.close();
			} catch( IOException e ) {
			}
		}
		if( inputStream != null ) {
			try {
				inputStream.close();
			} catch ( IOException e ) {
			}
		}
	}

	return stringBuffer.toString();
}

public static String[] replaceMessage(Integer[] currentResIntger, int currentError, Context con){
	EpLog.d(" currentError = " + currentError);

	// The ids are copied so the caller's array is not changed; currentResIntger must hold at least
	// three elements. Index 0 is the message id and index 1 the title id.
	Integer[] returnIds = new Integer[3];
	returnIds[0] = currentResIntger[0];
	returnIds[1] = currentResIntger[1];
	returnIds[2] = currentResIntger[2];

	String temp = null;
	switch(currentError){
	case -11005:
		returnIds[1] = R.string.EPS_PRNERR_COMM2_TITLE;
		returnIds[0] = R.string.EPS_PRNERR_COMM5;
		break;
	case 6:
		returnIds[1] = R.string.EPS_PRNERR_INK_TONER_OUT_TITLE;
		returnIds[0] = R.string.EPS_PRNERR_INK_TONER_OUT_MSG;
		break;
	case 7:
		returnIds[1] = R.string.EPS_PRNERR_PAPEROUT_TITLE;
		returnIds[0] = R.string.EPS_PRNERR_PAPEROUT_MSG;
		break;
	case 59:
		// Asks the printer library for status details. A nonzero return appends "unknown" to the
		// title. A subscriptionError of 1 or 2 selects its own strings. Any other value appends
		// the numeric code: for example, code 123 gives the subscription_SERV_err_1 text followed
		// by "123".
		EscprLib escprLib = EscprLib.getInstance();
		EPS_READYPRINTINFO printInfo = new EPS_READYPRINTINFO();
		int ret = escprLib.epsGetReadyPrintStatus(printInfo );
		returnIds[1] = R.string.subscription_SERV_err_1;
		returnIds[0] = R.string.subscription_SERV_err_2;
		if(ret != 0){
			temp = "unknown";
		} else {
			switch(printInfo.subscriptionError){
			case 2:
				returnIds[1] = R.string.subscription_NW_wran_1;
				returnIds[0] = R.string.subscription_NW_wran_2;
				break;

			case 1:
				returnIds[1] = R.string.subscription_NW_err_1;
				returnIds[0] = R.string.subscription_NW_err_2;
				break;

			default:
				EpLog.i(" code = " + printInfo.subscriptionErrorCode);
				temp = String.valueOf(printInfo.subscriptionErrorCode);
				break;
			}
		}
		break;

	default:;
	}

	// The result is {message, title plus any suffix}; error codes not listed above keep the
	// caller's ids unchanged.
	return new String[]{
			con.getString(returnIds[0]),
			con.getString(returnIds[1]) + (temp == null ? "" :temp)
			};
}

public static boolean isCheckTryAdminLogin(Context context){
	boolean returnValue = true;
	EscprLib escprLib = EscprLib.getInstance();
	int resultLibrary;

	MyPrinter currentPrinter = MyPrinter.getCurPrinter(context);

	String engineID = escprLib.getEngineId(context);

	// Uses the saved current printer's IP and the engine id from the library. Any nonzero library
	// result makes this method return false.
	resultLibrary = escprLib.epwWrapperTryAdminLogin(currentPrinter.getIp(), engineID);
	if(resultLibrary != 0){
		returnValue = false;
	}
	return returnValue;
}

public static Looper getAppropriateLooper(){
	Looper mainLooper = Looper.getMainLooper();
	Looper currentLooper = Looper.myLooper();
	// A thread with no Looper, such as a plain worker thread, falls back to the main Looper, so a
	// Handler built on the result always has a loop to post to.
	if(currentLooper == null){
		return mainLooper;
	} else {
		return currentLooper;
	}
}

public static boolean isAdminModeLib(String ip){
	boolean returnValue = true;
	EscprLib escprLib = EscprLib.getInstance();
	int resultLibrary;
	EscprLib.nicFlg[] flg = new EscprLib.nicFlg[1];

	// The library's MIB connection is set to this IP first, because the lock query and
	// password-type query use it. The method returns true only when the call returns 0 and the
	// flag is EPS_NICPASSWORD_ENABLE.
	escprLib.setMibIOInformation(1, 1, ip , null);
	resultLibrary = escprLib.epwWrapperIsAdminLocked(flg);
	if(resultLibrary != 0 ||
			flg[0] != EscprLib.nicFlg.EPS_NICPASSWORD_ENABLE){
		returnValue = false;
	}
	return returnValue;
}

public static int isCheckTryAdminLoginExLib(String ip, String password){
	EscprLib escprLib = EscprLib.getInstance();

	// The library code is returned unchanged; the other admin-login helper here treats 0 as
	// success.
	int resultLibrary = escprLib.epwWrapperTryAdminLoginEx(ip, password);
	return resultLibrary;
}

public static EscprLib.passwordType getDefaultPasswordType(String ip){
	EscprLib escprLib = EscprLib.getInstance();
	EscprLib.passwordType[] passwordTypes = new EscprLib.passwordType[1];

	escprLib.setMibIOInformation(1, 1, ip , null);
	int result = escprLib.epwWrapperGetDefaultAdminPasswordType(passwordTypes);

	// Returns null when the library call fails; otherwise it returns the single type written into
	// the array.
	if(result != 0){
		return null;
	} else {
		return passwordTypes[0];
	}
}

public static boolean isGooglePlayServiceAvailable(Context context) {

	// service missing, disabled or invalid
	switch (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)) {
			// These are the ConnectionResult codes SERVICE_MISSING, SERVICE_DISABLED and
			// SERVICE_INVALID. Every other result, including one that requires an update, counts
			// as available.
			case 1:
			case 3:
			case 9:
				return false;
			default:
				return true;
		}

}

public static String[] getMediaPermission() {
	// Android 13 and later replace broad storage access with READ_MEDIA_IMAGES. Each branch
	// returns a one-element array ready for a permission request.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
		return new String[]{
				Manifest.permission.READ_MEDIA_IMAGES
		};
	} else {
		return new String[]{
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
	}
}

public static void commitEPPrinterInfo(final Context context) {
	// A single manager commits the IP printer list first and then the remote printer list.
	final EPPrinterManager m = new EPPrinterManager(context);
	// IP連

	m.commitIPPrinterInfo();

	// Remote連
	m.commitRemotePrinterInfo();

}

public static boolean isSimplifiedChinese() {
	Locale choiceLocale = Locale.getDefault();
	String language = choiceLocale.getLanguage();
	String country = choiceLocale.getCountry();
	String script = choiceLocale.getScript();
	// All three parts must match. A default locale of zh-CN with an empty script returns false,
	// because getScript() is "" unless the locale carries a script subtag.
	if (language.equals("zh") && country.equals("CN") && script.equalsIgnoreCase("Hans")) return true;
	return false;
}

}
