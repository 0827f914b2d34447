/*
 * Fills a PrintParams record with the logging figures for one print job. makeUpPrintParams derives
 * the range-print flag from the "PrintSetting" preferences and the image list's multifile mode,
 * then sets the printed page count. It also adds per-file-type counts to rec.mFileTypeJobNum and
 * counts the printed files that sit under the memory card directory, comparing the numbers
 * getInode returns for directories. cameraCopyMakeUpPrintParams fills the same fields with fixed
 * values for camera copy jobs. Both swallow every exception, so a failure part way leaves the
 * remaining fields as they were.
 */
package com.epson.iprint.prtlogger;

import android.content.Context;
import android.content.SharedPreferences;

import com.epson.cameracopy.printlayout.ImageAndLayout;
import com.epson.iprint.prtlogger2.iprint.IprintFileUtil;
import com.epson.memcardacc.MemcardConfig;

import epson.print.EPImage;
import epson.print.EPImageList;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PrintParamSetIprint {

    static boolean getAllPrint(Context context) {
        SharedPreferences pref = context.getSharedPreferences("PrintSetting", Context.MODE_PRIVATE);
        // A missing PRINT_ALL key counts as printing all pages.
        return pref.getBoolean("PRINT_ALL", true);
    }

    static boolean getRangePrintMode(Context context, EPImageList epImageList) {
        //PrintSettingでの選択に依る
        boolean all = getAllPrint(context);

        // True only when the user picked a range and the list holds a single file. The
        // non-short-circuit & still calls isMultifileMode when all is true, so a null list throws
        // here in either case.
        return !all & !epImageList.isMultifileMode();
    }

    static int getPrintPage(EPImageList epImageList, int actualPrintSheet2) {
        int printPage;
        // Multifile jobs report one page, while a single file reports the sheets actually printed.
        if (epImageList.isMultifileMode()) {
            //複数ファイル印刷
            printPage= 1;
        } else {
            //一つの画像ファイルの複数ページ
            //実印刷ページ
            printPage= actualPrintSheet2;
        }
        return printPage;
    }

    /**
     * Caps the file count by the pages printed: 5 spooled files with printPageNum 3 give 3. A
     * single-file list gives 1 and a null list gives 0.
     */
    private static int printImageNumber(PrintParams rec, EPImageList epImageList) {
        //総計を実印刷枚数に合わせるため実印刷枚数に対するファイル数を印刷ファイル数とする
        int printFiles = 0;
        if (epImageList == null) {
            printFiles = 0;
        } else {
            if (!epImageList.isMultifileMode()) {
                //一個の画像データ
                printFiles= 1;
            } else {
                //複数ファイル印刷
                int spoolFiles = epImageList.size();
                if (rec.printPageNum < spoolFiles) {
                    printFiles= rec.printPageNum;
                } else {
                    printFiles= spoolFiles;
                }
            }
        }
        return printFiles;
    }

    static boolean isValidExtention(String ext) {
        // The whole string must be a dot followed by ASCII letters or digits, so ".jpg" passes
        // while "jpg", ".tar.gz" and "." fail.
        return ext.matches("\\.[a-zA-Z0-9]+");
    }

    //文字列をKeyにして出現した回数を覚えておくHashMap用のutility
    static void addHashCount(HashMap<String, Integer> hashCount, String type) {
        // A key seen for the first time starts from 0, so it is stored as 1.
        Integer oldValue = hashCount.get(type);
        if (oldValue == null) {
            oldValue = 0;
        }
        hashCount.put(type, oldValue + 1);
    }

    public static void setFileTypeJobNum(HashMap<String, Integer> fileTypeCount,
                                          EPImageList epImageList, int actualPrintSheet2) {
        // Counts are added to whatever the map already holds; nothing is cleared here, and a null
        // list or no printed sheets adds nothing.
        if (epImageList == null || actualPrintSheet2 <= 0) {
            return;
        }
        int fileNum;
        if (epImageList.isMultifileMode()) {
            //複数ファイル印刷
            fileNum = actualPrintSheet2;
        } else {
            //一つの画像ファイルからの複数ページ
            fileNum = 1;
        }
        // Caps the count at the list size: 5 sheets printed from a 3-image multifile list examines
        // only images 0 to 2.
        if (fileNum > epImageList.size()) {
            fileNum = epImageList.size();
        }

        //------拡張子があるならば拡張子ベースで-------
        //各ファイルの拡張子を調べる
        for (int idx = 0; idx < fileNum; idx++) {
            EPImage img = epImageList.get(idx);

            if (img.isExtentionAvailable()) {
                //jpg,jpeg...は取り合えず小文字にして、それ以外は"unkown"にする
                String extention = img.getExtention().toLowerCase(Locale.US);

                if (!isValidExtention(extention)) {
                    extention = "unkown";
                }

                addHashCount(fileTypeCount, extention);
            } else { //拡張子がない場合 ファイル名が取れない場合
                String typeStr = null;
                // Without an extension, the numeric file type picks one of the PrintParams type
                // strings; any code not listed adds no count at all.
                int fileType = img.getFileType();
                switch (fileType) {
                    case 2:
                        typeStr = PrintParams.FILE_TYPE_STR_JPEG;
                        break;
                    case 3:
                        typeStr = PrintParams.FILE_TYPE_STR_PNG;
                        break;
                    case 1:
                        typeStr = PrintParams.FILE_TYPE_STR_BMP;
                        break;
                    case 4:
                        typeStr = PrintParams.FILE_TYPE_STR_TIFF;
                        break;
                    case 4097:
                        typeStr = PrintParams.FILE_TYPE_STR_WEB;
                        break;
                    case 4098:
                        typeStr = PrintParams.FILE_TYPE_STR_SCAN;
                        break;
                    default:
                        break;
                }
                if (typeStr != null) {
                    addHashCount(fileTypeCount, typeStr);
                }

            }
        }
    }


    /**
     * メモリーカードディレクトリ配下にあるファイルの印刷数
     */
    static int getMemCardDirectoryPrint(EPImageList epImageList, int actualPrintSheet2) {
        if (epImageList == null || actualPrintSheet2 <= 0) {
            return 0;
        } else {
            int fileNum;
            if (epImageList.isMultifileMode()) {
                //複数ファイル印刷
                fileNum = actualPrintSheet2;
            } else {
                //一つの画像ファイルからの複数ページ
                fileNum = 1;
            }
            if (fileNum > epImageList.size()) {
                fileNum = epImageList.size();
            }

            //メモリカードのディレクトリを取得
            String cardDirStr = MemcardConfig.BASE_DIRECTORY + "/eproll";
            // The card directory is compared through the number getInode returns, not by its path
            // string.
            long cardDir = IprintFileUtil.getInode(cardDirStr);

            // When getInode gives 0 for the card directory, no file is counted.
            if (cardDir == 0) {
                return 0;
            }

            int count = 0;
            //各ファイルがメモリカードディレクトリ配下にあるかを調べる
            for (int idx = 0; idx < fileNum; idx++) {
                EPImage img = epImageList.get(idx);
                //画像ファイル名
                String filename = img.loadImageFileName;
                // Images without a loaded file name are skipped and not counted.
                if (filename == null) {
                    continue;
                }

                File file = new File(filename);
                //親ディレクトリが同一のinodeのとき
                if (isUnderDirectory(cardDir, file.getParentFile(), 2)) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Walks from file through parendLevel of its ancestors, parendLevel + 1 directories in all. It
     * stops early where getParentFile returns null, and a null file gives false.
     */
    private static boolean isUnderDirectory(long directory, File file, int parendLevel) {
        boolean result = false;
        File chkDir = file;

        //指定したレベルまで親ディレクトリの一致を調べる
        for (int i = 0; i <= parendLevel && chkDir != null; i++, chkDir = chkDir.getParentFile()) {
            long parentInodeNo = IprintFileUtil.getInode(chkDir.toString());

            if (directory == parentInodeNo) {
                result = true;
                break;
            }
        }
        return result;
    }


    public static void makeUpPrintParams(
            PrintParams rec
            , Context context
            , EPImageList ilist
            , int actualPrintSheet
    ) {
        // The steps run in order inside one try, so an exception leaves the later fields unset.
        // For example, a null ilist throws in getRangePrintMode before printPageNum is written.
        try {
            rec.mRangePrintMode = getRangePrintMode(context, ilist);
            rec.printPageNum = getPrintPage(ilist, actualPrintSheet);
            setFileTypeJobNum(rec.mFileTypeJobNum, ilist, actualPrintSheet);

            rec.mMemcardFile = getMemCardDirectoryPrint(ilist, actualPrintSheet);
        } catch (Exception e) {
        }
    }//makeUpPrintParams

    /**
     * Camera Copy用に報告データを作成する
     */
    public static void cameraCopyMakeUpPrintParams(PrintParams rec
    , Context context
    , List<ImageAndLayout> ilist
    , int actualPrintSheet) {
        try {
            // Camera copy never prints a page range, and the printed sheet count is used directly
            // as the page count.
            rec.mRangePrintMode = false;
            rec.printPageNum = actualPrintSheet;

            // 画像タイプを登録。"capture"としてカウントする。
            addHashCount(rec.mFileTypeJobNum, "capture");

            // メモリーカードを使う機能メニューがないので 0 のまま。
            rec.mMemcardFile = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Builds a list holding only the original file names of at most actualPrintImages layouts.
     * Multifile mode is set only when more than one image was added, so a single image stays in
     * single-file mode.
     */
    private static EPImageList makeTempEPImageList(List<ImageAndLayout> ilist, int actualPrintImages) {
        EPImageList epImageList = new EPImageList();
        int num = 0;
        for(ImageAndLayout img : ilist) {
            if(num >= actualPrintImages) {
                break;
            }
            EPImage epImage = new EPImage();
            epImage.loadImageFileName = img.getOrgFileName();
            epImageList.add(epImage);
            num++;
        }
        if (epImageList.size() > 1) {
            epImageList.setMultifileMode(true);
        }
        return epImageList;
    }

}
