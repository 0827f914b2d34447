/*
 * Reads and writes the selected scanner's settings, connection details, capabilities and ESC/I
 * version in two SharedPreferences files. One file holds user choices and connection data, and the
 * other holds the capabilities the scanner reported. One lazily created instance backs the static
 * connectivity and ESC/I version helpers, and setInstance can swap in another object whose
 * overridden instance methods those static calls then use. Callers save settings and capabilities
 * when a scanner is chosen and later load them back into a ScannerInfo piece by piece; each loader
 * fills only its own fields.
 */
package epson.scan.lib;

import android.content.Context;
import android.content.SharedPreferences;

import epson.common.Utils;

public class ScanInfoStorage {
    /**
     * Key of the ESC/I version in the user settings file; ScanCommonParams.load picks the I/1 or
     * I/2 path from it.
     */
    private static final String PREFS_KEY_ESC_I_VERSION = "esc/i-version";

    /**
     * The same file names and several keys are repeated in ScanSettingHelper, so a rename here has
     * to be mirrored there.
     */
    private static final String SCANNER_SHARED_PREFERENCES = "epson.scanner.SelectedScanner";
    private static final String SCAN_REFS_SUPPORTED_OPTIONS_PREF = "epson.scanner.supported.Options";

    private static final String SCANNER_SETTINGS_SOURCE_VALUE = "SCAN_REFS_SETTINGS_SOURCE";
    private static final String SCANNER_SETTINGS_CHOSEN_SIZE_VALUE = "SCAN_REFS_SCANNER_CHOSEN_SIZE";
    private static final String SCANNER_SETTINGS_COLOR_VALUE = "SCAN_REFS_SETTINGS_COLOR";
    private static final String SCANNER_SETTINGS_RESOLUTION_VALUE = "SCAN_REFS_SETTINGS_RESOLUTION";
    private static final String SCANNER_SETTINGS_TWOSIDED_VALUE = "SCAN_REFS_SETTINGS_2SIDED";
    private static final String SCANNER_SETTINGS_DENSITY_VALUE = "SCAN_REFS_SETTINGS_DENSITY_NAME";
    private static final String SCANNER_SETTINGS_DENSITY_STATUS = "SCAN_REFS_SETTINGS_DENSITY_STATUS";
    private static final String SCANNER_SETTINGS_GAMMA_VALUE = "SCAN_REFS_SETTINGS_GAMMA";
    private static final String SCANNER_SETTINGS_ADF_DUPLEX_ROTATION_VALUE = "SCAN_REFS_SETTINGS_ROTATE";
    private static final String SCANNER_SETTINGS_ADF_PAPER_GUIDE_VALUE = "SCAN_REFS_SETTINGS_ADF_PAPER_GUIDE";
    private static final String RE_SEARCH = "RE_SEARCH";

    private static final String SCAN_REFS_VERSION = "SCAN_REFS_OPTIONS_VERSION";
    private static final String SCAN_REFS_BASIC_RESOLUTION = "SCAN_REFS_OPTIONS_BASIC_RESOLUTION";
    private static final String SCAN_REFS_WIDTH = "SCAN_REFS_OPTIONS_WIDTH";
    private static final String SCAN_REFS_HEIGHT = "SCAN_REFS_OPTIONS_HEIGHT";
    private static final String SCAN_REFS_ADF_WIDTH = "SCAN_REFS_OPTIONS_ADF_WIDTH";
    private static final String SCAN_REFS_ADF_HEIGHT = "SCAN_REFS_OPTIONS_ADF_HEIGHT";
    private static final String SCAN_REFS_ADF_DUP = "SCAN_REFS_OPTIONS_SUPPORTED_ADF_DUPLEX";

    private static final String SCAN_REFS_MODEL = "SCAN_REFS_SCANNER_MODEL";
    private static final String SCAN_REFS_LOCATION = "SCAN_REFS_SCANNER_LOCATION";
    private static final String SCAN_REFS_SCANNER_ID = "SCAN_REFS_SCANNER_ID";
    private static final String SCAN_REFS_ACCESSPATH = "SCAN_REFS_SCANNER_ACCESSPATH";

    /**
     * Created on the first getInstance call or set through setInstance.
     * saveScannerConnectivityInfo, saveEscIVersion and loadEscIVersion go through it, while
     * saveSettings and saveSelectedScannerSupportedOptions write directly.
     */
    private static ScanInfoStorage sScanInfoStorage = null;

    public static ScanInfoStorage getInstance() {
        if (sScanInfoStorage == null) {
            sScanInfoStorage = new ScanInfoStorage();
        }
        return sScanInfoStorage;
    }

    /**
     * Replaces the shared instance, for example with a subclass, so later static calls that go
     * through getInstance use its methods; passing null makes the next getInstance create a new
     * default one.
     */
    static protected void setInstance(ScanInfoStorage storage) {
        sScanInfoStorage = storage;
    }

    /**
     * Writes every user setting from scannerInfo to the settings file and also sets the RE_SEARCH
     * flag to true on each call; connection details and the ESC/I version are written by other
     * methods.
     */
    static void saveSettings(final Context context, ScannerInfo scannerInfo) {

        Utils.savePref(context, SCANNER_SHARED_PREFERENCES,
                SCANNER_SETTINGS_SOURCE_VALUE, scannerInfo.getSourceValue());
        Utils.savePref(context, SCANNER_SHARED_PREFERENCES,
                SCANNER_SETTINGS_CHOSEN_SIZE_VALUE, scannerInfo.getSizeValue());
        Utils.savePref(context, SCANNER_SHARED_PREFERENCES,
                SCANNER_SETTINGS_COLOR_VALUE, scannerInfo.getColorValue());
        Utils.savePref(context, SCANNER_SHARED_PREFERENCES,
                SCANNER_SETTINGS_RESOLUTION_VALUE, scannerInfo.getResolutionValue());
        Utils.savePref(context, SCANNER_SHARED_PREFERENCES,
                SCANNER_SETTINGS_TWOSIDED_VALUE, scannerInfo.getTwoSidedScanningValue());
        Utils.savePref(context, SCANNER_SHARED_PREFERENCES,
                SCANNER_SETTINGS_DENSITY_VALUE, scannerInfo.getDensityValue());
        Utils.savePref(context, SCANNER_SHARED_PREFERENCES,
                SCANNER_SETTINGS_DENSITY_STATUS, scannerInfo.isDensityStatus());
        Utils.savePref(context, SCANNER_SHARED_PREFERENCES,
                SCANNER_SETTINGS_GAMMA_VALUE, scannerInfo.getGammaValue());
        Utils.savePref(context, SCANNER_SHARED_PREFERENCES,
                SCANNER_SETTINGS_ADF_DUPLEX_ROTATION_VALUE, scannerInfo.isAdfDuplexRotaitonYes());
        Utils.savePref(context, SCANNER_SHARED_PREFERENCES,
                SCANNER_SETTINGS_ADF_PAPER_GUIDE_VALUE, scannerInfo.getAdfPaperGuide());
        Utils.savePref(context, SCANNER_SHARED_PREFERENCES,
                RE_SEARCH, true);
    }

    /**
     * The array must hold at least seven entries in this order: version, basic resolution, flatbed
     * width and height, ADF width and height, ADF duplex support. This is the same order
     * ScanSettingHelper.updateNewSelectedScannerSupportedOptions reads. A shorter array throws
     * ArrayIndexOutOfBoundsException after the earlier entries are already saved.
     */
    static void saveSelectedScannerSupportedOptions(Context context, int[] newSupportedOptions) {

        final String scanOptionSp = SCAN_REFS_SUPPORTED_OPTIONS_PREF;

        Utils.savePref(context, scanOptionSp, SCAN_REFS_VERSION, newSupportedOptions[0]);
        Utils.savePref(context, scanOptionSp, SCAN_REFS_BASIC_RESOLUTION, newSupportedOptions[1]);

        Utils.savePref(context, scanOptionSp, SCAN_REFS_WIDTH, newSupportedOptions[2]);
        Utils.savePref(context, scanOptionSp, SCAN_REFS_HEIGHT, newSupportedOptions[3]);

        Utils.savePref(context, scanOptionSp, SCAN_REFS_ADF_WIDTH, newSupportedOptions[4]);
        Utils.savePref(context, scanOptionSp, SCAN_REFS_ADF_HEIGHT, newSupportedOptions[5]);

        Utils.savePref(context, scanOptionSp, SCAN_REFS_ADF_DUP, newSupportedOptions[6]);
    }

    /**
     * Static entry point that goes through the shared instance, so a replacement set by
     * setInstance handles the write.
     */
    public static void saveScannerConnectivityInfo(Context context,
                                                   final String modelName, final String ipAddr,
                                                   final String scannerId, final int location) {
        ScanInfoStorage storage = getInstance();
        storage.saveScannerConnectivityInfoNonStatic(context, modelName, ipAddr, scannerId, location);
    }

    protected void saveScannerConnectivityInfoNonStatic(Context context,
                                                        final String modelName, final String ipAddr,
                                                        final String scannerId, final int location) {

        Utils.savePref(context, SCANNER_SHARED_PREFERENCES,
                SCAN_REFS_MODEL, modelName);
        // The IP address is stored under the key named location and the numeric location under the
        // access path key; loadScannerConnectivityInfo reads them back with the same pairing.
        Utils.savePref(context, SCANNER_SHARED_PREFERENCES,
                SCAN_REFS_LOCATION, ipAddr);
        Utils.savePref(context, SCANNER_SHARED_PREFERENCES,
                SCAN_REFS_SCANNER_ID, scannerId);
        Utils.savePref(context, SCANNER_SHARED_PREFERENCES,
                SCAN_REFS_ACCESSPATH, location);
    }

    /**
     * Fills only the id, model name, IP address and location of scannerInfo; the scan settings are
     * loaded by the other methods.
     */
    public void loadScannerConnectivityInfo(Context context, ScannerInfo scannerInfo) {

        String scannerId = Utils.getPrefString(context, SCANNER_SHARED_PREFERENCES, SCAN_REFS_SCANNER_ID);
        scannerInfo.setScannerId(scannerId);
        String modelName = Utils.getPrefString(context, SCANNER_SHARED_PREFERENCES, SCAN_REFS_MODEL);
        scannerInfo.setModelName(modelName);
        String scannerIp = Utils.getPrefString(context, SCANNER_SHARED_PREFERENCES, SCAN_REFS_LOCATION);
        scannerInfo.setIp(scannerIp);
        int scannerLocation = Utils.getPrefInt(context, SCANNER_SHARED_PREFERENCES, SCAN_REFS_ACCESSPATH);
        scannerInfo.setLocation(scannerLocation);
    }

    /**
     * Restores the duplex, density, gamma, duplex rotation and paper guide settings. ADF duplex
     * support comes from the capabilities file and the rest from the user settings file; source,
     * color and resolution have their own loaders.
     */
    public void loadScanSetting(Context context, ScannerInfo scannerInfo) {

        int supportedAdfDuplex = Utils.getPrefInt(context, SCAN_REFS_SUPPORTED_OPTIONS_PREF, SCAN_REFS_ADF_DUP);
        scannerInfo.setSupportedAdfDuplex(supportedAdfDuplex);

        int twoSidedScan = Utils.getPrefInt(context, SCANNER_SHARED_PREFERENCES, SCANNER_SETTINGS_TWOSIDED_VALUE);
        scannerInfo.setTwoSidedScanningValue(twoSidedScan);

        int density = Utils.getPrefInt(context, SCANNER_SHARED_PREFERENCES, SCANNER_SETTINGS_DENSITY_VALUE);
        scannerInfo.setDensityValue(density);

        boolean densityStatus = Utils.getPrefBoolean(context, SCANNER_SHARED_PREFERENCES, SCANNER_SETTINGS_DENSITY_STATUS);
        scannerInfo.setDensityStatus(densityStatus);

        int gamma = Utils.getPrefInt(context, SCANNER_SHARED_PREFERENCES, SCANNER_SETTINGS_GAMMA_VALUE);
        scannerInfo.setGammaValue(gamma);

        boolean adfDuplexRotation = Utils.getPrefBoolean(context, SCANNER_SHARED_PREFERENCES, SCANNER_SETTINGS_ADF_DUPLEX_ROTATION_VALUE);
        scannerInfo.setAdfDuplexRotaitonYes(adfDuplexRotation);

        int paperGuide = Utils.getPrefInt(context, SCANNER_SHARED_PREFERENCES, SCANNER_SETTINGS_ADF_PAPER_GUIDE_VALUE);
        scannerInfo.setAdfPaperGuide(paperGuide);
    }

    /**
     * Restores the basic resolution and the flatbed and ADF sizes from the capabilities file; the
     * version and ADF duplex support are not read here.
     */
    public void loadSupportedValue(Context context, ScannerInfo scannerInfo) {

        int basicResolution = Utils.getPrefInt(context, SCAN_REFS_SUPPORTED_OPTIONS_PREF, SCAN_REFS_BASIC_RESOLUTION);
        scannerInfo.setSupportedBasicResolution(basicResolution);

        int width = Utils.getPrefInt(context, SCAN_REFS_SUPPORTED_OPTIONS_PREF, SCAN_REFS_WIDTH);
        scannerInfo.setSupportedBasicWidth(width);

        int height = Utils.getPrefInt(context, SCAN_REFS_SUPPORTED_OPTIONS_PREF, SCAN_REFS_HEIGHT);
        scannerInfo.setSupportedBasicHeight(height);

        int adfWidth = Utils.getPrefInt(context, SCAN_REFS_SUPPORTED_OPTIONS_PREF, SCAN_REFS_ADF_WIDTH);
        scannerInfo.setSupportedAdfWidth(adfWidth);

        int adfHeight = Utils.getPrefInt(context, SCAN_REFS_SUPPORTED_OPTIONS_PREF, SCAN_REFS_ADF_HEIGHT);
        scannerInfo.setSupportedAdfHeight(adfHeight);
    }

    /**
     * Subset of loadSupportedValue for callers that only need the ADF size.
     */
    public void loadSupportedAdfSize(Context context, ScannerInfo scannerInfo) {

        int adfWidth = Utils.getPrefInt(context, SCAN_REFS_SUPPORTED_OPTIONS_PREF, SCAN_REFS_ADF_WIDTH);
        scannerInfo.setSupportedAdfWidth(adfWidth);

        int adfHeight = Utils.getPrefInt(context, SCAN_REFS_SUPPORTED_OPTIONS_PREF, SCAN_REFS_ADF_HEIGHT);
        scannerInfo.setSupportedAdfHeight(adfHeight);
    }

    public void loadColorValue(Context context, ScannerInfo scannerInfo) {
        int colorValue = Utils.getPrefInt(context, SCANNER_SHARED_PREFERENCES, SCANNER_SETTINGS_COLOR_VALUE);
        scannerInfo.setColorValue(colorValue);
    }

    public void loadResolution(Context context, ScannerInfo scannerInfo) {
        int resolution = Utils.getPrefInt(context, SCANNER_SHARED_PREFERENCES, SCANNER_SETTINGS_RESOLUTION_VALUE);
        scannerInfo.setResolutionValue(resolution);
    }

    public void loadReadUnitValue(Context context, ScannerInfo scannerInfo) {
        int sourceValue = Utils.getPrefInt(context, SCANNER_SHARED_PREFERENCES, SCANNER_SETTINGS_SOURCE_VALUE);
        scannerInfo.setSourceValue(sourceValue);
    }

    /**
     * Reads SharedPreferences directly so the caller picks the value for a missing key;
     * setDefaultSettings2 passes 0 and then -1 to tell a stored choice from none.
     */
    public int getScanSourceUnit(Context context, int defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(SCANNER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        int result = sp.getInt(SCANNER_SETTINGS_SOURCE_VALUE, defaultValue);
        return result;
    }

    public int getScanSourceUnit(Context context) {
        // Without a stored source this overload returns 1, the value convertInputUnit maps to ADF.
        return getScanSourceUnit(context, 1);
    }

    /**
     * Unlike getScanSourceUnit, this goes through Utils.getPrefInt, so the value for a missing key
     * is whatever that helper supplies.
     */
    public int getTwoSideValue(Context context) {
        return Utils.getPrefInt(context, SCANNER_SHARED_PREFERENCES, SCANNER_SETTINGS_TWOSIDED_VALUE);
    }

    public void saveEscIVersionNonStatic(Context context, int escIVersion) {
        Utils.savePref(context, SCANNER_SHARED_PREFERENCES, PREFS_KEY_ESC_I_VERSION, escIVersion);
    }

    /**
     * Reads directly with a default of 1, so a scanner whose version was never saved is handled as
     * I/1.
     */
    public int loadEscIVersionNonStatic(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SCANNER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        int escI = sp.getInt(PREFS_KEY_ESC_I_VERSION, 1);
        return escI;
    }

    /**
     * The static forms delegate to the shared instance, so a subclass set through setInstance can
     * change where the version is kept.
     */
    public static void saveEscIVersion(Context context, int escIVersion) {
        getInstance().saveEscIVersionNonStatic(context, escIVersion);
    }

    public static int loadEscIVersion(Context context) {
        return getInstance().loadEscIVersionNonStatic(context);
    }

}
