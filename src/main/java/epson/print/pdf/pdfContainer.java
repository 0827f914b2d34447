/*
 * Drives a native PDF converter through go() and exchanges results with it through files in
 * PRINT_TEMP_FOLDER. LoadDocument stores the path and password, runs a query pass, and reads a
 * "<name>-pdf.dat" file to learn whether the document is locked. CountPages reads that same file
 * as a page count. RenderPage runs a per-page conversion when the PNG named by CreateFileName is
 * absent, decodes it, and caches its size for GetPageSizeX and GetPageSizeY. getPageBitmap returns
 * the PNG path, writing a rotated copy on request. LoadDocument must run first, since every file
 * name here is derived from mFilename.
 */
package epson.print.pdf;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.util.SparseArray;

import epson.print.CommonDefine;
import epson.print.Util.EPLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class pdfContainer implements CommonDefine {

	private static String TAG = "pdfContainer";

	private int fileAccessHandle = 0;
	private int docHandle = 0;
	private int pageCount = 0;
	private int[] pageHandles;

	private int oldfileAccessHandle = 0;
	private int olddocHandle = 0;
	private int oldpage = -1;

	/**
	 * Set only by LoadDocument, and true only when the status file read there holds exactly
	 * "PasswordLock".
	 */
	private boolean mPdfPassword = false;

	/**
	 * Source PDF path set by LoadDocument; every temp file name is derived from its last path
	 * segment.
	 */
	private String mFilename = "";
	private String mPassWord = "";
	/**
	 * Native converter entry point; receives the colon-separated option string already split into
	 * tokens.
	 */
	public native void go(String[] cmdArray);
	private Context mContext;
	
    public pdfContainer(final Context context) {
    	System.gc();
    	mContext = context;
    }

	public static native int pagecount();

	/**
	 * Takes the last path segment of mFilename and drops its final four characters, so the name
	 * needs at least four characters. For example, "/sdcard/doc/report.pdf" with page 3 gives
	 * PRINT_TEMP_FOLDER + "/report-page0003.png".
	 */
	public String CreateFileName(int page){

    	final String PATTERN = PRINT_TEMP_FOLDER + "/%s-page%04d.png"; 
    	String fname = mFilename;
    	
    	String name = "";
    	
    	String[] tokens = fname.split("/");
    	int len = tokens.length;
    	name = tokens[len -1];
    	
    	int size = name.length();
    	name = name.substring(0, size-4);
    	
    	return String.format(PATTERN, name, page);
    }

	/**
	 * Returns true when the document needs a password. Callers block for the converter run, the
	 * status-file read and a further 1.5 second sleep.
	 */
	public boolean LoadDocument(String file_path,String passwd) {
		
		mFilename = file_path;
		mPassWord = passwd;
		mPdfPassword = false;
		
		String strPass;
	
		if(mPassWord != ""){
			strPass = "-pdf-password:" + mPassWord + ":";
		}else{
			strPass = "-pdf-password:\"\":";
		}
		StringBuilder sb = new StringBuilder();
 		sb.append("-no-html:");
		sb.append("-page-start:0:");
		sb.append("-page-count:0:");	
		sb.append("-query-pages:");
		sb.append(strPass);
		sb.append(file_path);

		// Splitting on ":" turns the option string into argv-style tokens. For "/a/b.pdf" with no
		// password this gives -no-html, -page-start, 0, -page-count, 0, -query-pages,
		// -pdf-password, "", /a/b.pdf.
		String[] commands = sb.toString().split(":");

		go(commands);
		// Builds the status path the same way CountPages does: "report.pdf" becomes
		// PRINT_TEMP_FOLDER + "/report-pdf.dat".
		String passchk = mFilename;
		String[] tokens = passchk.split("/");
		int len = tokens.length;
		String chkfile = tokens[len -1];
		int size = chkfile.length();
    	chkfile = chkfile.substring(0, size-4) + "-pdf";
    	
    	final String PATTERN = PRINT_TEMP_FOLDER + "/%s.dat"; 
 		chkfile = String.format(PATTERN, chkfile);

 		try {
 			File file = new File(chkfile);
 			FileInputStream fis = new FileInputStream(file);
 			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
 			BufferedReader br = new BufferedReader(isr);
 	            
 	        String readString = "";
 	        String parseString = "";
 			while((readString = br.readLine()) != null){
				parseString += readString;
			}
 			Log.v("readString", parseString);
 			
 			br.close();
 			isr.close();
 			fis.close();
 			// Lines are joined with no separator, and only the exact content "PasswordLock" sets
 			// the flag. It is reset to false at the start of each load.
 			if(parseString.equals("PasswordLock")){
 				mPdfPassword = true;
 			}
 			
 		} catch (FileNotFoundException e) {
 			e.printStackTrace();
 		} catch (UnsupportedEncodingException e) {
 			e.printStackTrace();
 		} catch (IOException e) {
 			e.printStackTrace();
 		}
 		
		try {
			Thread.sleep(1500);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mPdfPassword;
	}
	
	/**
	 * Reads a whole asset from the Context's AssetManager into memory, returning null when it
	 * cannot be opened or read.
	 */
	public byte[] getAssetBytes(String assetPath)
	{
		AssetManager assetManager;
		InputStream inputStream = null;

		Resources resources;
		resources = mContext.getResources();

		assetManager = resources.getAssets();
		try {
			inputStream = assetManager.open(assetPath);
			if (inputStream == null) {
				Log.e("Book2png", "Cannot locate asset: " + assetPath);
				return null;
			}
			byte[] byteArray = streamToBytes(inputStream);
			Log.d("Book2png", "getAssetBytes( " + assetPath + " ) returned " + Integer.toString(byteArray.length) + " bytes");
			return byteArray;
		} catch (IOException ex) {
			Log.e("Book2png", "getAssetBytes IOException: " + ex);
			return null;
		} finally {
			if (inputStream != null) {
				try { inputStream.close(); }
				catch (IOException e) {}
			}
		}
	}

	/**
	 * Copies the stream in 1024-byte chunks and closes it. On an IOException it returns whatever
	 * bytes were read before the failure.
	 */
	private byte[] streamToBytes(InputStream is)
	{
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		try {
			while ((len = is.read(buf)) != -1) byteOut.write(buf,0,len) ;
			is.close();
			byteOut.close();
		} catch (IOException ex) {
			Log.e("Book2png", "streamToBytes IOException: " + ex);
		}
		return byteOut.toByteArray();
	}

	private void InitPage(int page) {
	}

	@Override
	protected void finalize() {
	}

	public int GetDocumentPermissions(){
		return 4;
	}
	
	public int StartReloadDocument(String pass){
		return 0;
	}
	
	/**
	 * Only pageIndex and brender are used; the offsets and scales have no effect. The converter
	 * runs only when the page PNG is missing, and each successful decode records the page size as
	 * a side effect.
	 */
	private Bitmap RenderPage(int pageIndex,int startX, int startY, float xscale, float yscale, boolean brender) {
		Bitmap bm = null;
		File file = new File(CreateFileName(pageIndex));
		if(file.exists()){
			EPLog.d(TAG,"PDF Already rendered pageIndex = " + pageIndex);
		}else{
			EPLog.i(TAG,"PDF not rendered pageIndex = " + pageIndex);
			String filePath = mFilename;
			StringBuilder sb = new StringBuilder();
			
			sb.append("-no-html:");
			
			String pageStart = "-page-start:%d:";
			// The format has one placeholder, so the extra argument is ignored. Page 2 yields
			// "-page-start:2:", and the page-count option below also receives pageIndex, giving
			// "-page-count:2:".
			pageStart = String.format(pageStart, pageIndex, pageIndex);
			
			sb.append(pageStart);
			
			String pageCount = "-page-count:%d:";
			pageCount = String.format(pageCount, pageIndex, pageIndex);
			
			sb.append(pageCount);

			if(mPassWord != ""){
				sb.append("-pdf-password:" + mPassWord + ":");
			}else{
				sb.append("-pdf-password:\"\":");
			}
			sb.append(filePath);

			String confirm = sb.toString();
			String[] commands = confirm.toString().split(":");

			go(commands);
		}
		try{
			File fileconvert = new File(CreateFileName(pageIndex));
			FileInputStream is = new FileInputStream(fileconvert);

			// When brender is set, only the page size is read.
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = brender;

			// With inJustDecodeBounds set this returns null but still fills outWidth and
			// outHeight.
			bm = BitmapFactory.decodeStream(is, null, opt);
			is.close();
			// Skipped when opening or decoding throws, so a failed page leaves no cache entry and
			// getPageInfo then returns null.
			putPageInfo(pageIndex, opt.outWidth, opt.outHeight);
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}catch(OutOfMemoryError e){
			e.printStackTrace();
		}

		return bm;

	}

	class PageInfo {
		PageInfo(int width, int hight) {
			pageWidth = width;
			pageHight = hight;
		}
		int pageWidth = 0;
		int pageHight = 0;
	}
	/**
	 * Size cache keyed by page index, filled by putPageInfo and read by getPageInfo.
	 */
	SparseArray<PageInfo> pageInfoMap = new SparseArray<PageInfo>();
	// Pages larger than 3000 pixels on a side are recorded at half size.
	void putPageInfo(int pageIndex, int outWidth, int outHeight) {
		int pageWidth = outWidth;
		int pageHight = outHeight;
		// For example, 4000 by 2500 becomes 2000 by 1250. Both sides are halved when either
		// exceeds 3000, and integer division drops an odd pixel.
		if (pageWidth > 3000 || pageHight > 3000) {
			pageWidth = pageWidth / 2;
			pageHight = pageHight / 2;
		}
		pageInfoMap.put(pageIndex, new PageInfo(pageWidth, pageHight));
	}

	/**
	 * On a cache miss this runs a bounds-only RenderPage and looks again. It returns null if that
	 * render produced no size.
	 */
	PageInfo getPageInfo(int pageIndex) {
		PageInfo pageInfo = pageInfoMap.get(pageIndex);
		if (pageInfo == null) {
			EPLog.i(TAG,"getPageInfo render start. pageIndex = " + pageIndex);
			RenderPage(pageIndex, 0, 0, 0, 0, true);
			pageInfo = pageInfoMap.get(pageIndex);
		}
		return pageInfo;
	}

	private void postToLog(String text)
	{
		Log.v(TAG, text);
	}

	public boolean isValid() {
		return ((fileAccessHandle != 0) &&
			(docHandle != 0));
	}

	/**
	 * The status file must hold a decimal integer. Content such as "PasswordLock" makes
	 * Integer.parseInt throw NumberFormatException, which is not caught here.
	 */
	public int CountPages() {

		String chkfile = mFilename;
		String[] tokens = chkfile.split("/");
			int len = tokens.length;
			chkfile = tokens[len -1];
			int size = chkfile.length();
	    	chkfile = chkfile.substring(0, size-4) + "-pdf";
	    	
	    	final String PATTERN = PRINT_TEMP_FOLDER + "/%s.dat"; 
	 		chkfile = String.format(PATTERN, chkfile);

	 		File file = new File(chkfile);
	 		try {
	 			FileInputStream fis = new FileInputStream(file);
	 			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
	 			BufferedReader br = new BufferedReader(isr);
	 	            
	 	        String readString = "";
	 	        String parseString = "";
	 			while((readString = br.readLine()) != null){
					parseString += readString;
				}
	 			Log.v("readString", parseString);

	 			br.close();
	 			isr.close();
	 			fis.close();
	 			
	 			pageCount = Integer.parseInt(parseString); 
	 		} catch (FileNotFoundException e) {
	 			e.printStackTrace();
	 		} catch (UnsupportedEncodingException e) {
	 			e.printStackTrace();
	 		} catch (IOException e) {
	 			e.printStackTrace();
	 		} 	
	 		
		if ( pageCount != 0) {
			return pageCount;
		} else if (docHandle != 0) {
		}
		return 0;
	}

	/**
	 * Returns 0 when the size cannot be found. A first call for a page may run the converter.
	 */
	public int GetPageSizeX(int page) {
		PageInfo pageInfo = getPageInfo(page);
		if (pageInfo != null) {
			return pageInfo.pageWidth;
		}
		return 0;
	}

	public int GetPageSizeY(int page) {
		PageInfo pageInfo = getPageInfo(page);
		if (pageInfo != null) {
			return pageInfo.pageHight;
		}
		return 0;
	}

	/**
	 * Returns the PNG path, or "" when decoding yields no bitmap or rotation runs out of memory.
	 * displayWidth and displayHeight are not used. Page 3 with rotation gives
	 * ".../report-page0003-90.png".
	 */
	public String getPageBitmap(int pageNumber,
		final int displayWidth, final int displayHeight,
	  float xScaleFactor, float yScaleFactor, boolean bRotate) throws Exception
	{
		String fName = CreateFileName(pageNumber);
		String sub = fName.substring(0, fName.length() - 4);
		String fName_90 = sub + "-90.png";

		String fNameTrue = "";
		// A plain request reuses an existing PNG. A rotated request reuses the "-90" file if it
		// also exists; the plain PNG always keeps the unrotated page.
		if (new File(fName).exists()){
			if (!bRotate){
                Log.d(TAG,"getPageBitmap No need");
				return fName;
			}else{
				if (new File(fName_90).exists()){
                    Log.d(TAG,"getPageBitmap No need");
					return fName_90;
				}
			}
		}

		try{
			System.gc();
			Bitmap bm = null;
			// Unlike the size lookup, this is a full decode, because the bitmap is needed for
			// rotation.
			bm = RenderPage(pageNumber, 0, 0, xScaleFactor, yScaleFactor, false);

			if( bm != null ){
				if (bRotate){
					try {
						Matrix matrix = new Matrix();
						matrix.postRotate(90);

						// The crop size is the full size of the decoded bitmap. If createBitmap
						// throws IllegalArgumentException, it is rethrown below as Exception.
						bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
						FileOutputStream fos = new FileOutputStream(fName_90);
						bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.flush();
						fos.close();
						fos = null;
						// The rotated copy is the path returned; the plain file keeps the
						// unrotated page.
						fName = fName_90;
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						return "";
					}
				}
                Log.d(TAG,"getPageBitmap Finish");
				fNameTrue = fName;
			}else{
				fNameTrue = "";
			}
		}catch(IllegalArgumentException e ){
            Log.e(TAG,"getPageBitmap Error");
			throw new Exception(e);
		}

		return fNameTrue;
	}

}
