/*
 * Fills a PrintParams with statistics from a print job. makeUpPrintParams takes the range-print
 * mode from the saved "PrintSetting" preferences, a page count, per-file-type job counts and the
 * number of images under one directory prefix. In multi-file mode the images considered are the
 * first printPage entries, capped at the list size. Otherwise only the first image is examined.
 */
package com.epson.iprint.prtlogger2.iprint;

import android.content.Context;
import android.content.SharedPreferences;

import com.epson.iprint.prtlogger2.PrintParams;

import epson.print.EPImage;
import epson.print.EPImageList;

import java.util.HashMap;
import java.util.Locale;

public class PrintParamSetIprint {

    // 以下PrintPreferenceに保存された値（印刷実行時に保存された値）を取得
    static boolean getAllPrint(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PrintSetting", 0);
        // Defaults to true, so a job with no stored setting is treated as printing all pages.
        return prefs.getBoolean("PRINT_ALL", true);
    }
    static boolean getRangePrintMode(Context context, EPImageList epImageList) {
        // マルチファイル印刷の場合は常にfalse
        return !getAllPrint(context) & !epImageList.isMultifileMode();

    }

    static int getPrintPage(EPImageList epImageList, int printPage) {
        // Multi-file jobs record a page count of 1, and single-file jobs record printPage
        // unchanged.
        return epImageList.isMultifileMode() ? 1 : printPage;
    }

    /**
     * The result is 0 for a null list and 1 outside multi-file mode. Otherwise it is the list size
     * capped at printPageNum, so 5 images with printPageNum 3 gives 3.
     */
    private static int printImageNumber(PrintParams printParams, EPImageList epImageList) {
        int image_num;
        if (epImageList == null) {
            image_num = 0;
        } else if (!epImageList.isMultifileMode()) {
            image_num = 1;
        } else {
            image_num = epImageList.size();
            if (printParams.printPageNum < image_num) {
                image_num = printParams.printPageNum;
            }
        }
        return image_num;
    }

    // 拡張子は "." + 英数字のみ有効
    static boolean isValidExtention(String extention) {
        // The whole string must match. ".jpg" passes, while "jpg" and ".tar.gz" fail.
        return extention.matches("\\.[a-zA-Z0-9]+");
    }

    /**
     * A missing key starts from 0, so the first call for a key stores 1.
     */
    static void addHashCount(HashMap<String, Integer> hashMap, String key) {
        Integer count = hashMap.get(key);
        if (count == null) {
            count = 0;
        }
        hashMap.put(key, count + 1);
    }

    /**
     * Nothing is counted for a null list or for printPage <= 0. For example, a multi-file list of
     * 5 with printPage 3 counts the first 3 images, and a single-file job counts only image 0.
     */
    public static void setFileTypeJobNum(HashMap<String, Integer> fileTypeJobNum, EPImageList epImageList, int printPage) {
        if (epImageList == null || printPage <= 0) {
            return;
        }
        // マルチファイル印刷の場合のみ全画像を対象とする
        int i_max = 1;
        if (epImageList.isMultifileMode()) {
            i_max = printPage;
        }
        if (i_max > epImageList.size()) i_max = epImageList.size();
        int ii = 0;
        while (ii < i_max) {
            EPImage ep_image = epImageList.get(ii);
            if (ep_image.isExtentionAvailable()) {
                // Lower-casing with Locale.US keeps the key the same whatever the device locale
                // is.
                String extention = ep_image.getExtention().toLowerCase(Locale.US);
                if (!isValidExtention(extention)) {
                    // Every extension that fails the pattern is counted under this one shared key.
                    extention = "unkown";
                }
                addHashCount(fileTypeJobNum, extention);
            } else {
                // When no extension is available, the numeric file type selects a fixed name.
                // Types not listed in the switch are not counted at all.
                int file_type = ep_image.getFileType();
                String extention = null;
                switch (file_type) {
                    case 1:
                        extention = "bmp";
                        break;
                    case 2:
                        extention = "jpeg";
                        break;
                    case 3:
                        extention = "png";
                        break;
                    case 4:
                        extention = "tiff";
                        break;
                    case 4097:
                        extention = "http";
                        break;
                    case 4098:
                        extention = "scan";
                        break;
                }
                if (extention != null) {
                    addHashCount(fileTypeJobNum, extention);
                }
            }
            ii++;
        }
    }


    /**
     * Uses the same bounds as setFileTypeJobNum. The plain startsWith test also counts paths in
     * sibling directories whose names begin with the same prefix.
     */
    static int getMemCardDirectoryPrint(EPImageList epImageList, int printPage) {
        int memcard_directory_print_cnt = 0;
        if (epImageList == null || printPage <= 0) {
            return memcard_directory_print_cnt;
        }
        int i_max = 1;
        if (epImageList.isMultifileMode()) {
            i_max = printPage;
        }
        if (i_max > epImageList.size()) i_max = epImageList.size();

        String memcard_directory = "/mnt/sdcard/eproll";

        int ii = 0;
        while (ii < i_max) {
            EPImage ep_image = epImageList.get(ii);
            if (ep_image.loadImageFileName.startsWith(memcard_directory)) {
                memcard_directory_print_cnt++;
            }
            ii++;
        }
        return memcard_directory_print_cnt;
    }

    /**
     * mRangePrintMode, printPageNum and mMemcardFile are overwritten, but mFileTypeJobNum is only
     * added to, so counts from earlier calls on the same params accumulate.
     */
    public static void makeUpPrintParams(PrintParams params, Context context, EPImageList epImageList, int printPage) {

        boolean rangePrintMode = getRangePrintMode(context, epImageList);
        params.mRangePrintMode = rangePrintMode;

        int printPageNum = getPrintPage(epImageList, printPage);
        params.printPageNum = printPageNum;

        // Receives the raw printPage rather than printPageNum, because printPageNum is 1 in
        // multi-file mode and would limit counting to a single image.
        setFileTypeJobNum(params.mFileTypeJobNum, epImageList, printPage);

        int memcardFile = getMemCardDirectoryPrint(epImageList, printPage);
        params.mMemcardFile = memcardFile;
    }

}
