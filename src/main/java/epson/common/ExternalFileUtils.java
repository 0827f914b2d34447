/*
 * Resolves and prepares the app's working directories and data files on device storage. Each
 * getter builds a path from a base: cache paths prefer the external cache dir and data paths the
 * external files dir, and each falls back to internal storage when external storage is
 * unavailable. The init methods create a folder if it is missing and then empty it of files, so
 * each feature starts from a clean temporary area; clearTempFoler is the shared recursive cleaner.
 * getNotDuplicateFilename picks a free numbered .jpg name in a target folder.
 */
package epson.common;

import android.annotation.SuppressLint;
import android.content.Context;

import epson.print.Util.EPLog;

import java.io.File;
import java.util.Locale;

public class ExternalFileUtils {

    /**
     * Static holder read by getInstance; while it is null, each call creates a new instance tied
     * to the context passed in.
     */
    @SuppressLint("StaticFieldLeak")
    private static ExternalFileUtils externalFileUtils = null;
    private Context mContext = null;
    private static final String TAG = "ExternalFileUtils";

    /**
     * Names of files and folders resolved under the base directories by the getters below.
     */
    private static String AREA_INFO = "area_info.dat";
    private static String SUPPORTED_MEDIA = "supported_media.dat";
    private static String SAVE_AREA_INFO = "save_area_info.dat";
    private static String SAVE_SUPPORTED_MEDIA = "save_supported_media.dat";
    private static String PRE_AREA_INFO = "pre_area_info.dat";
    private static String PRE_SUPPORTED_MEDIA = "pre_supported_media.dat";
    private static String EPSONIPRINT_DOWNLOAD_FOLDER = "download/";
    private static String INFO_FOLDER_REMOTEPRINTER = "printers/";
    private static String INFO_FOLDER_IPPRINTER = "ipprinters/";
    private static String TEMP_CR_FOLDER = "tempCR";
    private static String TEMP_VIEW_FOLDER = "tempView";
    private static String PRINT_FOLDER = "print";
    private static String PRINT_TEMP_FOLDER = "temp";
    private static String PREVIEW_FOLDER = "tempPDF";
    private static String SCAN_SCANNED_IMAGE_PATH = "tempScan/";
    private static String THIRD_APP_SCANNED_IMAGE_PATH = "3rdAppScanTemp/";
    private static String MEDIA_TEMP_FOLDER = "tempMedia";
    public static final String TEMP_IMAGE_CONVERSION_FOLDER = "tempImageConversion";
    private static final String SHARED = "shared";

    private ExternalFileUtils(Context context){
        mContext = context;
    }

    public static ExternalFileUtils getInstance(Context context) {
        if (externalFileUtils != null){
            return externalFileUtils;
        }

        return new ExternalFileUtils(context);
    }

    public String getFilesDir() {
        // External app-specific storage may be unavailable, in which case getExternalFilesDir
        // returns null and the internal files dir is used instead.
        File file = mContext.getExternalFilesDir(null);
        if(file != null) {
            return file.getPath();
        }else{
            return mContext.getFilesDir().getPath();
        }
    }

    /*
     * media temp directory path manager
     */
    public String getMediaTmpDir() {
        return new File(getCacheDir(), MEDIA_TEMP_FOLDER).getPath();
    }

    public void initMediaDir() {
        // Create first, then clear: a new folder is simply empty, while an existing one loses the
        // files left from earlier runs.
        createTempFolder(getMediaTmpDir());
        clearTempFoler(getMediaTmpDir());
    }


    public String getCacheDir() {
        // Same external-first, internal-fallback order as getFilesDir, applied to cache storage.
        File file = mContext.getExternalCacheDir();
        if(file != null) {
            return file.getPath();
        }else{
            return mContext.getCacheDir().getPath();
        }
    }
    public String getCacheDirInternal(){
        // Reverse order: internal cache first, external only if the internal one is null.
        File file = mContext.getCacheDir();
        if(file != null){
            return file.getPath();
        }
        else{
            return mContext.getExternalCacheDir().getPath();
        }
    }

    public boolean createTempFolder(String path){
        // Returns true only when the folder was missing and mkdirs succeeded; an existing folder
        // returns false, which is not an error.
        boolean ret = false;
        File file = new File(path);
        if(!file.exists()){
            EPLog.i(TAG, "createTempFolder = " + path);
            ret = file.mkdirs();
        }
        return ret;
    }

    // Deletes files, including those in subdirectories
    public void clearTempFoler(String path){
        // Worked cases: for a folder holding a.jpg and sub/b.jpg, both files are deleted but the
        // folder and sub remain; for a missing path listFiles is null and nothing happens; when
        // the path names a file, listFiles is null and the trailing block deletes it.
        File file = new File(path);
        File[] list = file.listFiles();
        if(list!=null)for (int i = 0; i < list.length; i++) {
            if(list[i].isFile()){
                EPLog.i(TAG, "clearTempFoler delete() = " + list[i].getPath());
                // Delete results are ignored; a file that cannot be removed stays in place without
                // any report.
                list[i].delete();
                } else if (list[i].isDirectory()) {
                    clearTempFoler(list[i].toString());
                }
        }

        // delete the path itself if it is a file
        if(file.exists() && file.isFile()){
            EPLog.i(TAG, "clearTempFoler delete() = " + file.getPath());
            file.delete();
        }
    }

    public void clearThirdAppDirectory(){
        clearTempFoler(get3rdAppScannedImageDir());
    }

    /*
     * media info path manager
     */
    public  String getSupportedMediaDir() {
        String dirPath;
        dirPath = getFilesDir();
        return dirPath;
    }
    public  File getSupportedMedia() {
        return new File(getSupportedMediaDir(), SUPPORTED_MEDIA);
    }
    public  File getSavedSupportedMedia() {
        return new File(getSupportedMediaDir(), SAVE_SUPPORTED_MEDIA);
    }
    public  File getPreSupportedMedia() {
        return new File(getSupportedMediaDir(), PRE_SUPPORTED_MEDIA);
    }
    public  File getAreaInfo() {
        return new File(getSupportedMediaDir(), AREA_INFO);
    }
    public  File getSavedAreaInfo() {
        return new File(getSupportedMediaDir(), SAVE_AREA_INFO);
    }
    public  File getPreAreaInfo() {
        return new File(getSupportedMediaDir(), PRE_AREA_INFO);
    }
    /**
     * Removes both the current and the saved area info files; the pre_ copy is left untouched.
     */
    public void removeAreaInfo() {
        File aInfo = getAreaInfo();
        if(aInfo.exists()){
            aInfo.delete();
        }
        File saInfo = getSavedAreaInfo();
        if(saInfo.exists()){
            saInfo.delete();
        }
    }

    /**
     * printer info path manager
     */

    public String getWorkingDir() {
        String dirPath;
        // Parent of the files dir, which is the app-specific folder containing it on whichever
        // storage getFilesDir used.
        dirPath = new File(getFilesDir()).getParent();
        return dirPath;
    }

    public String getRemotePrintersInfo() {
        String dirPath;
        // Printer info folders sit beside the files dir, not inside it, so they follow whichever
        // storage getFilesDir fell back to.
        dirPath = new File(getWorkingDir(), INFO_FOLDER_REMOTEPRINTER).getPath();
        return dirPath;
    }

    public String getIpPrintersInfo() {
        String dirPath;
        dirPath = new File(getWorkingDir(), INFO_FOLDER_IPPRINTER).getPath();
        return dirPath;
    }

    public void clearRemotePrintersInfo() {
        // Only files are removed; the folder structure stays.
        clearTempFoler(getRemotePrintersInfo());
    }

    public void clearIpPrintersInfo() {
        clearTempFoler(getIpPrintersInfo());
    }

    /**
     * Download path manager
     */

    public String getDownloadDir(){
        String dirPath;
        dirPath = new File(getCacheDir(), EPSONIPRINT_DOWNLOAD_FOLDER).getPath();
        return dirPath;
    }

    /**
     * Uses the internal-first cache base, so the result differs from getDownloadDir whenever the
     * internal cache dir is available.
     */
    public String getDownloadDirInternal(){
        String dirPath;
        dirPath = new File(getCacheDirInternal(), EPSONIPRINT_DOWNLOAD_FOLDER).getPath();
        return dirPath;
    }

    public void initDownloadDir(){
        createTempFolder(getDownloadDir());
        clearTempFoler(getDownloadDir());
    }

    /**
     * print path manager
     */

    public String getPrintDir(){
        String dirPath;
        dirPath = new File(getCacheDir(), PRINT_FOLDER).getPath();
        return dirPath;
    }

    public String getPrintTmpDir(){
        String dirPath;
        dirPath = new File(getPrintDir(), PRINT_TEMP_FOLDER).getPath();
        return dirPath;
    }

    public void initPrintDir(){
        // temp is created inside print before clearing; clearing deletes only files, so the temp
        // folder survives while the files in both folders are removed.
        createTempFolder(getPrintDir());
        createTempFolder(getPrintTmpDir());
        clearTempFoler(getPrintDir());
    }

    /**
     * temp view path manager
     */
    public String getTempViewDir(){
        String dirPath;
        dirPath = new File(getCacheDir(), TEMP_VIEW_FOLDER).getPath();
        return dirPath;
    }

    public void initTempViewDir(){
        createTempFolder(getTempViewDir());
        clearTempFoler(getTempViewDir());
    }

    /**
     * Image conversion path manager
     */
    public String getTempImageConversionDir(){
        String dirPath;
        dirPath = new File(getCacheDir(), TEMP_IMAGE_CONVERSION_FOLDER).getPath();
        return dirPath;
    }

    public void initTempImageConversionDir(){
        createTempFolder(getTempImageConversionDir());
        clearTempFoler(getTempImageConversionDir());
    }

    /**
     * CR path manager
     */
    public String getTempCRDir(){
        String dirPath;
        dirPath = new File(getCacheDir(), TEMP_CR_FOLDER).getPath();
        return dirPath;
    }

    public void initTempCRDir(){
        createTempFolder(getTempCRDir());
        clearTempFoler(getTempCRDir());
    }

    /**
     * pdf path manager
     */
    public String getPdfDir() {
        String dirPath;
        dirPath = new File(getCacheDir(), PREVIEW_FOLDER).getPath();
        return dirPath;
    }

    public void initPdfDir() {
        createTempFolder(getPdfDir());
        clearTempFoler(getPdfDir());
    }

    /**
     * scan path manager
     */
    public String getScannedImageDir() {
        String dirPath;
        dirPath = new File(getCacheDir(), SCAN_SCANNED_IMAGE_PATH).getPath();
        return dirPath;
    }

    public String get3rdAppScannedImageDir() {
        String dirPath;
        dirPath = new File(getCacheDir(), THIRD_APP_SCANNED_IMAGE_PATH).getPath();
        return dirPath;
    }

    public void initScannedImageDir() {
        createTempFolder(getScannedImageDir());
        clearTempFoler(getScannedImageDir());
    }


    /**
     * Share path manager
     */
    public String getTempSharedDir(){
        String dirPath;
        dirPath = new File(getCacheDir(), SHARED).getPath();
        return dirPath;
    }

    public void initTempSharedDir(){
        createTempFolder(getTempSharedDir());
        clearTempFoler(getTempSharedDir());
    }


    /**
     * Temporary directory for various data access
     */
    public enum TempCacheDirectory{
        /**
         * Each constant names a sub-folder of the cache base, resolved by getTempCacheDir.
         */
        MEMORY_CARD_ACCESS("tempMemcard"),
        PHOTO_FILE_CONVERT("tempPhotoFConv"),
        GOOGLE_DRIVE_CONVERT("tempGConvert");

        String relativeDirectory;

        TempCacheDirectory(String relativeDirectory){
            this.relativeDirectory = relativeDirectory;
        }

        public String getRelativeDirectory(){
            return relativeDirectory;
        }
    }

    public File getTempCacheDir(TempCacheDirectory tempCacheDirectory){
        return new File(getCacheDir(), tempCacheDirectory.getRelativeDirectory());
    }

    /**
     * Same create-then-clear step as the other init methods, and it returns the folder so callers
     * can write into it directly.
     */
    public File initTempCacheDirectory(TempCacheDirectory tempCacheDirectory){
        File tempCacheDir = getTempCacheDir(tempCacheDirectory);
        String path = tempCacheDir.getPath();
        createTempFolder(path);
        clearTempFoler(path);
        return tempCacheDir;
    }

    /*
     * General purpose method
     */
    public static String getNotDuplicateFilename(String filePath, String path, int hex_max) {
        // A null target folder yields null instead of a name.
        if(path == null)return null;

        // Example: filePath "/x/photo.png", path "/out" and hex_max 256 try /out/photo.png_00.jpg,
        // then _01 and so on up to _ff, returning null if all 256 exist; the source name keeps its
        // own extension and .jpg is appended.
        int i = 0;
        String filename = getConvertFilename(filePath, i, path);

        while(new File(filename).exists()){
            i++;
            // Counter values that reach hex_max are never tried; with hex_max of 1 or less, only
            // _00 is checked.
            if(i < hex_max){
                filename = getConvertFilename(filePath, i, path);
            }
            else{
                return null;
            }
        }
        return filename;
    }

    public static String getConvertFilename(String filePath, int count, String path){
        String displayName = new File(filePath).getName();
        // Locale.US keeps the hex digits ASCII; %02x pads to two lower-case digits, so count 10
        // gives _0a and counts of 256 or more give three digits.
        return new File(path, String.format(Locale.US, "%s_%02x.jpg", displayName, count)).getPath();
    }

}
