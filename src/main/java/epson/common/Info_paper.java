/*
 * Holds the pixel geometry of one paper size: the full sheet, the printable area with a border,
 * and the printable area without one, plus the top and left offsets of each. Right and bottom
 * margins and the 2-up and 4-up cell sizes are computed from these on demand. getInfoPaper picks a
 * resolution flag from the current printer's language. It then looks the media up in a table
 * parsed from an area-info file, which is cached in static state keyed on the file's modification
 * time. If the media is not there, it builds an instance from the maintenance library's
 * getMediaInfo array. The static rect helpers take a plain width, height and resolution flag, so
 * they can be used without an instance.
 */
package epson.common;

import android.content.Context;
import android.graphics.Rect;

import com.epson.mobilephone.common.maintain2.MaintainPrinter2;

import epson.print.MyPrinter;
import epson.print.Util.EPLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

public class Info_paper {


    /**
     * Both bases are public, static and not final, so a change here shifts getBorder_pixel and
     * every border-based rect. The 300 dpi base is 35 and the 360 dpi base is 42.
     */
    static public int boder_pixel_300 = 26 + 9; //300DPI用
    static public int boder_pixel_360 = 31 + 11;//360DPI用


    // printer languages 0 and 1 use 360 dpi (1), all others 300 dpi (8)
    public static int getCurPrinterResolution(Context context){
        int resolution;
        // Only the flags 1 and 8 come out of this method, so the 2, 4 and 16 cases of
        // getBorder_pixel are not reached through getInfoPaper.
        int lang = MyPrinter.getCurPrinter(context).getLang();
        if (lang == 0 || lang == 1) {
            //360DPI
            resolution = 1;
        } else {
            //300DPI
            resolution = 8;
        }
        return resolution;
    }

    // border width in pixels for a resolution flag (1 = 360 dpi, 8 = 300 dpi)
    public static int getBorder_pixel(int resolution) {
        // The other flags scale the bases. Flag 2 gives 42 * 2 = 84, flag 4 gives 35 / 2 = 17
        // after integer division, and flag 16 gives 70. Any flag not listed, including 0, falls
        // back to the 360 dpi value of 42.
        switch (resolution) {
            case 1:
                return boder_pixel_360;
            case 2:
                return boder_pixel_360 * 2;
            case 4:
                return boder_pixel_300 / 2;
            case 8:
                return boder_pixel_300;
            case 16:
                return boder_pixel_300 * 2;
        }
        return boder_pixel_360;
    }

    /**
     * Values are stored exactly as given, with no range check, and are in pixels at the resolution
     * the instance was built for.
     */
    public int getPaper_width() {
        return paper_width;
    }
    public void setPaper_width(int paper_size_width) {
        this.paper_width = paper_size_width;
    }
    public int getPaper_height() {
        return paper_height;
    }
    public void setPaper_height(int paper_size_height) {
        this.paper_height = paper_size_height;
    }

    /**
     * 縁あり用印字サイズ取得
     * @return
     */
    public int getPaper_width_boder() {
        return paper_width_boder;
    }
    public void setPaper_width_boder(int paper_size_width_boder) {
        this.paper_width_boder = paper_size_width_boder;
    }
    public int getPaper_height_boder() {
        return paper_height_boder;
    }
    public void setPaper_height_boder(int paper_size_height_boder) {
        this.paper_height_boder = paper_size_height_boder;
    }

    /**
     * The file reader sets these bordered-area offsets from its margin records. The private
     * constructor derives them instead: the left offset centers the area and the top offset is the
     * border width.
     */
    private int leftMargin_border;
    private int topMargin_border;
    public int getLeftMargin_border() {
        return leftMargin_border;
    }
    public void setLeftMargin_border(int paper_size_left_boder) {
        this.leftMargin_border = paper_size_left_boder;
    }
    public int getTopMargin_border() {
        return topMargin_border;
    }
    public void setTopMargin_border(int paper_size_top_boder) {
        this.topMargin_border = paper_size_top_boder;
    }


    /*
	 * bottom and right margins are derived from the paper size,
	 * the printable size and the top/left margin.
	 */

    public int getBottomMargin_border() {
        // The bottom margin is whatever remains after the top margin and the printable height. For
        // example, height 3508, printable height 3400 and top 42 give 66. If the stored values do
        // not add up, a negative result is returned as is.
        return getPaper_height() - getPaper_height_boder() - topMargin_border;
    }
    public int getRightMargin_border() {
        return getPaper_width() - getPaper_width_boder() - leftMargin_border;
    }

    /**
     * Both the bordered (boder) and borderless (boderless) sets are kept on one object, and the
     * reader fills each from its own margin record type.
     */
    private  int paper_width_boder;
    private  int paper_height_boder;
    private  int paper_width_boderless;
    private  int paper_height_boderless;
    private  int paper_width;
    private  int paper_height;
    private  int topMargin;
    private  int leftMargin;
    /**
     * The resolution flag is passed to getBorder_pixel by the N-up area methods. It stays 0 on an
     * instance built with the public constructor until setResolution is called, and flag 0 gives
     * the 42-pixel fallback.
     */
    private int resolution;


    /**
     * /縁無し用印字サイズ取得
     * @return
     */
    public int getPaper_width_boderless() {
        return paper_width_boderless;
    }
    public void setPaper_width_boderless(int paper_size_width_boderless) {
        this.paper_width_boderless = paper_size_width_boderless;
    }
    public int getPaper_height_boderless() {
        return paper_height_boderless;
    }
    public void setPaper_height_boderless(int paper_size_height_boderless) {
        this.paper_height_boderless = paper_size_height_boderless;
    }

    public int getLeftMargin() {
        return leftMargin;
    }
    public void setLeftMargin(int paper_size_left) {
        this.leftMargin = paper_size_left;
    }
    public int getTopMargin() {
        return topMargin;
    }
    public void setTopMargin(int paper_size_top) {
        this.topMargin = paper_size_top;
    }
    public void setResolution(int resolution){
        this.resolution = resolution;
    }
    /**
     * The borderless bottom margin uses the same subtraction as the bordered one, but with the
     * borderless height and topMargin.
     */
    public int getBottomMargin() {
        return getPaper_height() - getPaper_height_boderless() - topMargin;
    }
    public int getRightMargin() {
        return getPaper_width() - getPaper_width_boderless() - leftMargin;
    }

    /**
     * The parameter order matches the first eight entries of getMediaInfo's array. The bordered
     * left offset is centered: width 2480 with printable width 2400 gives 40. The top offset is
     * the border width for the flag, which is 35 at flag 8.
     */
    private Info_paper(int paper_width,int paper_height,int paper_width_boder,int paper_height_boder,int leftMargin,int topMargin,int paper_width_boderless,int paper_height_boderless,int resolution){
        this.paper_height = paper_height;
        this.paper_width = paper_width;
        this.paper_height_boder = paper_height_boder;
        this.paper_height_boderless = paper_height_boderless;
        this.leftMargin_border = (paper_width - paper_width_boder)/2;
        this.topMargin_border = getBorder_pixel(resolution);
        this.paper_width_boder = paper_width_boder;
        this.paper_width_boderless = paper_width_boderless;
        this.topMargin = topMargin;
        this.leftMargin = leftMargin;
        this.resolution = resolution;
    }

    /**
     * Every field starts at 0, and AreaInfoCache fills them through the setters.
     */
    public Info_paper(){

    }

    /**
     * A table entry is returned as the shared cached instance, so a setter called on it changes
     * what later lookups get until the file is reread. Returns null when neither the table nor
     * getMediaInfo knows the media.
     */
    public static Info_paper getInfoPaper(Context context, int media) {
        int resolution = getCurPrinterResolution(context);

        Hashtable<Integer,Info_paper> hInfo = AreaInfoCache.getAreaInfo(context, resolution);
        if (hInfo != null) {
            if (hInfo.containsKey(media)) {
                return hInfo.get(media);
            }
        }

        // The fallback builds a new object on each call, and nothing from getMediaInfo is added to
        // the cache.
        MaintainPrinter2 maintainPrinter = MaintainPrinter2.getInstance();
        int[] mediaAreaInfo = maintainPrinter.getMediaInfo(media, resolution);
        if(mediaAreaInfo != null){
            return new Info_paper(mediaAreaInfo[0], mediaAreaInfo[1],
                    mediaAreaInfo[2], mediaAreaInfo[3],
                    mediaAreaInfo[4], mediaAreaInfo[5],
                    mediaAreaInfo[6], mediaAreaInfo[7],
                    resolution);
        }
        return null;
    }

    /**
     * Skips both the area-info file and the current printer and always asks for flag 1, so the
     * bordered top offset is always 42 pixels.
     */
    public static Info_paper get360DpiPaperSizeInfo(int media){
        MaintainPrinter2 maintainPrinter = MaintainPrinter2.getInstance();
        int[] mediaAreaInfo = maintainPrinter.getMediaInfo(media, 1);
        if(mediaAreaInfo != null){
            return new Info_paper(mediaAreaInfo[0], mediaAreaInfo[1],
                    mediaAreaInfo[2], mediaAreaInfo[3],
                    mediaAreaInfo[4], mediaAreaInfo[5],
                    mediaAreaInfo[6], mediaAreaInfo[7],
                    1);
        }
        return null;
    }


    /**
     * get paper size for 2 in 1
     * @param none
     * @return rect
     */
    public Rect getPaperSize_2in1() {
        // Passing false halves the bare sheet without subtracting any border. The printing-area
        // variants below pass true, which also takes half the border width off each halved side.
        return Info_paper.getRect_2in1(getPaper_width(), getPaper_height(), resolution, false);
    }

    /**
     * get paper size for 4 in 1
     * @param none
     * @return rect
     */
    public Rect getPaperSize_4in1() {
        return Info_paper.getRect_4in1(getPaper_width(), getPaper_height(), resolution, false);
    }


    /**
     * get printing area for 2 in 1
     * @param none
     * @return rect
     */
    public Rect getPrintingArea_2in1() {
        return Info_paper.getRect_2in1(getPaper_width_boder(), getPaper_height_boder(), resolution, true);
    }

    /**
     * get printable area for 4 in 1
     * @param none
     * @return rect
     */
    public Rect getPrintingArea_4in1() {
        return Info_paper.getRect_4in1(getPaper_width_boder(), getPaper_height_boder(), resolution, true);
    }

    /**
     * get printing area for 2 in 1
     * @params width, height
     * @return rect
     */
    public static Rect getRect_2in1(int width, int height, int res, boolean flg){
        int base = 0;
        if (flg){
            // Half the border width, for example 35 / 2 = 17 at flag 8 or 42 / 2 = 21 at flag 1.
            base = getBorder_pixel(res) / 2;
        }


        Rect rect = new Rect();
        int resolution_2in1 = 2;
        // A square sheet is treated as portrait, so its height is halved. For example, 2400x3400
        // at flag 8 with flg set gives right 2400 and bottom 1700 - 17 = 1683. The rect starts at
        // the origin, so its width() and height() equal right and bottom.
        if (width <= height) { // vertical
            rect.right = width;
            rect.bottom = height / resolution_2in1 - base;
        }
        else {
            rect.right = width / resolution_2in1 - base;
            rect.bottom = height;
        }
        return rect;
    }

    /**
     * get printable area for 4 in 1
     * @params width, height
     * @return rect
     */
    public static Rect getRect_4in1(int width, int height, int res, boolean flg){
        int base = 0;
        if (flg){
            base = getBorder_pixel(res) / 2;
        }

        Rect rect = new Rect();
        int resolution_4in1 = 2;
        // Both sides are halved. For example, 2400x3400 at flag 1 with flg set gives right 1200 -
        // 21 = 1179 and bottom 1700 - 21 = 1679.
        rect.right = width / resolution_4in1 - base;
        rect.bottom = height / resolution_4in1 - base;
        return rect;
    }

    // layout 65536 is 2-up, 131072 and 262144 are 4-up
    public static int[] getMultiLayoutArea(int layout, int width, int height, int res){

        Rect rctArea = new Rect();
        switch (layout){
            case 65536:
                rctArea = Info_paper.getRect_2in1(width, height, res, true);
                break;
            case 131072:
            case 262144:
                rctArea = Info_paper.getRect_4in1(width, height, res, true);
                break;
            // Any other layout value returns the width and height unchanged, without subtracting a
            // border.
            default:
                return new int[]{width, height};
        }

        // The helper rects start at (0,0), so width() and height() are their right and bottom
        // values.
        return new int[]{rctArea.width(), rctArea.height()};
    }

    /*
     * キャッシュ処理
     */
    static class AreaInfoCache {
        /**
         * Every field in the area-info file is a 4-byte little-endian int, which toInt decodes.
         */
        static final int SIZE_OF_EPS_INT32 = 4;
        /**
         * The cache is shared by all callers and reused only while the file's lastModified still
         * equals areaInfoTimeStamp.
         */
        private static Hashtable<Integer, Info_paper> areaInfoCache = null;
        private static long  areaInfoTimeStamp = -1L;

        /**
         * Parses a media count, then for each media its id, width, height and a margin count,
         * followed by that many records of type, top, left, bottom and right. Returns null on a
         * missing file or any short read. In that case the earlier cache and timestamp are left as
         * they were.
         */
        public static Hashtable<Integer, Info_paper> getAreaInfo(Context context, int resolution){

            // A fresh table is filled and published only after the whole file has parsed, so a
            // failed read never leaves a half-built cache.
            Hashtable<Integer, Info_paper> hInfo = new Hashtable<Integer, Info_paper>();

            ExternalFileUtils epsonFileUtils = ExternalFileUtils.getInstance(context);
            File areaInfoFile = epsonFileUtils.getAreaInfo();

            // If the file is deleted, lastModified returns 0, the stamps differ, and the read
            // below fails with null.
            if ((areaInfoCache != null) && (areaInfoFile.lastModified() == areaInfoTimeStamp)) {
                EPLog.v("Info_paper", "Use cache areaInfo");
                return areaInfoCache;
            }

            EPLog.v("Info_paper", "Read areaInfo file");
            BufferedInputStream bis = null;
            try {
                byte[] buf = new byte[SIZE_OF_EPS_INT32];

                int data, type, media, left, top, right, bottom, l;

                bis = new BufferedInputStream(new FileInputStream(areaInfoFile));

                // Each field must arrive as four whole bytes. A short read throws, so a truncated
                // file yields null rather than a partial table.
                if (SIZE_OF_EPS_INT32 != bis.read(buf, 0, SIZE_OF_EPS_INT32))
                    throw new IOException();
                else
                    data = toInt(buf); // number of media

                // The count is used unchecked. A count larger than the records present ends in a
                // short read and null.
                for (int i = 0; i < data; i++) {
                    Info_paper infopaper = new Info_paper();
                    if (SIZE_OF_EPS_INT32 != bis.read(buf, 0, SIZE_OF_EPS_INT32))
                        throw new IOException();
                    else
                        media = toInt(buf); // kind of media

                    if (SIZE_OF_EPS_INT32 != bis.read(buf, 0, SIZE_OF_EPS_INT32))
                        throw new IOException();
                    else
                        infopaper.setPaper_width(toInt(buf));

                    if (SIZE_OF_EPS_INT32 != bis.read(buf, 0, SIZE_OF_EPS_INT32))
                        throw new IOException();
                    else
                        infopaper.setPaper_height(toInt(buf));

                    if (SIZE_OF_EPS_INT32 != bis.read(buf, 0, SIZE_OF_EPS_INT32))
                        throw new IOException();
                    else
                        l = toInt(buf); // number of margins

                    for (int j = 0; j < l; j++) {
                        if (SIZE_OF_EPS_INT32 != bis.read(buf, 0, SIZE_OF_EPS_INT32))
                            throw new IOException();
                        else
                            type = toInt(buf); // kind of margin

                        if (SIZE_OF_EPS_INT32 != bis.read(buf, 0, SIZE_OF_EPS_INT32))
                            throw new IOException();
                        else
                            top = toInt(buf);

                        if (SIZE_OF_EPS_INT32 != bis.read(buf, 0, SIZE_OF_EPS_INT32))
                            throw new IOException();
                        else
                            left = toInt(buf);

                        if (SIZE_OF_EPS_INT32 != bis.read(buf, 0, SIZE_OF_EPS_INT32))
                            throw new IOException();
                        else
                            bottom = toInt(buf);

                        if (SIZE_OF_EPS_INT32 != bis.read(buf, 0, SIZE_OF_EPS_INT32))
                            throw new IOException();
                        else
                            right = toInt(buf);

                        // Type 1 fills the borderless offsets and sizes, and type 2 fills the
                        // bordered ones. Other types are still read in full, so the stream stays
                        // aligned. For example, width 2480 with left 40 and right 40 gives a
                        // printable width of 2400. A later record of the same type overwrites an
                        // earlier one. A media with no type 2 record keeps a bordered size of 0.
                        switch (type) {
                            case 1: { // borderless
                                infopaper.setTopMargin(top);
                                infopaper.setLeftMargin(left);
                                // This relies on the width and height having been read before the
                                // margin records.
                                infopaper.setPaper_height_boderless(infopaper.getPaper_height() - top - bottom);
                                infopaper.setPaper_width_boderless(infopaper.getPaper_width() - left - right);
                                break;
                            }
                            case 2: { // with border
                                infopaper.setTopMargin_border(top);
                                infopaper.setLeftMargin_border(left);
                                infopaper.setPaper_height_boder(infopaper.getPaper_height() - top - bottom);
                                infopaper.setPaper_width_boder(infopaper.getPaper_width() - left - right);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    infopaper.setResolution(resolution);
                    // A repeated media id replaces the earlier entry.
                    hInfo.put(media, infopaper);
                }

                // The timestamp and the table are set together, only after a full parse.
                areaInfoTimeStamp = areaInfoFile.lastModified();
                areaInfoCache = hInfo;
                return hInfo;
            } catch(FileNotFoundException e) {
                return null;
            } catch(IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (bis != null)
                    try { bis.close(); } catch (IOException e) {}
            }
        }

        // byte配列からint型へ
        static int toInt(byte[] b0) {
            // Byte 0 is the lowest. The bytes 0x10 0x00 0x00 0x00 give 16, and a byte 3 of 0x80 or
            // above makes the result negative.
            int ret = 0;
            for (int i = 0; i < SIZE_OF_EPS_INT32 ; i++) {
                ret |= (b0[i] & 0xFF) << (i * 8);
            }
            return ret;
        }
    }
}
