package com.epson.iprint.apf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Log;

import com.epson.sd.common.apf.apflib;

import epson.common.ExternalFileUtils;
import epson.common.ImageUtil;
import epson.print.EPImageUtil;
import epson.print.MyPrinter;
import epson.print.Util.BmpFileSize;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Adapter for the native apflib image processing.
 */
public class ApfAdapter {
    protected static final String APF_IMAGE_DIR = "apf_image";
    protected static final String FILE_PREFIX_APF = "apf";
    protected static final String FILE_PREFIX_TMP1 = "tmp1_";
    protected static final String FILE_PREFIX_TMP2 = "tmp2_";
    public static final String BMP_EXTENSION = ".bmp";

    /**
     * Static, so one lock is shared by every ApfAdapter and only one getApfResult runs apflib at a
     * time.
     */
    protected static final ReentrantLock mApfLock = new ReentrantLock();
    protected Context mApplicationContext;
    protected File mApfImageDir;

    /**
     * @param context Context (its ApplicationContext is kept)
     */
    public ApfAdapter(Context context) {
        // Keeps the application context so the adapter holds no Activity.
        mApplicationContext = context.getApplicationContext();
        mApfImageDir = new File(
                ExternalFileUtils.getInstance(mApplicationContext).getCacheDir(),
                APF_IMAGE_DIR);
        ExternalFileUtils.getInstance(mApplicationContext).createTempFolder(mApfImageDir.getPath());
    }

    /**
     * Clears the APF image directory.
     *
     * @param context Context
     */
    public static void clearDirectory(Context context) {
        deleteDirectory(new File(
                ExternalFileUtils.getInstance(context).getCacheDir(),
                APF_IMAGE_DIR));
    }

    /**
     * Deletes a file, or the contents of a directory.
     *
     * @param target file or directory to delete
     */
    public static void deleteDirectory(File target) {
        if (target.exists()) {
            if (target.isDirectory()) {
                // Deletes only the contents; the target directory itself stays. Subdirectories are
                // emptied first because File.delete fails on a non-empty directory.
                for (File delDir : target.listFiles()) {
                    if (delDir.isDirectory()) {
                        deleteDirectory(delDir);
                    }

                    if (delDir.exists()) {
                        delDir.delete();
                    }
                }
            } else {
                target.delete();
            }
        }
    }

    /**
     * Reads the Exif orientation value.
     *
     * @param targetPath image file path
     * @return orientation value (0 if not readable)
     */
    public static int getExifRotationValue(String targetPath) {
        // An IOException returns 0, the same value as ORIENTATION_UNDEFINED, so callers cannot
        // tell a read failure from a missing tag.
        try {
            ExifInterface exif = new ExifInterface(targetPath);
            int pOrientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            return pOrientation;
        } catch (IOException e) {
        }

        return 0;
    }


    /**
     * Rotates the image file according to the Exif orientation value.
     *
     * @param orientationExitStatus orientationExitStatus
     * @param inFile input File
     * @param outFile File for the rotated image
     * @return outFile if rotated, otherwise inFile
     */
    public static File rotateWithExifValue(int orientationExitStatus, File inFile, File outFile) {
        EPImageUtil epImageUtil = new EPImageUtil();

        // Only the three rotation values write outFile. Mirrored and other values return inFile
        // untouched, and callers compare the returned File to decide which temp file to delete.
        switch (orientationExitStatus) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                epImageUtil.rotateR90Image(inFile.toString(), outFile.toString());
                return outFile;

            case ExifInterface.ORIENTATION_ROTATE_180:
                epImageUtil.rotate180Image(inFile.toString(), outFile.toString());
                return outFile;

            case ExifInterface.ORIENTATION_ROTATE_270:
                epImageUtil.rotateR270Image(inFile.toString(), outFile.toString());
                return outFile;
        }

        return inFile;
    }

    /**
     * Returns the APF result file, processing the image if needed.
     *
     * @param strImageFileName original image file name
     * @param apfMode APF mode
     * @param sharpness sharpness
     * @param clearlyVivid Clearly&Vivid
     * @return APF result file name (null on failure)
     */
    public String getApfResult(String strImageFileName, int apfMode, int sharpness, int clearlyVivid) {
        // The name depends only on the source path and the three settings, so an existing file
        // from an earlier identical request is returned without processing again.
        String strApfFileName = getApfFilename(strImageFileName, apfMode, sharpness, clearlyVivid);

        if (canUseApfResult(strApfFileName)) {
            return strApfFileName;
        }

        try {
            // If the thread is interrupted while waiting, null is returned and nothing is
            // processed.
            mApfLock.lockInterruptibly();
            // Only the value 1 turns an option on; any other value means off.
            boolean automatic = (apfMode == 1);
            boolean sharp = (sharpness == 1);
            boolean vivid = (clearlyVivid == 1);

            try {
                if (!processApf(
                        strImageFileName,
                        strApfFileName,
                        automatic,
                        sharp,
                        vivid)) {
                    return null;    //failed
                }
            } finally {
                // Released in finally, so a false result or a thrown Error still frees the lock
                // for other callers.
                mApfLock.unlock();
            }
        } catch (InterruptedException ie) {
            return null;
        }
        return strApfFileName;
    }

    /**
     * Checks whether an APF result already exists.
     *
     * @param strApfFileName APF file name
     * @return true if the APF result file exists
     */
    protected boolean canUseApfResult(String strApfFileName) {
        return (new File(strApfFileName)).exists();
    }


    /**
     * Gets the MIME type of a file with BitmapFactory.decodeFile
     *
     * @param filepath String file path
     * @return String -> MIME type (ex "image/jpeg")
     */
    public static String getMimeTypeWithBitmapFactory(final String filepath){
        BitmapFactory.Options o = new BitmapFactory.Options();
        // outMimeType stays null when the file cannot be decoded, which falls through to the final
        // else and returns false.
        o.inJustDecodeBounds = true;   // decode bounds only, no bitmap data.
        BitmapFactory.decodeFile(filepath, o);
        return o.outMimeType;
    }

    /**
     * Runs APF processing.
     *
     * @param strImageFileName original image file name
     * @param strApfFileName APF output file name
     * @param automatic auto adjust true/false
     * @param sharpness sharpness true/false
     * @param clearlyVivid "Clearly & Vivid" true/false
     * @return true on success
     */
    public boolean processApf(String strImageFileName, String strApfFileName, boolean automatic, boolean sharpness, boolean clearlyVivid) {
        File tempBmpFile = null;
        try {
            String bmpFileName;
            int orientationExitStatus = 0;
            String strMimeType = getMimeTypeWithBitmapFactory(strImageFileName);
            if("image/bmp".equals(strMimeType)) {
                // BMP is passed to apflib as is.
                bmpFileName = strImageFileName;
            } else if("image/png".equals(strMimeType)) {
                tempBmpFile = convertPngToBmp(strImageFileName);
                if (tempBmpFile == null) {
                    // Failures are signalled with OutOfMemoryError. Being an Error, it passes the
                    // catch (Exception) below: finally still deletes the temp BMP, then the error
                    // reaches the caller.
                    throw new OutOfMemoryError("in convertPngToBmp()");
                }
                bmpFileName = tempBmpFile.toString();
            } else if("image/jpeg".equals(strMimeType)){
                tempBmpFile = convertJpegToBmp(strImageFileName);
                if(tempBmpFile == null){
                    throw new OutOfMemoryError("in convertJpegToBmp()");
                }
                // For JPEG the BMP from convertJpegToBmp is already rotated, and apflib is also
                // given the Exif orientation of the source.
                orientationExitStatus = getExifRotationValue(strImageFileName);
                bmpFileName = tempBmpFile.toString();
            } else {
                return false;
            }

            // native APF processing.
            apflib apf = new apflib();

            apf.interrupt();
            boolean bResult =  apf.apfFile(strImageFileName, orientationExitStatus,
                    bmpFileName, strApfFileName,
                    automatic, sharpness, clearlyVivid);
            Log.v("ApfAdapter", "apf returns <" + bResult + ">");

            if(!bResult){
                new File(strApfFileName).delete();
                throw new OutOfMemoryError("in apflib.apfFile()");
            }

            // This check runs after apflib has written strApfFileName, so a failure here deletes
            // that file so that canUseApfResult does not find it later.
            if (!BmpFileSize.checkDiskCapacity(mApplicationContext.getExternalFilesDir(null).getPath(), 8*1024)) {
                // free disk space check
                new File(strApfFileName).delete();
                throw new OutOfMemoryError("in apflib.apfFile() size check");
            }

            return true;
        } catch (Exception e) {
        } finally {
            // Runs on every outcome. For BMP input tempBmpFile stays null, so the caller's source
            // file is never deleted.
            if (tempBmpFile != null && tempBmpFile.exists()) {
                // delete temporary BMP
                tempBmpFile.delete();
            }
        }
        return false;
    }

    /**
     * Converts PNG to BMP.
     *
     * @param strPngFileName PNG file name
     * @return BMP file (null on failure)
     */
    protected File convertPngToBmp(String strPngFileName) {
        // PNG is converted to BMP through a temporary JPEG in the temp view directory. The JPEG is
        // deleted in finally, and a missing JPEG returns null.
        String tempJpegFileName = ImageUtil.png2jpeg(
                mApplicationContext,
                strPngFileName,
                1);
        if (tempJpegFileName == null) {
            return null;
        }

        // temporary JPEG file
        File tempJpegFile = new File(
                new File(ExternalFileUtils.getInstance(mApplicationContext).getTempViewDir()),
                tempJpegFileName);

        File tempBmpFile = null;
        if (tempJpegFile.exists()) {
            try {
                String bmpFileName = getTmpBmpFilename(strPngFileName, FILE_PREFIX_TMP1);
                tempBmpFile = new File(bmpFileName);

                EPImageUtil epImageUtil = new EPImageUtil();
                int status = epImageUtil.jpg2bmp(tempJpegFile.toString(), tempBmpFile.toString(), 1);
                if( status != 0) {
                    return null;
                }
            } finally {
                tempJpegFile.delete();
            }
        }

        return tempBmpFile;
    }

    /**
     * Converts JPEG to BMP, rotated by the Exif orientation.
     *
     * @param strJpegFileName JPEG File
     * @return BMP file (null on failure)
     */
    protected File convertJpegToBmp(String strJpegFileName) {

        File tempFile1 = null;
        File resultImageFile = null;
        File resultFile = null;

        try {
            String bmpFileName;
            // The name is derived from the source path, so repeated conversions of the same file
            // reuse and overwrite the same temp BMP.
            bmpFileName = getTmpBmpFilename(strJpegFileName, FILE_PREFIX_TMP1);
            tempFile1 = new File(bmpFileName);
            EPImageUtil epImageUtil = new EPImageUtil();

            int status = epImageUtil.jpg2bmp(strJpegFileName, tempFile1.toString(), 1);

            if(status != 0) {
                return null;
            }

            int orientationExitStatus = getExifRotationValue(strJpegFileName);

            bmpFileName = getTmpBmpFilename(strJpegFileName, FILE_PREFIX_TMP2);
            resultImageFile = new File(bmpFileName);

            // making the rotated bmp file.
            resultFile = rotateWithExifValue(orientationExitStatus,
                    tempFile1,
                    resultImageFile);
        } finally {
            // Keeps only the file being returned: tempFile1 when no rotation was needed,
            // resultImageFile when rotated. On the early null return, resultFile is null, so
            // tempFile1 is removed.
            if (tempFile1 != null && resultFile != tempFile1 && tempFile1.exists()) {
                // temporary BMP
                tempFile1.delete();
            }
            if (resultImageFile != null && resultFile != resultImageFile && resultImageFile.exists()) {
                // temporary BMP
                resultImageFile.delete();
            }
        }

        return resultFile;
    }

    /**
     * Builds a temporary BMP file name in the APF directory.
     *
     * @param strOriginalFileName original file name
     * @param strPrefix file name prefix
     * @return temporary file name
     */
    protected String getTmpBmpFilename(String strOriginalFileName, String strPrefix) {
        if (mApfImageDir == null) {
            return null;
        }
        // nameUUIDFromBytes gives a name-based (MD5) UUID, so the same path always maps to the
        // same file name.
        UUID uuid = UUID.nameUUIDFromBytes(strOriginalFileName.getBytes());
        File file = new File(mApfImageDir, strPrefix + uuid.toString() + BMP_EXTENSION);
        return file.toString();
    }

    /**
     * Builds the APF result file name.
     *
     * @param strOriginalFileName original file name
     * @param nApfMode APF mode
     * @param nSharpness sharpness
     * @param nClearlyVivid Clearly & Vivid
     * @return APF file name
     */
    public String getApfFilename(String strOriginalFileName, int nApfMode, int nSharpness, int nClearlyVivid) {
        // For example, mode 1, sharpness 0 and vivid 1 give the prefix "apf1s0c1_", so each
        // settings combination gets its own result file.
        String strPrefix =
                String.format(Locale.US,"%s%ds%dc%d_", FILE_PREFIX_APF, nApfMode, nSharpness, nClearlyVivid);
        return getTmpBmpFilename(strOriginalFileName, strPrefix);
    }

    /**
     * @param context Context
     * @return current printer name without the leading "epson"
     */
    public static String getCurrentPrinterId(Context context) {
        String name = MyPrinter.getCurPrinter(context).getName();
        if(name == null){
            return "";
        }
        // strip leading "Epson".
        return name.replaceFirst("(?i)^epson +", "");

    }

    /**
     * Checks whether the Epson Color logo is to be displayed.
     *
     * @param context Context
     * @param orientation orientation
     * @param logoDefine logo definition
     * @param isPrintLogoOn logo print setting
     * @return true if the logo is to be displayed
     */
    public static boolean isEpsonColor(Context context, int orientation, int logoDefine, boolean isPrintLogoOn) {
        apflib apf = new apflib();
        return apf.isDspEpsonColorLogo(getCurrentPrinterId(context), orientation, logoDefine, isPrintLogoOn);
    }
}
