/*
 * Turns what a scanner reports into stored scan settings. For I/1 scanners, getI1SupportedOptions
 * asks the library for capabilities and unpacks them into ScannerInfo. The setDefaultSettings
 * methods then choose source, duplex, resolution and image defaults from those capabilities and
 * the stored choices, and the save methods write settings, capabilities and a derived maximum scan
 * size. adjustAndSaveScanParams sends I/2 scanners to the I/2 parameter classes instead.
 * changeScanner rewrites the stored data and Wi-Fi Direct connection info only when the scanner id
 * or access path differs from the stored one.
 */
package epson.scan.lib;

import android.content.Context;
import android.graphics.Point;

import com.epson.mobilephone.common.PrintingLib.define.Constants;
import com.epson.mobilephone.common.wifidirect.MacAddrUtils;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.Utils;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.scan.activity.ScannerPropertyWrapper;
import epson.scan.i2lib.I2ScanParamArbiter;
import epson.scan.i2lib.I2ScanParamManager;

import java.io.IOException;
import java.util.Arrays;

public class ScanSettingHelper {
    private static final String TAG = "ScanSettingHelper";

    /**
     * File names and keys match those in ScanInfoStorage, so both classes read and write the same
     * entries.
     */
    private static final String SCANNER_SHARED_PREFERENCES = "epson.scanner.SelectedScanner";
    private static final String SCAN_REFS_SUPPORTED_OPTIONS_PREF = "epson.scanner.supported.Options";

    private static final String SCANNER_SETTINGS_SOURCE_VALUE = "SCAN_REFS_SETTINGS_SOURCE";
    private static final String SCANNER_SETTINGS_COLOR_VALUE = "SCAN_REFS_SETTINGS_COLOR";
    private static final String SCANNER_SETTINGS_RESOLUTION_VALUE = "SCAN_REFS_SETTINGS_RESOLUTION";
    private static final String SCAN_REFS_SCANNER_CHOSEN_SIZE_NAME = "SCAN_REFS_SCANNER_CHOSEN_SIZE";
    private static final String SCAN_REFS_SCANNER_CHOSEN_SIZE_NAME_ADF = "SCAN_REFS_SCANNER_CHOSEN_SIZE_ADF";
    private static final String SCAN_REFS_SCANNER_CHOSEN_SIZE_NAME_DOC = "SCAN_REFS_SCANNER_CHOSEN_SIZE_DOC";
    private static final String SCAN_REFS_SCANNER_ID = "SCAN_REFS_SCANNER_ID";
    private static final String SCAN_REFS_ACCESSPATH = "SCAN_REFS_SCANNER_ACCESSPATH";

    private static final String SCAN_REFS_VALIDATION = "SCAN_REFS_OPTIONS_VALIDATION";
    private static final String SCAN_REFS_ADF_WIDTH = "SCAN_REFS_OPTIONS_ADF_WIDTH";
    private static final String SCAN_REFS_ADF_HEIGHT = "SCAN_REFS_OPTIONS_ADF_HEIGHT";
    /**
     * Prefix of per-index resolution keys; index 2 is stored as SCAN_REFS_OPTIONS_RESOLUTION_2.
     */
    private static final String SCAN_REFS_RESOLUTION_X = "SCAN_REFS_OPTIONS_RESOLUTION_";
    private static final String SCAN_REFS_MAX_WIDTH = "SCAN_REFS_MAX_WIDTH";
    private static final String SCAN_REFS_MAX_HEIGHT = "SCAN_REFS_MAX_HEIGHT";

    //save supported options to shared preferences
    public static void saveSupportedOptionToRef(Context context, final ScannerInfo scannerInfo) {
        // getSupportedOptions must hold at least seven entries, as
        // saveSelectedScannerSupportedOptions reads indexes 0 to 6.
        ScanInfoStorage.saveSelectedScannerSupportedOptions(context, scannerInfo.getSupportedOptions());
        saveSelectedScannerSupportedResolutionList(context, scannerInfo.getSupportedResolutionList());
    }

    public static void saveAllUserSettingsToRef(Context context, final ScannerInfo scannerInfo) {
        ScanInfoStorage.saveScannerConnectivityInfo(context, scannerInfo.getModelName(), scannerInfo.getIp(),
                                                    scannerInfo.getScannerId(), scannerInfo.getLocation());
        ScanInfoStorage.saveSettings(context, scannerInfo);
        // saveScanDefaultMaxSize derives the max size from scannerInfo and also stores it back on
        // scannerInfo, so the object changes as well as the preferences.
        saveScanDefaultMaxSize(context, scannerInfo);
    }

    private static void saveSelectedScannerSupportedResolutionList(Context context, int[] supportedResolutionList) {
        // Keys use the position in the list, not the value: for {75, 100, 300} it writes index 0
        // as 75 and index 2 as 300 and leaves the key for index 1 unwritten.
        for (int i = 0; i < supportedResolutionList.length; i++) {
            if (supportedResolutionList[i] == 75 ||
                supportedResolutionList[i] == 150 ||
                supportedResolutionList[i] == 300) {//resolution only save 75/150/300
                Utils.savePref(context, SCAN_REFS_SUPPORTED_OPTIONS_PREF,
                               SCAN_REFS_RESOLUTION_X + i, supportedResolutionList[i]);
            }
        }
    }


    /**
     * Without a positive basic resolution the size stays at 1275 x 1755. Otherwise the flatbed or
     * ADF size, given at the basic resolution, is scaled by a whole-number ratio. With basic 300
     * and width 2550, a chosen 600 gives 5100 and a chosen 150 gives 1275. A chosen 200 gives a
     * ratio of 300 / 200 = 1 and leaves 2550. A chosen resolution of 0 with a positive basic
     * resolution leaves the size unscaled.
     */
    public static void saveScanDefaultMaxSize(Context context, final ScannerInfo scannerInfo) {
        int scannerBasicResolution = scannerInfo.getSupportedBasicResolution();
        int chooseResolution = scannerInfo.getResolutionValue();

        int width = 1275;
        int height = 1755;

        if (scannerBasicResolution > 0) {
            // The ADF size comes from ScanSizeHelper, given the source, duplex setting and ADF
            // size at the basic resolution; the flatbed uses the stored basic size directly.
            if (scannerInfo.getSourceValue() == 1) { //ADF
                Point maxScanSize = ScanSizeHelper.getMaxScanSize(
                        scannerInfo.getSourceValue(),
                        scannerInfo.getTwoSidedScanningValue(),
                        scannerInfo.getSupportedAdfWidth(),
                        scannerInfo.getSupportedAdfHeight(),
                        scannerBasicResolution);
                width = maxScanSize.x;
                height = maxScanSize.y;
            } else { //Flatbed
                width = scannerInfo.getSupportedBasicWidth();
                height = scannerInfo.getSupportedBasicHeight();
            }

            //scale the max width and height to the chosen resolution
            if (chooseResolution > scannerBasicResolution) {
                int resolutionRatio = chooseResolution / scannerBasicResolution;
                width = width * resolutionRatio;
                height = height * resolutionRatio;
            } else if (chooseResolution > 0 && chooseResolution < scannerBasicResolution) {
                // Integer division: basic 300 and chosen 75 give a ratio of 4, so a width of 2550
                // becomes 637.
                int resolutionRatio = scannerBasicResolution / chooseResolution;
                width = width / resolutionRatio;
                height = height / resolutionRatio;
            }

            // Per-dimension fallback when a capability was 0 or a small size was divided down to
            // 0; with basic 600 and chosen 75 the ratio is 8, so a height of 5 becomes 0 and then
            // 1755.
            if (width == 0) width = 1275;
            if (height == 0) height = 1755;

        }

        scannerInfo.setMaxWidth(width);
        scannerInfo.setMaxHeight(height);
        // Stored from scannerInfo after setting it, so the object and the preferences hold the
        // same values.
        Utils.savePref(context, SCAN_REFS_SUPPORTED_OPTIONS_PREF, SCAN_REFS_MAX_WIDTH, scannerInfo.getMaxWidth());
        Utils.savePref(context, SCAN_REFS_SUPPORTED_OPTIONS_PREF, SCAN_REFS_MAX_HEIGHT, scannerInfo.getMaxHeight());
    }

    /**
     * save blank settings
     */
    public static void saveErroredBlankSettings(Context context) {

        // Marks the stored options invalid and records a placeholder scanner named by the scan
        // title string, with empty IP and id and location 0.
        Utils.savePref(context, SCAN_REFS_SUPPORTED_OPTIONS_PREF, SCAN_REFS_VALIDATION, false);
        ScanInfoStorage.saveScannerConnectivityInfo(context, context.getString(R.string.str_lbl_title_scan), "", "", 0);

        // Flatbed source and zero ADF size, so a ScannerInfo loaded from these values reports no
        // ADF.
        Utils.savePref(context, SCANNER_SHARED_PREFERENCES, SCANNER_SETTINGS_SOURCE_VALUE, 0);
        //not adf
        Utils.savePref(context, SCAN_REFS_SUPPORTED_OPTIONS_PREF, SCAN_REFS_ADF_HEIGHT, 0);
        Utils.savePref(context, SCAN_REFS_SUPPORTED_OPTIONS_PREF, SCAN_REFS_ADF_WIDTH, 0);

        Utils.savePref(context, SCANNER_SHARED_PREFERENCES,
                SCAN_REFS_SCANNER_CHOSEN_SIZE_NAME_ADF, Constants.PaperName.EPS_MSID_UNKNOWN.getCode());

        Utils.savePref(context, SCANNER_SHARED_PREFERENCES,
                SCAN_REFS_SCANNER_CHOSEN_SIZE_NAME_DOC, Constants.PaperName.EPS_MSID_UNKNOWN.getCode());

        Utils.savePref(context, SCANNER_SHARED_PREFERENCES,
                SCAN_REFS_SCANNER_CHOSEN_SIZE_NAME, Constants.PaperName.EPS_MSID_UNKNOWN.getCode());

        // Color 1 and resolution 150 match the defaults of setDefaultSettings, and 1275 x 1755
        // matches the fallback size in saveScanDefaultMaxSize.
        Utils.savePref(context, SCANNER_SHARED_PREFERENCES, SCANNER_SETTINGS_COLOR_VALUE, 1);
        Utils.savePref(context, SCANNER_SHARED_PREFERENCES, SCANNER_SETTINGS_RESOLUTION_VALUE, 150);

        Utils.savePref(context, SCAN_REFS_SUPPORTED_OPTIONS_PREF, SCAN_REFS_MAX_WIDTH, 1275);
        Utils.savePref(context, SCAN_REFS_SUPPORTED_OPTIONS_PREF, SCAN_REFS_MAX_HEIGHT, 1755);
    }

    public static int getI1SupportedOptions(escanLib mEscanLib, ScannerInfo scannerInfo) {

        // Selects scanner index 0; if that fails, -1300 is returned and scannerInfo is left
        // unchanged.
        int resultCode = mEscanLib.escanWrapperSetScanner(0);
        if (resultCode != 0) {
            return -1300;
        } else {
            // The options and resolutions are copied even when GetSupportedOption returns an
            // error, and that code is what the caller gets back.
            resultCode = mEscanLib.GetSupportedOption();
            scannerInfo.setSupportedOptions(mEscanLib.getEscanSupportOption());
            scannerInfo.setSupportedResolutionList(mEscanLib.getEscanSupportResolution());
        }
        // Reached only after a successful selection, because the failure branch returns early.
        updateNewSelectedScannerSupportedOptions(scannerInfo);
        return resultCode;
    }


    /**
     * Unpacks the seven-entry options array into its named fields. The index order matches
     * saveSelectedScannerSupportedOptions, and a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void updateNewSelectedScannerSupportedOptions(final ScannerInfo scannerInfo) {

        scannerInfo.setVersion(scannerInfo.getSupportedOptions()[0]);
        scannerInfo.setSupportedBasicResolution(scannerInfo.getSupportedOptions()[1]);
        scannerInfo.setSupportedBasicWidth(scannerInfo.getSupportedOptions()[2]);
        scannerInfo.setSupportedBasicHeight(scannerInfo.getSupportedOptions()[3]);
        scannerInfo.setSupportedAdfWidth(scannerInfo.getSupportedOptions()[4]);
        scannerInfo.setSupportedAdfHeight(scannerInfo.getSupportedOptions()[5]);
        scannerInfo.setSupportedAdfDuplex(scannerInfo.getSupportedOptions()[6]);
    }


    /**
     * Resets the scan settings to defaults, keeping the stored source and duplex choice where supported.
     *
     * @param context     Context
     * @param storage     Storage of the stored scan settings
     * @param scannerInfo Scanner info to update
     */
    public static void setDefaultSettings2(Context context, ScanInfoStorage storage, final ScannerInfo scannerInfo) {
        // Starts from flatbed, single-sided, no rotation; only a scanner reporting both ADF
        // dimensions above 0 can move to ADF.
        scannerInfo.setSourceValue(0);
        scannerInfo.setTwoSidedScanningValue(0);
        scannerInfo.setAdfDuplexRotaitonYes(false);

        if (scannerInfo.getSupportedAdfHeight() > 0
                && scannerInfo.getSupportedAdfWidth() > 0) {
            scannerInfo.setSourceValue(1);
            // A missing stored source reads as 0 here, not 1, so it falls to the else branch.
            // Duplex is copied only when the stored source is ADF and the scanner also supports
            // ADF duplex.
            if (storage.getScanSourceUnit(context, 0) == 1) {
                if (scannerInfo.getSupportedAdfDuplex() == 1) {
                    scannerInfo.setTwoSidedScanningValue(storage.getTwoSideValue(context));
                }
            } else {
                // The second read with -1 tells no stored value from a stored one: none keeps ADF,
                // while a stored 0 switches to flatbed.
                int sourceValue = storage.getScanSourceUnit(context, -1);
                if (sourceValue != -1) {
                    scannerInfo.setSourceValue(sourceValue);
                }
            }
        }

        //default resolution: 150 if supported, then 75, then 300
        int[] supportResoltuion = scannerInfo.getSupportedResolutionList().clone();
        Arrays.sort(supportResoltuion);
        if (Arrays.binarySearch(supportResoltuion, 150) >= 0) {
            scannerInfo.setResolutionValue(150);
        } else if (Arrays.binarySearch(supportResoltuion, 75) >= 0) {
            scannerInfo.setResolutionValue(75);
        } else if (Arrays.binarySearch(supportResoltuion, 300) >= 0) {
            scannerInfo.setResolutionValue(300);
        } else {
            // Falls back to 0 when none of the three is supported; saveScanDefaultMaxSize then
            // leaves the size unscaled.
            scannerInfo.setResolutionValue(0);
        }

        scannerInfo.setColorValue(1);
        scannerInfo.setDensityStatus(false);
        scannerInfo.setDensityValue(128);
        scannerInfo.setGammaValue(1);
    }

    /**
     * Resets the scan settings to defaults, keeping the given source and duplex choice where supported.
     *
     * @param scanCommonParams Stored scan parameters
     * @param scannerInfo      Scanner info to update
     */
    public static void setDefaultSettings3(ScanCommonParams scanCommonParams, final ScannerInfo scannerInfo) {
        scannerInfo.setSourceValue(0);
        scannerInfo.setTwoSidedScanningValue(0);
        scannerInfo.setAdfDuplexRotaitonYes(false);

        if (scannerInfo.getSupportedAdfHeight() > 0
                && scannerInfo.getSupportedAdfWidth() > 0) {
            scannerInfo.setSourceValue(1);
            // Here the stored source comes from scanCommonParams. The I/1 wrapper reads a missing
            // value as 1, and the I/2 wrapper gives 0 for the flatbed and 1 otherwise. So a
            // missing value keeps ADF, and any other stored value, such as 0, is copied straight
            // into the source.
            if (scanCommonParams.getScanSourceUnit() == 1) {
                if (scannerInfo.getSupportedAdfDuplex() == 1) {
                    // With a duplex-capable ADF the stored duplex value, 1 or 0, is copied;
                    // otherwise two-sided stays 0.
                    scannerInfo.setTwoSidedScanningValue(scanCommonParams.getTwoSideValue());
                }
            } else {
                scannerInfo.setSourceValue(scanCommonParams.getScanSourceUnit());
            }
        }

        //default resolution: 150 if supported, then 75, then 300
        int[] supportResoltuion = scannerInfo.getSupportedResolutionList().clone();
        Arrays.sort(supportResoltuion);
        if (Arrays.binarySearch(supportResoltuion, 150) >= 0) {
            scannerInfo.setResolutionValue(150);
        } else if (Arrays.binarySearch(supportResoltuion, 75) >= 0) {
            scannerInfo.setResolutionValue(75);
        } else if (Arrays.binarySearch(supportResoltuion, 300) >= 0) {
            scannerInfo.setResolutionValue(300);
        } else {
            scannerInfo.setResolutionValue(0);
        }

        scannerInfo.setColorValue(1);
        scannerInfo.setDensityStatus(false);
        scannerInfo.setDensityValue(128);
        scannerInfo.setGammaValue(1);
    }


    private static void changeScanner(Context context, final ScannerInfo scannerInfo) {
        String scannerIdPref
                = Utils.getPrefString(context, SCANNER_SHARED_PREFERENCES, SCAN_REFS_SCANNER_ID);
        int accessPathPref
                = Utils.getPrefInt(context, SCANNER_SHARED_PREFERENCES, SCAN_REFS_ACCESSPATH);

        // A missing stored id, a different id or a different access path counts as a new scanner;
        // otherwise nothing is written.
        if (scannerIdPref == null || !scannerIdPref.equals(scannerInfo.getScannerId())
                || accessPathPref != scannerInfo.getLocation()) {
            EPLog.d(TAG, "changeScanner scannerId=" + scannerInfo.getScannerId());
            saveAllUserSettingsToRef(context, scannerInfo);
            saveSupportedOptionToRef(context, scannerInfo);
            // Location 1 with a known Wi-Fi Direct connection for the scanner's MAC address stores
            // that connection under the scanner's model; every other case clears the scanner's
            // Wi-Fi Direct info.
            String mac = MacAddrUtils.getMacAddressFromScannerId(scannerInfo.getScannerId());
            String connectionName = WiFiDirectManager.getCurConnectInfo(context, mac);
            if (scannerInfo.getLocation() != 1 || connectionName == null) {
                WiFiDirectManager.resetConnectInfo(context, "scanner");
            } else {// is wifi direct
                WiFiDirectManager.setConnectInfo(context, connectionName, "scanner", scannerInfo.getModelName());
            }
        }
    }

    public static ScannerPropertyWrapper recodeScannerInfo(escanLib mEscanLib, Context context, MyPrinter myPrinter)
            throws EscanLibException, IOException {
        ScannerPropertyWrapper scannerProperty = CancelablePropertyTaker.getScannerProperty(mEscanLib, myPrinter);
        // A null property is reported as EscanLibException with code -1001 before anything is
        // saved.
        if (scannerProperty == null) {
            throw new EscanLibException(-1001);
        }

        adjustAndSaveScanParams(context, scannerProperty);
        return scannerProperty;
    }

    static void adjustAndSaveScanParams(Context context, ScannerPropertyWrapper scannerProperty) throws IOException {
        int interfaceType = scannerProperty.getEscIVersion();
        // Version 2 saves the adjusted I/2 parameters, calls updateSetSimpleApSsid and saves the
        // property; other versions go through the I/1 defaults.
        if (interfaceType == 2) {
            I2ScanParamManager.saveParams(context,
                    I2ScanParamArbiter.getAdjustedParams(context, scannerProperty));
            scannerProperty.updateSetSimpleApSsid(context);

            scannerProperty.saveData(context, true);
        } else {
            //for I/1
            ScannerInfo scannerInfo = scannerProperty.getI1ScannerInfo();
            // Defaults are set on the I/1 scanner info before saveData and changeScanner, so both
            // see the chosen source, duplex and resolution. ScanCommonParams.load picks its
            // wrapper from the ESC/I version stored in preferences at this point, not from
            // interfaceType.
            setDefaultSettings3(ScanCommonParams.load(context), scannerInfo);
            scannerProperty.saveData(context, true);
            changeScanner(context, scannerInfo);
        }

    }
}
