/*
 * Holds one scanner's identity, its chosen scan settings and its reported capabilities as plain
 * fields behind getters and setters. It is Serializable, so an instance can be stored or passed as
 * a whole. The ...Name methods translate numeric setting codes into Android string resources for
 * display. The copy constructor duplicates an instance field by field, and getInstance builds a
 * blank starting instance with empty strings and zero-filled capability arrays.
 */
package epson.scan.lib;

import android.content.Context;

import epson.print.R;

import java.io.Serializable;

public class ScannerInfo implements Serializable {

    // model name
    private String modelName;
    // IP address
    private String ip;
    // friendly name
    private String friendlyName;
    // scanner id
    private String scannerId;
    // device name
    private String commonDeviceName;
    // location
    private int location;

    /**
     * Option codes reported for the device; getInstance allocates it as seven zeros, while the
     * bare constructor leaves it null.
     */
    private int[] supportedOptions;

    /**
     * Kept apart from supportedVersion; the copy constructor carries both, and
     * getSupportedScanSizeList-style callers branch on version values such as 0 and 1.
     */
    private int version;

    /**
     * Current settings stored as numeric codes; the matching ...Name methods turn them into
     * display strings, and a code with no mapping shows as blank.
     */
    private int resolutionValue;
    private int colorValue;
    private int sourceValue;
    private int densityValue;
    private int gammaValue;
    private int sizeValue;

    /**
     * getInstance allocates 64 zeros here; the basic and ADF width, height and duplex values below
     * are set separately from maxWidth and maxHeight.
     */
    private int[] supportedResolutionList;
    private int supportedVersion;
    private int supportedBasicResolution;
    private int supportedBasicHeight;
    private int supportedBasicWidth;
    private int supportedAdfHeight;
    private int supportedAdfWidth;
    private int supportedAdfDuplex;

    /**
     * Plain flag paired with densityValue; nothing in this class ties the two together.
     */
    private boolean densityStatus;
    private boolean isReSearch;

    /**
     * Set independently of the basic and ADF dimensions, and copied as-is by the copy constructor.
     */
    private int maxHeight;
    private int maxWidth;

    /**
     * 1 is shown as yes, 0 as no, and any other value as blank.
     */
    private int twoSidedScanningValue;

    /**
     * Both duplex flags start false and the paper guide starts at 0 until a setter changes them.
     */
    private boolean isAdfDuplexYes = false;

    private boolean isAdfDuplexRotaitonYes = false;

    private int adfPaperGuide = 0;

    /**
     * Leaves every field at its Java default: null strings and arrays, zero numbers and false
     * flags; getInstance fills in non-null values instead.
     */
    public ScannerInfo() {
    }

    /**
     * Copies every field from the source, which must not be null or a NullPointerException
     * follows. The two int arrays are assigned by reference, so both instances share them and an
     * element change in one shows in the other.
     */
    public ScannerInfo(final ScannerInfo scannerInfo) {
        modelName = scannerInfo.getModelName();
        ip = scannerInfo.getIp();
        friendlyName = scannerInfo.getFriendlyName();
        scannerId = scannerInfo.getScannerId();
        commonDeviceName = scannerInfo.getCommonDeviceName();
        location = scannerInfo.getLocation();
        version = scannerInfo.getVersion();
        colorValue = scannerInfo.getColorValue();
        // Reads densityStatus and densityValue directly rather than through getters; the values
        // are the same.
        densityStatus = scannerInfo.densityStatus;
        densityValue = scannerInfo.densityValue;
        gammaValue = scannerInfo.getGammaValue();
        sizeValue = scannerInfo.getSizeValue();
        isReSearch = scannerInfo.isReSearch();
        maxHeight = scannerInfo.getMaxHeight();
        maxWidth = scannerInfo.getMaxWidth();
        resolutionValue = scannerInfo.getResolutionValue();
        sourceValue = scannerInfo.getSourceValue();
        supportedAdfDuplex = scannerInfo.getSupportedAdfDuplex();
        supportedAdfHeight = scannerInfo.getSupportedAdfHeight();
        supportedAdfWidth = scannerInfo.getSupportedAdfWidth();
        supportedBasicHeight = scannerInfo.getSupportedBasicHeight();
        supportedBasicResolution = scannerInfo.getSupportedBasicResolution();
        supportedBasicWidth = scannerInfo.getSupportedBasicWidth();
        supportedOptions = scannerInfo.getSupportedOptions();
        supportedResolutionList = scannerInfo.getSupportedResolutionList();
        supportedVersion = scannerInfo.getSupportedVersion();
        twoSidedScanningValue = scannerInfo.getTwoSidedScanningValue();

        isAdfDuplexYes = scannerInfo.isAdfDuplexYes();
        isAdfDuplexRotaitonYes = scannerInfo.isAdfDuplexRotaitonYes();

        adfPaperGuide = scannerInfo.getAdfPaperGuide();
    }

    public String getModelName() { return modelName; }

    /**
     * Treats null the same as empty, so callers need no separate null check.
     */
    public boolean isModelNameEmpty() {
        if(modelName == null || modelName.isEmpty()) {
            return true;
        }

        return false;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getScannerId() {
        return scannerId;
    }

    public void setScannerId(String scannerId) {
        this.scannerId = scannerId;
    }

    public String getCommonDeviceName() {
        return commonDeviceName;
    }

    public void setCommonDeviceName(String commonDeviceName) {
        this.commonDeviceName = commonDeviceName;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    /**
     * Returns the stored array itself, so writes into it change this instance.
     */
    public int[] getSupportedOptions() {
        return supportedOptions;
    }

    /**
     * Stores the given array without copying; later edits by the caller show through.
     */
    public void setSupportedOptions(int[] supportedOptions) {
        this.supportedOptions = supportedOptions;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Unlike the other ...Name methods, this returns finished text and so needs a Context.
     * Resolution 0 gives the blank string, and any other value, such as 300, is passed as the
     * format argument of the resolution string.
     */
    public String getResolutionName(final Context context) {
        int resolutionValue = getResolutionValue();
        if (resolutionValue == 0) {
            return context.getString(R.string.str_blank);
        } else {
            return String.format(context.getString(R.string.str_settings_resolution), resolutionValue);
        }
    }

    public int getResolutionValue() {
        return resolutionValue;
    }

    public void setResolutionValue(int resolutionValue) {
        this.resolutionValue = resolutionValue;
    }

    /**
     * Returns a resource id: 1 is color, 2 grayscale and 3 monochrome. Any other code, including
     * the default 0, gives blank.
     */
    public int getColorName() {
        switch (getColorValue()) {
            case 1:
                return R.string.str_settings_color_color;
            case 3:
                return R.string.str_settings_color_monochrome;
            case 2:
                return R.string.str_settings_color_grayscale;
            default:
                return R.string.str_blank;
        }
    }

    public int getColorValue() {
        return colorValue;
    }

    public void setColorValue(int colorValue) {
        this.colorValue = colorValue;
    }

    /**
     * 0 maps to the document table and 1 to the ADF; because 0 is also the field default, a fresh
     * instance shows the document table.
     */
    public int getSourceName() {
        switch (getSourceValue()) {
            case 0:
                return R.string.str_settings_source_doctable;
            case 1:
                return R.string.str_settings_source_adf;
            default:
                return R.string.str_blank;
        }
    }

    public int getSourceValue() {
        return sourceValue;
    }

    public void setSourceValue(int sourceValue) {
        this.sourceValue = sourceValue;
    }

    /**
     * Codes other than 0 and 1 give blank, while the default 0 shows as no.
     */
    public int getTwoSidedScanningName() {
        if (getTwoSidedScanningValue() == 1) {
            return R.string.str_yes;
        } else if (getTwoSidedScanningValue() == 0) {
            return R.string.str_no;
        } else {
            return R.string.str_blank;
        }
    }

    public int getTwoSidedScanningValue() {
        return twoSidedScanningValue;
    }

    public void setTwoSidedScanningValue(int twoSidedScanningValue) {
        this.twoSidedScanningValue = twoSidedScanningValue;
    }

    public int getDensityValue() {
        return densityValue;
    }

    public void setDensityValue(int densityValue) {
        this.densityValue = densityValue;
    }

    public boolean isDensityStatus() {
        return densityStatus;
    }

    public void setDensityStatus(boolean densityStatus) {
        this.densityStatus = densityStatus;
    }

    /**
     * 0 and 1 pick the two gamma strings; any other code gives blank.
     */
    public int getGammaName() {
        switch (getGammaValue()) {
            case 0:
                return R.string.str_settings_gamma_10;
            case 1:
                return R.string.str_settings_gamma_18;
            default:
                return R.string.str_blank;
        }
    }

    public int getGammaValue() {
        return gammaValue;
    }

    public void setGammaValue(int gammaValue) {
        this.gammaValue = gammaValue;
    }

    public int getSizeValue() {
        return sizeValue;
    }

    public void setSizeValue(int sizeValue) {
        this.sizeValue = sizeValue;
    }

    public int getSupportedVersion() {
        return supportedVersion;
    }

    public void setSupportedVersion(int supportedVersion) {
        this.supportedVersion = supportedVersion;
    }

    public int getSupportedBasicResolution() {
        return supportedBasicResolution;
    }

    public void setSupportedBasicResolution(int supportedBasicResolution) {
        this.supportedBasicResolution = supportedBasicResolution;
    }

    public int getSupportedBasicHeight() {
        return supportedBasicHeight;
    }

    public void setSupportedBasicHeight(int supportedBasicHeight) {
        this.supportedBasicHeight = supportedBasicHeight;
    }

    public int getSupportedBasicWidth() {
        return supportedBasicWidth;
    }

    public void setSupportedBasicWidth(int supportedBasicWidth) {
        this.supportedBasicWidth = supportedBasicWidth;
    }

    public int getSupportedAdfHeight() {
        return supportedAdfHeight;
    }

    public void setSupportedAdfHeight(int supportedAdfHeight) {
        this.supportedAdfHeight = supportedAdfHeight;
    }

    public int getSupportedAdfWidth() {
        return supportedAdfWidth;
    }

    public void setSupportedAdfWidth(int supportedAdfWidth) {
        this.supportedAdfWidth = supportedAdfWidth;
    }

    public int getSupportedAdfDuplex() {
        return supportedAdfDuplex;
    }

    public void setSupportedAdfDuplex(int supportedAdfDuplex) {
        this.supportedAdfDuplex = supportedAdfDuplex;
    }

    /**
     * Returns the stored array itself; getInstance sizes it to 64 entries.
     */
    public int[] getSupportedResolutionList() {
        return supportedResolutionList;
    }

    public void setSupportedResolutionList(int[] supportedResolutionList) {
        this.supportedResolutionList = supportedResolutionList;
    }

    public boolean isReSearch() {
        return isReSearch;
    }

    public void setReSearch(boolean reSearch) {
        isReSearch = reSearch;
    }

    public int getMaxWidth() { return maxWidth; }

    public void setMaxWidth(int width) { this.maxWidth = width; }

    public int getMaxHeight() { return maxHeight; }

    public void setMaxHeight(int height) { this.maxHeight = height; }

    public boolean isAdfDuplexYes() {
        return isAdfDuplexYes;
    }

    public void setAdfDuplexYes(boolean adfDuplexYes) {
        isAdfDuplexYes = adfDuplexYes;
    }

    public boolean isAdfDuplexRotaitonYes() {
        return isAdfDuplexRotaitonYes;
    }

    public void setAdfDuplexRotaitonYes(boolean adfDuplexRotaitonYes) {
        isAdfDuplexRotaitonYes = adfDuplexRotaitonYes;
    }

    public int getAdfPaperGuide() {
        return adfPaperGuide;
    }

    public void setAdfPaperGuide(int adfPaperGuide) {
        this.adfPaperGuide = adfPaperGuide;
    }

    /**
     * Factory for a blank scanner: strings are empty rather than null, location is set to 1, and
     * the option and resolution arrays hold 7 and 64 zeros so callers can index them without a
     * null check. Version and every setting code stay 0.
     */
    public static ScannerInfo getInstance() {
        ScannerInfo scannerInfo = new ScannerInfo();

        scannerInfo.setScannerId("");
        scannerInfo.setIp("");
        scannerInfo.setModelName("");
        scannerInfo.setLocation(1);
        scannerInfo.setCommonDeviceName("");
        scannerInfo.setSupportedOptions(new int[7]);
        scannerInfo.setSupportedResolutionList(new int[64]);

        return scannerInfo;
    }
}
