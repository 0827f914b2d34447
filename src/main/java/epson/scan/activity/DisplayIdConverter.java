/*
 * Translates scanner-library values (colour modes, input units, paper sizes, gamma, yes/no and
 * resolutions) into string resource ids or formatted strings for settings lists. The single-value
 * methods return 0 for constants their switch does not list, and the colour, input-unit and
 * scan-size array builders turn that 0 into the blank string so every row still has a label. Scan
 * sizes take two steps: paper size to media code, then ScanSizeHelper for the name id. Every array
 * result keeps the source order, so index i of the result labels element i of the input.
 */
package epson.scan.activity;

import android.content.Context;

import com.epson.lib.escani2.EscanI2Lib;
import com.epson.lib.escani2.ScanSize;
import com.epson.mobilephone.common.PrintingLib.define.Constants;

import epson.print.R;
import epson.scan.lib.ScanSizeHelper;

/**
 * 表示文字列に関して、ScanSettings拡張クラスで使用されるString idと
 * 元のスキャナライブラリのenum/class を関連づけるためのHelperクラス。
 */
public class DisplayIdConverter {
    /**
     * Switching on a null enum throws NullPointerException, so callers must pass a value; unlisted
     * modes give 0.
     */
    public static int getColorStringId(EscanI2Lib.ColorMode colorMode) {
        switch (colorMode) {
            case MONO_1BIT:
                return R.string.str_settings_color_monochrome;
            case GRAYSCALE_8BIT:
                return R.string.str_settings_color_grayscale;
            case COLOR_24BIT:
                return R.string.str_settings_color_color;
        }
        return 0;
    }

    /**
     * A null list gives null, not an empty array. Example: {GRAYSCALE_8BIT, COLOR_24BIT} yields
     * {str_settings_color_grayscale, str_settings_color_color}.
     */
    public static int[] getColorModeItemIdArray(EscanI2Lib.ColorMode[] colorList) {
        int[] result;
        if(colorList == null) {
            return null;
        }
        result = new int[colorList.length];
        int i = 0;
        for(EscanI2Lib.ColorMode t: colorList){
            int id = getColorStringId(t);
            if(id == 0){
                //そのcolor mode用のid取得できなかった場合、空白の文字列を登録
                id = R.string.str_blank;
            }
            result[i] = id;
            i++;
        }
        return result;
    }

    /**
     * Only FLATBED and ADF have labels; any other unit gives 0.
     */
    public static int getInputUnitStringId(EscanI2Lib.InputUnit inputUnit) {
        switch (inputUnit) {
            case FLATBED:
                return R.string.str_settings_source_doctable;
            case ADF:
                return R.string.str_settings_source_adf;
        }
        return 0;
    }

    public static int[] getInputUnitItemIdArray(EscanI2Lib.InputUnit[] inputUnitList) {
        int[] result;
        if(inputUnitList == null) {
            return null;
        }
        result = new int[inputUnitList.length];
        int i = 0;
        for(EscanI2Lib.InputUnit t: inputUnitList){
            int id = getInputUnitStringId(t);
            if(id == 0){
                //そのinput unit用のid取得できなかった場合、空白の文字列を登録
                id = R.string.str_blank;
            }
            result[i] = id;
            i++;
        }
        return result;
    }

    /**
     * A null ScanSize gets the undefined-size label rather than failing.
     */
    public static int getScanSizeStringId(ScanSize scanSize) {
        if(scanSize == null){
            return R.string.str_settings_undefine_scansize;
        }
        return getScanSizeStringId(scanSize.getSize());
    }

    /**
     * PIXEL has no named paper, so it shares the undefined label with null.
     */
    public static int getScanSizeStringId(ScanSize.PaperSize paperSize) {
        if (paperSize == null || paperSize == ScanSize.PaperSize.PIXEL) {
            return R.string.str_settings_undefine_scansize;
        }

        int epsMediaId = getEpsMediaId(paperSize);
        return ScanSizeHelper.getScanSizeName(epsMediaId);
    }

    /**
     * Returns -1 for any paper size not listed; MAX maps to EPS_MSID_USER and MEISHI to
     * EPS_MSID_BUZCARD_55X91.
     */
    public static int getEpsMediaId(ScanSize.PaperSize paperSize) {
        switch (paperSize) {
            case A4:
                return Constants.PaperName.EPS_MSID_A4.getCode();
            case LETTER:
                return Constants.PaperName.EPS_MSID_LETTER.getCode();
            case LEGAL:
                return Constants.PaperName.EPS_MSID_LEGAL.getCode();
            case B5:
                return Constants.PaperName.EPS_MSID_B5.getCode();
            case B6:
                return Constants.PaperName.EPS_MSID_B6.getCode();
            case A5:
                return Constants.PaperName.EPS_MSID_A5.getCode();
            case A6:
                return Constants.PaperName.EPS_MSID_A6.getCode();
            case A3:
                return Constants.PaperName.EPS_MSID_A3.getCode();
            case MEISHI:
                return Constants.PaperName.EPS_MSID_BUZCARD_55X91.getCode();
            case MAX:
                return Constants.PaperName.EPS_MSID_USER.getCode();
        }
        return -1;
    }

    /**
     * Null and PIXEL entries already get the undefined label, so a 0 here can come only from
     * ScanSizeHelper.getScanSizeName.
     */
    public static int[] getScanSizeIdArray(ScanSize[] scanSizeList) {
        int[] result;
        if(scanSizeList == null) {
            return null;
        }
        result = new int[scanSizeList.length];
        int i = 0;
        for(ScanSize t: scanSizeList){
            int id = getScanSizeStringId(t);
            if(id == 0){
                //そのscan size用のid取得できなかった場合、空白の文字列を登録
                id = R.string.str_blank;
            }
            result[i] = id;
            i++;
        }
        return result;
    }

    /**
     * Unlike the builders above there is no null check, and each Integer is unboxed into t, so
     * neither the array nor its elements may be null.
     */
    public static String[] getScanResolutionStrings(Context context, Integer[] resolutions) {
        String[] result = new String[resolutions.length];
        int i = 0;
        for(int t: resolutions){
            String resolution = getScanResolutionStrings(context, t);
            result[i] = resolution;
            i++;
        }
        return result;
    }

    /**
     * Zero or negative values show as blank; otherwise the number is the format argument of
     * str_settings_resolution, e.g. 300 is passed as 300.
     */
    public static String getScanResolutionStrings(Context context, int resolution) {
        if (resolution <= 0) {
            return context.getString(R.string.str_blank);
        } else {
            return context.getString(R.string.str_settings_resolution, resolution );
        }
    }

    /**
     * Each Boolean is unboxed for getYesNoStringId, so no element may be null; e.g. {true, false}
     * gives {str_yes, str_no}.
     */
    public static int[] getYesNoStringIdArray(Context context, Boolean[] valueList) {
        int[] result = new int[valueList.length];
        int i = 0;
        for(Boolean t: valueList){
            result[i] = getYesNoStringId(context, t);
            i++;
        }
        return result;
    }

    /**
     * Gamma values other than GAMMA_100 and GAMMA_180 stay 0 here, with no blank substitute.
     */
    public static int[] getGammaStringIdArray(Context context, EscanI2Lib.Gamma[] gammaList) {
        int[] result = new int[gammaList.length];
        int i = 0;
        for(EscanI2Lib.Gamma t: gammaList){
            result[i] = getGammaStringId(t);
            i++;
        }
        return result;
    }

    public static int getGammaStringId(EscanI2Lib.Gamma gamma) {
        switch (gamma) {
            case GAMMA_100:
                return R.string.str_settings_gamma_10;
            case GAMMA_180:
                return R.string.str_settings_gamma_18;
        }
        return 0;
    }

    public static int getYesNoStringId(Context context, boolean yesNo) {
        if (yesNo) {
            return R.string.str_yes;
        } else {
            return R.string.str_no;
        }
    }

}
