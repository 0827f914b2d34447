/*
 * Wraps the Adobe MPS native PDF library for one document at a time: LoadDocument opens a file and
 * records the page count, and the other methods read page sizes and print permission, or render a
 * page either into a Bitmap or straight to a JPEG file. The stored page count gates every page
 * request, so a document has to be loaded before any page call can succeed. Bitmap renders go
 * through a direct ARGB buffer that the native side fills, while file renders let the native side
 * write the image itself. Load failures are reported through the nested exception types.
 */
package epson.print.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.adobe.mps.MPS;

import epson.common.ExternalFileUtils;
import epson.image.epsonImage;
import epson.print.Util.EPLog;

import java.io.File;
import java.nio.ByteBuffer;

/** PDF クラス */
public class AdobePdfContainer {
    
    // ログ用タグ
    private static final String TAG = "AdobePdfContainer";
    
    /**
     * Native entry point; the document opened by LoadDocument lives inside this object, so every
     * page call has to go through the same instance.
     */
    private MPS    adpbeMPSInterface = new MPS(); // MPSライブラリ呼び出しクラス
    
    /**
     * Stays 0 until LoadDocument runs, so each page check rejects any positive page number before
     * a load; after a failed load it keeps the -2, -1 or 0 result that caused the exception.
     */
    private int pageCount = 0; // ページ数
    /**
     * Last bitmap handed out by getPageBitmap; the next call recycles it, so a caller must not
     * keep using an earlier result.
     */
    private Bitmap bm = null;
    
    // bufferのカラースペース
    private final int colorspace_ARGB = 1;
    // bufferの色数 (4:指定するのはARGB)
    int colorComponent = 4;

    public AdobePdfContainer(Context context){
        this.mContext = context; 
        EPLog.v(TAG, "adpbeMPSInterface.MPSInit()");
        // Initialises the native library for this container before any document call is made.
        adpbeMPSInterface.MPSInit("com/adobe/mps/ARAESCryptor", "com/adobe/mps/ARSHADigest"); // MPSライブラリの初期化
    }
    

    @Override
    protected void finalize(){
        EPLog.v(TAG, "finalize()");
    }
        
    /**
     * Uses the password-free open when password is null or empty. The native result is stored
     * before it is checked, and any value above 0 is kept as the page count.
     */
    public void LoadDocument(String filename, String password) throws PasswordException, NoPdfException
    {
        EPLog.v(TAG, "call LoadDocument()");
        if (password == null || password.length() == 0) {
            pageCount = adpbeMPSInterface.PDFDocInit(filename);
        }
        else {
            pageCount = adpbeMPSInterface.PDFDocInit(filename, password);
        }
        
        //暗号化されていたとき。
        if(pageCount == -2) throw new PasswordException();
        //パスワードをプログラマブルに設定して、間違えたとき。
        if(pageCount == -1) throw new PasswordException();
        //PDFファイルではないとき
        if(pageCount == 0) throw new NoPdfException();
    }
    
    // 総ページ数を返す
    public int CountPages(){
        return pageCount;
    }

    /**
     * 印刷権限を確認する
     * @return int 0:印刷可
     *
     */
    public int hasPrintPermission() {
        // Passes null to the native check and returns its raw result; pdfRender treats only 0 as
        // printable.
        return adpbeMPSInterface.PDFHasPrintPermission(null);
    }
    
    // 指定したページのXサイズを返す
    public int GetPageSizeX(int PageNumber) throws ParameterException{
        // Only pages past the page count are rejected here; X comes from index 0 of the native
        // page attribute array and Y from index 1.
        if(CountPages()<PageNumber) throw new ParameterException();
        return adpbeMPSInterface.PDFGetPageAttributes(PageNumber)[0];
    }

    // 指定したページのYサイズを返す
    public int GetPageSizeY(int PageNumber) throws ParameterException{
        if(CountPages()<PageNumber) throw new ParameterException();
        return adpbeMPSInterface.PDFGetPageAttributes(PageNumber)[1];
    }
    
    
    private Context mContext;
    ByteBuffer rawBuffer;
    
    /**
     * PDFページのbitmapを生成する画像サイズは明示的に指定する
     */
       public Bitmap getPageBitmap(int PageNumber, int width, int height, int angle)  throws Exception
       {
           EPLog.v(TAG, "getPageBitmap() Start");
           if(CountPages() < PageNumber) throw new ParameterException();
           // Recycling the previous bitmap before allocating a new full-size one means this object
           // holds at most one rendered page bitmap.
           if (bm != null) {
               bm.recycle();
               bm = null;
           }
           System.gc();
           
           bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
           // Four bytes per pixel matches ARGB_8888; for example 600x800 needs 1,920,000 bytes,
           // which is the size copyPixelsFromBuffer reads for that bitmap.
           rawBuffer = ByteBuffer.allocateDirect(width*height*colorComponent);
           int pagenumber = 0;
           if (rawBuffer == null) {
               // allocate 失敗
               EPLog.e(TAG, "Failed ByteBuffer.allocateDirect()");
           } else {
               int[] pPageAttr = { 0, 0, 0, 0 };
               // Pixels are copied only on a 0 result; any other result leaves the new bitmap
               // blank, and it is still returned.
               if(adpbeMPSInterface.PDFPageRender(
                                                  PageNumber,  // page
                                                  width, 
                                                  height,
                                                  colorspace_ARGB,
                                                  rawBuffer,
                                                  pagenumber,       // xxx 現状では0固定
                                                  pPageAttr      // xxx 現状では0固定
                                                 ) == 0 ) {
                   bm.copyPixelsFromBuffer(rawBuffer);
                   if(angle != 0){
                       Matrix mat = new Matrix();
                       // Rotation builds a new bitmap and bm then points at it; for 90 or 270
                       // degrees its width and height are swapped relative to the requested size.
                       mat.postRotate(angle);
                       bm = Bitmap.createBitmap(bm, 0,0, width, height, mat, false);
                   }
               }
               rawBuffer.clear();
               rawBuffer = null;
           }
           
           EPLog.v(TAG, "getPageBitmap() End");

           return bm;
       }
       
       public String getPageBitmapFile(int PageNumber, int width, int height, boolean isRotateAngle)  throws Exception {
    	   EPLog.v(TAG, "getPageBitmapFile() Start");
    	   
           if(CountPages() < PageNumber) throw new ParameterException();
           
           // 生成ファイル名は固定
           String tmpPDF = "tmpPDF.jpg";
           // The output name is fixed, so each call overwrites the previous page's temporary JPEG
           // in the print directory.
           String tmpFile = new File(ExternalFileUtils.getInstance(mContext).getPrintDir(), tmpPDF).getPath();
           if (adpbeMPSInterface.PDFPagetoImage(
                   PageNumber, // page
                   tmpFile,
                   width, 
                   height, 
                   0
                   //filterType = 0 : default
                   ) != 0) {
               // Any non-zero native result yields null, which pdfRender reports as a failed
               // conversion.
               return null;
           }
           // Only whether to rotate is passed in; the rotated copy goes to a second fixed name and
           // that path is returned instead.
           if (isRotateAngle) {
        	   String rotateTmpPDF = "tmpPDF90.jpg";
        	   String rotateFile = new File(ExternalFileUtils.getInstance(mContext).getPrintDir(), rotateTmpPDF).getPath();
        	   epsonImage image = new epsonImage();
        	   image.epsmpRotateImage2(tmpFile, rotateFile);
        	   tmpFile = rotateFile;
           }
           EPLog.v(TAG, "getPageBitmapFile() End");
           
           return tmpFile;
       }
       
       /**
        * PDFページをJPEGファイルに変換する。画像サイズは明示的に指定する
        */
       public boolean decodeToJpegFile(String filename, int PageNumber, int width, int height)  throws ParameterException {

           if(CountPages() < PageNumber) throw new ParameterException();

           // Writes the JPEG to the caller's path and returns true exactly when the native call
           // returns 0.
           if (adpbeMPSInterface.PDFPagetoImage(
                   PageNumber, // page
                   filename,
                   width, 
                   height, 
                   0
                   //filterType = 0 : default
                   ) == 0) {
                return true;
            } else {
                return false;
            }
       }
    
    /********Exception**********/
    public class PdfException extends Exception{
    }

    /**
     * Inner (non-static) classes, thrown from LoadDocument and the page checks; callers name them
     * as AdobePdfContainer.PasswordException and so on. PasswordException covers both native
     * results -2 and -1.
     */
    public class PasswordException extends PdfException{
    }
    
    public class NoPdfException extends PdfException{
    }
    
    public class ParameterException extends PdfException{
    }
    
}
