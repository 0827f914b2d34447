package epson.image;

import epson.print.Util.EPLog;

/**
 * <p>
 * epsonImage is a native library for image conversion and modification.
 * </p>
 */
public final class epsonImage {
    /**
     * This field is static, so all instances share one value and each constructor call resets it.
     */
    private static boolean bConvertSuccess;

    private static int skipFiles;

    private String debugString;

    private static final Object mLock = new Object();

    static {
        System.out.println("begin load epsonImage lib");
        try {
            // Runs once, when the class is first initialized. Every native method below needs this
            // library to be loaded.
            System.loadLibrary("epsimage");
        } catch (Exception e) {
            System.out.println("load lib error: " + e.toString());
        }
        System.out.println("load epsonImage lib finish");
    }

    /**
     * The constructor resets static fields, so creating any instance clears the state seen by
     * every other instance.
     */
    public epsonImage() {
        bConvertSuccess = true;
        skipFiles = 0;
    }

    /**
     * Debug callback invoked from the native library.
     *
     * @param dbgstr debug message
     */
    private void javaDebugCB(char[] dbgstr) {
        // Only native code calls this, and it finds the method by name and signature. Renaming it
        // or changing the char[] parameter breaks that lookup.
        EPLog.i(getClass().getName(), new String(dbgstr));
    }

    /**
     * Each native method binds to a native symbol built from the package, class and method names.
     * Renaming a method or moving the class breaks linking at call time. Most operations come in a
     * char[] variant and a String variant whose name ends in 2.
     */
    public native int bmp2Jpg2(String inbmp, String outpdf);

    public native int bmp2Jpg(char[] inbmp, char[] outpdf);

    public native int jpg2Bmp2(String inpdf, String outbmp);

    public native int jpg2Bmp(char[] inpdf, char[] outbmp);

    public native int jpg2PDF2(String inpdf, String outtxt);

    public native int jpg2PDF(char[] inpdf, char[] outtxt);

    public native int epsmpRotateImage(char[] inJpg, char[] outJpg);

    public native int epsmpRotateImage2(String inJpg, String outJpg);

    public native int epsmpRotateImageL90(String inJpg, String outJpg);

    public native String epsmpGetDate(String inJpg);

    /**
     * give inJpg scale to outJpg
     */
    public native int epsmpReziseImage(char[] inJpg, char[] outJpg, int scale, int quality);

    /**
     * give inJpg scale to outJpg
     */
    public native int epsmpReziseImage2(String inJpg, String outJpg, int scale, int quality);

    public native int epsmpCropImage(char[] inJpg, char[] outJpg, char[] sIdifyInfo);

    public native int epsmpCropImage2(String inJpg, String outJpg, String sIdifyInfo);

    /**
     * Get image size
     * 
     * @param inFile
     * @param outSize
     * @return int
     */
    public native int epsmpGetImageSize(char[] inFile, int[] outSize);


    public native int epsmpGetImageSize2(String inFile, int[] outSize);

    /**
     * Bitmap and add text
     */
    public native int epsmpBmpAddText(char[] bmpPath, char[] stringContent, int posX, int posY, int orientationType);

    public native int epsmpBmpAddText2(String bmpPath, String stringContent, int posX, int posY, int orientationType);

    /**
     * Merge two Bitmaps
     */
    public native int epsmpBmpMerge(char[] bmpPath1, char[] bmpPath2, char[] outPath, int posX, int posY);
    public native int epsmpBmpMerge2(String bmpPath1, String bmpPath2, String outPath,int posX,int posY);

    /**
     * borderless
     * 
     * @param bmpPath
     * @param outBmpPath
     * @param adjustMm
     * @return int
     */
    public native int epsmpBmpBorderless(char[] bmpPath, char[] outBmpPath, int adjustMm);
    public native int epsmpBmpBorderless2(String bmpPath, String outBmpPath, int adjustMm);

    /**
     * crop bitmap
     * 
     * @param srcPath
     * @param destPath
     * @param startX
     * @param startY
     * @param w
     * @param h
     * @param width_morecut
     * @param height_morecut
     * @return int
     */
    public native int epsmpBmpCrop(char[] srcPath, char[] destPath, int startX, int startY, int w, int h,
                                   int width_morecut, int height_morecut);
    public native int epsmpBmpCrop2(String srcPath, String destPath, int startX, int startY, int w, int h,
                                    int width_morecut, int height_morecut);

    /**
     * cut into cd1 and cd2
     * 
     * @param cdw
     * @param cdh
     * @param inPath
     * @param outPath
     * @param cdmode
     * @return int
     */
    public native int epsmpBmpCDMaker(int cdw, int cdh, char[] inPath, char[] outPath, int cdmode);
    public native int epsmpBmpCDMaker2(int cdw, int cdh,String inPath, String outPath, int cdmode);

    /**
     * merges two JPG files
     * 
     * @param inPath1
     * @param inPath2
     * @param direction
     * @return int
     */
    public native int epsmpJpgAppendFile(char[] inPath1, char[] inPath2, int direction);
    public native int epsmpJpgAppendFile2(String inPath1, String inPath2, int direction);


}
