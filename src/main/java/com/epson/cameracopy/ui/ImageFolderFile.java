/*
 * Wraps an image picked from a folder for preview and printing. prepareImage must run first: it
 * clears earlier work files and, for HEIF input, converts the image to a JPEG. After that
 * conversion, getPrintFileName returns the JPEG in place of the original. getImageProcFileName
 * copies the print file to a temporary JPEG, and deleteTemporaryFile removes both work files.
 */
package com.epson.cameracopy.ui;

import android.content.Context;

import com.epson.cameracopy.alt.FileUtils;

import epson.common.ImageUtil;
import epson.print.IprintApplication;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

class ImageFolderFile implements ImagePreviewFile, Serializable {

    private static final long serialVersionUID = 1L;

    private String mImageFolderFileName;

    private String mTemporaryFileName;

    private String mConvertFilename;

    public ImageFolderFile(String fileName) {
        mImageFolderFileName = fileName;
    }

    public String getImageProcFileName(Context context) {
        // If the new temporary file already exists, it is used as is; otherwise the print file is
        // copied into it. A failed copy returns null.
        File destFile = FileUtils.getNewTemporaryJpegFile(context);
        if (!destFile.exists()) {
            try {
                FileUtils.copy(new File(getPrintFileName()), destFile);
            } catch (IOException e) {
                return null;
            }
        }
        mTemporaryFileName = destFile.toString();
        return mTemporaryFileName;
    }

    public String getPrintFileName() {
        if (mConvertFilename != null) {
            return mConvertFilename;
        }
        return mImageFolderFileName;
    }

    public void deleteTemporaryFile() {
        localDeleteFile(mTemporaryFileName);
        mTemporaryFileName = null;

        // The converted JPEG has a fixed name in the camera-copy temp directory, so it is deleted
        // whether or not this instance created it. The application instance supplies the context
        // because this method takes none.
        String fileName = getHeifToJpegFile(IprintApplication.getInstance()).getPath();
        localDeleteFile(fileName);
        mConvertFilename = null;
    }

    private void localDeleteFile(String fileName) {
        if (fileName == null) {
            return;
        }
        File deleteFile = new File(fileName);
        if (deleteFile.exists()) {
            deleteFile.delete();
        }
    }

    boolean prepareImage(Context context) {
        // If conversion fails, mConvertFilename stays null, so getPrintFileName falls back to the
        // original HEIF path.
        mConvertFilename = null;
        deleteTemporaryFile();

        if (ImageUtil.isHEIFFormat(mImageFolderFileName)) {
            String convertHeifToJpegFileName
                    = getHeifToJpegFile(context).getPath();
            if (!ImageUtil.convertHEIFtoJPEG(mImageFolderFileName, convertHeifToJpegFileName)) {
                return false;
            }
            mConvertFilename = convertHeifToJpegFileName;
        }

        return true;
    }

    /**
     * HEIF 形式のため JPEG への変換が必要かどうかを返します。
     * @return 変換が必要な場合は true
     */
    public boolean needsConvert(Context context) {
        return ImageUtil.isHEIFFormat(mImageFolderFileName);
    }

    /**
     * Every instance uses this same path, so a newer conversion replaces an older one.
     */
    private File getHeifToJpegFile(Context context) {
        return new File(FileUtils.getCameracopyTempDir(context),
                "heif_to_jpeg.jpg");
    }

    public boolean doSave(String filename) {
        // 未対応なので何もせずに終了
        return false;
    }

    public boolean needSaveButton() {
        // 保存ボタンを表示しない。
        return false;
    }
}
