/*
 * Turns paper-size ids into pixel dimensions and decides which standard sizes a scanner can offer.
 * getPaperSize scales a fixed table of sizes, given in tenths of a millimetre, to pixels at a
 * given dpi. The private getMaxScanSize compares a device's width and height against A3, Legal and
 * A4, in that order, to pick a support tier. getSupportedScanSizeList turns that tier into an
 * ordered id list for each version and type, and the public getMaxScanSize takes the last entry of
 * that list as the largest size. getDefaultScanSize picks Letter or A4 from the default locale's
 * country.
 */
package epson.scan.lib;

import android.graphics.Point;

import com.epson.mobilephone.common.PrintingLib.define.Constants;
import com.epson.mobilephone.common.escpr.MediaInfo;

import epson.print.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ScanSizeHelper {

    /**
     * Support tiers, ordered so that a larger value covers every smaller one; the list-building
     * code tests them with >=, so the numbering must stay ascending from A4 to A3.
     */
    public static final int SUPPORT_NONE = 0;
    public static final int SUPPORT_A4 = 1;
    public static final int SUPPORT_LEGAL = 2;
    public static final int SUPPORT_A3 = 3;

    /**
     * get approximate paper size from MSID info
     *
     * @param msid paper size id
     * @return scan size based on dpi
     */
    public static Point getPaperSize(int msid, int dpi) {

        Point point = new Point(0, 0);

        // With dpi zero there is nothing to scale by, so the empty (0,0) point is returned instead
        // of a size.
        if (dpi == 0) {
            return point;
        }

        Point coordinate;
        // Sizes are portrait width by height in tenths of a millimetre, so A4's 2100 by 2970 is
        // 210 by 297 mm.
        switch (msid) {
            case 0: //EPS_MSID_A4
                coordinate = new Point(2100, 2970);
                break;
            case 1: //EPS_MSID_LETTER
                coordinate = new Point(2159, 2794);
                break;
            case 2: //EPS_MSID_LEGAL
                coordinate = new Point(2159, 3556);
                break;
            case 5: //EPS_MSID_B5
                coordinate = new Point(1820, 2570);
                break;
            case 62: //EPS_MSID_A3
                coordinate = new Point(2970, 4200);
                break;
            // Any id not listed, including the user-defined one, falls back to a locale default:
            // Letter when getDefaultScanSize returns 1, otherwise A4.
            default:  //other sizes: default size of the locale
                if (getDefaultScanSize() != 1) {
                    coordinate = new Point(2100, 2970);
                } else {
                    coordinate = new Point(2159, 2794);
                }
                break;
        }

        // 0.003937008 is 1/254, turning tenths of a millimetre into inches before multiplying by
        // dpi; the int cast truncates. A4 at 300 dpi: 2100 * 300 / 254 = 2480.3 gives 2480, and
        // 2970 * 300 / 254 = 3507.9 gives 3507.
        return new Point((int) (coordinate.x * dpi * 0.003937008f), (int) (coordinate.y * dpi * 0.003937008f));
    }

    /**
     * Finds the largest standard size whose pixel width and height both fit the given area, trying
     * A3, then Legal, then A4. At 300 dpi a 2500 by 3600 area fails A3, which needs 3507 wide, and
     * Legal, which needs about 2550 wide. It fits A4's 2480 by 3507, giving SUPPORT_A4.
     */
    private static int getMaxScanSize(int width, int height, int dpi) {
        if (dpi == 0) {
            return SUPPORT_NONE;
        }

        //A3: 0x3e
        //EPS_MSID_LEGAL = 0x02
        //EPS_MSID_A4 = 0
        Point size;
        size = getPaperSize(Constants.PaperName.EPS_MSID_A3.getCode(), dpi);
        if (width >= size.x && height >= size.y) {
            return SUPPORT_A3;
        }

        size = getPaperSize(Constants.PaperName.EPS_MSID_LEGAL.getCode(), dpi);
        if (width >= size.x && height >= size.y) {
            return SUPPORT_LEGAL;
        }

        size = getPaperSize(Constants.PaperName.EPS_MSID_A4.getCode(), dpi);
        if (width >= size.x && height >= size.y) {
            return SUPPORT_A4;
        }

        return SUPPORT_NONE;
    }

    /**
     * Builds the ids of the sizes offered for a device, smallest first, so the last entry is the
     * largest; the public getMaxScanSize relies on this order. Version 1 with type 0 lists A4 and
     * Letter, then Legal and A3 as the tier allows. Type 1 stops at A4 and Letter, and any other
     * type or version gives an empty array.
     */
    public static int[] getSupportedScanSizeList(int version, int type, int width, int height, int dpi) {
        List<Integer> scanSizeList = new ArrayList<Integer>();

        int maxScanSize = getMaxScanSize(width, height, dpi);

        switch(version) {
            case 1:
                switch(type){
                    case 0:
                        if(maxScanSize >= SUPPORT_A4) {
                            scanSizeList.add(Constants.PaperName.EPS_MSID_A4.getCode());
                            scanSizeList.add(Constants.PaperName.EPS_MSID_LETTER.getCode());
                        }

                        if(maxScanSize >= SUPPORT_LEGAL) {
                            scanSizeList.add(Constants.PaperName.EPS_MSID_LEGAL.getCode());
                        }

                        if(maxScanSize >= SUPPORT_A3) {
                            scanSizeList.add(Constants.PaperName.EPS_MSID_A3.getCode());
                        }
                        break;
                    case 1:
                        if(maxScanSize >= SUPPORT_A4) {
                            scanSizeList.add(Constants.PaperName.EPS_MSID_A4.getCode());
                            scanSizeList.add(Constants.PaperName.EPS_MSID_LETTER.getCode());
                        }
                        break;
                }
                break;
            // Version 0 also offers B5 and always ends with the user-defined id, even when no
            // standard size fits.
            case 0:
                if(maxScanSize >= SUPPORT_A4) {
                    scanSizeList.add(Constants.PaperName.EPS_MSID_B5.getCode());
                    scanSizeList.add(Constants.PaperName.EPS_MSID_A4.getCode());
                    scanSizeList.add(Constants.PaperName.EPS_MSID_LETTER.getCode());
                }

                if(maxScanSize >= SUPPORT_LEGAL) {
                    scanSizeList.add(Constants.PaperName.EPS_MSID_LEGAL.getCode());
                }

                if(maxScanSize >= SUPPORT_A3) {
                    scanSizeList.add(Constants.PaperName.EPS_MSID_A3.getCode());
                }

                scanSizeList.add(Constants.PaperName.EPS_MSID_USER.getCode());
                break;
            default:
                //add nothing
                break;
        }

        // Unboxes the list into a plain int array; an empty list gives a zero-length array.
        int[] sizeList = new int[scanSizeList.size()];
        for(int i = 0; i < scanSizeList.size(); i++){
            sizeList[i] = scanSizeList.get(i);
        }

        return sizeList;
    }

    /**
     * Version 1 gives the pixel size of the last, largest supported id, or (0,0) when none fit;
     * with type 1 that is at most Letter. Version 0 returns the raw width and height unchanged,
     * and any other version gives (0,0).
     */
    public static Point getMaxScanSize(int version, int type, int width, int height, int dpi) {
        Point point = new Point(0, 0);

        //don't consider user defined for max scan size
        int[] sizeList;
        switch(version) {
            case 1:
                sizeList = getSupportedScanSizeList(version, type, width, height, dpi);
                if(sizeList.length > 0) {
                    point = getPaperSize(sizeList[sizeList.length-1], dpi);
                }
                break;
            case 0:
                point = new Point(width, height);
                break;
        }

        return point;
    }

    public static int getDefaultScanSize() {
        /**
         * If the country is US, default paper size is letter. The internal value is
         * Constants.PaperName.EPS_MSID_LETTER.getCode().
         * If the country is Canada, default paper size is letter.
         * For other countries, the default paper size is A4. The internal value is
         * Constants.PaperName.EPS_MSID_A4.getCode().
         */
        String country = Locale.getDefault().getCountry();
        if (country.equals(Locale.US.getCountry()) || country.equals(Locale.CANADA.getCountry())) {
            return Constants.PaperName.EPS_MSID_LETTER.getCode();
        } else {
            return Constants.PaperName.EPS_MSID_A4.getCode();
        }
    }

    /**
     * Returns a string resource id, not text. The unknown id and the user-defined id each get
     * their own string, and every other id is looked up through MediaInfo.PaperSize.
     */
    public static int getScanSizeName(int scanSizeValue) {
        if (scanSizeValue == Constants.PaperName.EPS_MSID_UNKNOWN.getCode()) {
            return R.string.str_settings_undefine_scansize;
        }

        if (scanSizeValue == Constants.PaperName.EPS_MSID_USER.getCode()) {
            return R.string.str_scanning_size_max;
        } else {
            MediaInfo.PaperSize paper = new MediaInfo.PaperSize();
            return paper.getStringId(scanSizeValue);
        }
    }
}
