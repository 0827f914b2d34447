/*
 * Holds the selected scanner in serializable form so it can travel between activities in an
 * Intent: its ScannerInfo, the ESC/I protocol version, the ESC/I-2 capability data and a Wi-Fi
 * Direct SSID. saveData persists it and load rebuilds it from storage. In both, the version
 * decides whether the ESC/I-2 capability data and the SSID are also written or read.
 * clearSavedData overwrites the stored scanner with reset values.
 */
package epson.scan.activity;

import android.content.Context;

import com.epson.lib.escani2.I2LibScannerInfoAndCapability;
import com.epson.mobilephone.common.wifidirect.MacAddrUtils;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.scan.i2lib.I2ScanParamManager;
import epson.scan.lib.ScanInfoStorage;
import epson.scan.lib.ScannerInfo;

import java.io.IOException;
import java.io.Serializable;

public class ScannerPropertyWrapper implements Serializable {

    /**
     * -1 means no scanner is set. The constructors set 1 for ESC/I and 2 for ESC/I-2, and the save
     * and load paths branch on the value 2.
     */
    private int mEscIVersion = -1;
    private ScannerInfo mScannerInfo = null;
    private I2LibScannerInfoAndCapability mI2LibScannerInfoAndCapability = null;

    private String mSimpleApSsid;

    /**
     * Used only by load and clearSavedData, which fill in the fields themselves.
     */
    private ScannerPropertyWrapper() {}

    // For ESC/I
    public ScannerPropertyWrapper(ScannerInfo scannerInfo) {
        this.mEscIVersion = 1;
        this.mScannerInfo = scannerInfo;
        this.mI2LibScannerInfoAndCapability = null;
    }

    // For ESC/I-2
    public ScannerPropertyWrapper(ScannerInfo scannerInfo, I2LibScannerInfoAndCapability allInfoAndCapa) {
        this.mEscIVersion = 2;
        this.mScannerInfo = scannerInfo;
        mI2LibScannerInfoAndCapability = allInfoAndCapa;
    }

    public String getSimpleApSsid() {
        return mSimpleApSsid;
    }
    public void setSimpleApSsid(String str) {
        mSimpleApSsid = str;
    }

    public int getEscIVersion() {
        return mEscIVersion;
    }

    public I2LibScannerInfoAndCapability getI2ScannerAllInfo() {
        return mI2LibScannerInfoAndCapability;
    }

    public ScannerInfo getI1ScannerInfo() {
        return mScannerInfo;
    }

    /**
     * Nothing is saved when the model name is null or empty. For version 1 only the version number
     * is stored. For version 2 the connectivity info and capability data follow, and the SSID is
     * written or cleared only when needSaveSsid is true.
     */
    public void saveData(Context context, boolean needSaveSsid) throws IOException {
        if (!isPrinterSet()) {
            return;
        }
        ScanInfoStorage.saveEscIVersion(context, getEscIVersion());

        if (mEscIVersion == 2) {
            // ESC/I-2の場合のみ以降を保存。
            i2ScannerInfoSaveSettings(context);
            I2ScanParamManager.saveI2AllInfo(context, mI2LibScannerInfoAndCapability);
            if (needSaveSsid) {
                saveSimpleApSsid(context);
            }
        }
    }

    /**
     * A non-empty SSID is stored under the "scanner" key together with the model name. A null or
     * empty one removes any stored connect info for that key.
     */
    private void saveSimpleApSsid(Context context) {
        if ((mSimpleApSsid != null) && (mSimpleApSsid.length() > 0)) {
            WiFiDirectManager.setConnectInfo(context, mSimpleApSsid, "scanner",
                    mScannerInfo.getModelName());
        }
        else {
            WiFiDirectManager.resetConnectInfo(context, "scanner");
        }
    }

    /**
     * The version is read first because it decides the rest. Connectivity info and the SSID are
     * always loaded, but capability data only when the version is 2, so a version-1 result keeps a
     * null capability object.
     */
    public static ScannerPropertyWrapper load(Context context) {
        ScannerPropertyWrapper swpw = new ScannerPropertyWrapper();
        int version = ScanInfoStorage.loadEscIVersion(context);
        swpw.mEscIVersion = version;
        swpw.loadScannerInfoConnectivitySettings(context);
        if (swpw.mEscIVersion == 2) {
            swpw.loadI2Data(context);
        }
        return swpw;
    }

    private void loadI2Data(Context context) {
        mI2LibScannerInfoAndCapability = I2ScanParamManager.loadI2AllInfo(context);
    }

    /**
     * After this the wrapper counts as unset unless the ScannerInfo returned by getInstance
     * already has a model name.
     */
    public void resetScanner() {
        mScannerInfo = ScannerInfo.getInstance();
        mEscIVersion = -1;
    }

    /**
     * The stored connectivity info is overwritten with that of a reset ScannerInfo, the version is
     * set to -1 and the ESC/I-2 capability file is deleted. The stored Wi-Fi Direct connect info
     * is not touched here.
     */
    public static void clearSavedData(Context context) {
        ScannerPropertyWrapper spw = new ScannerPropertyWrapper();
        spw.resetScanner();
        spw.i2ScannerInfoSaveSettings(context);
        ScanInfoStorage.saveEscIVersion(context, -1);
        I2ScanParamManager.deleteAllInfoFile(context);
    }

    private void loadScannerInfoConnectivitySettings(Context context) {
        mScannerInfo = ScannerInfo.getInstance();
        ScanInfoStorage si = ScanInfoStorage.getInstance();
        si.loadScannerConnectivityInfo(context, this.mScannerInfo);
        mSimpleApSsid = WiFiDirectManager.getConnectInfo(context, "scanner");
    }

    /**
     * Emptiness of the model name is the only test of whether a scanner is selected. Both saveData
     * and callers rely on it.
     */
    public boolean isPrinterSet() {
        String modelName = getModelName();
        if (modelName != null && !(modelName.isEmpty())) {
            return true;
        }
        return false;
    }

    public String getIp() {
        return mScannerInfo.getIp();
    }

    public String getModelName() {
        return mScannerInfo.getModelName();
    }

    public int getLocation() {
        return mScannerInfo.getLocation();
    }

    public String getScannerId() {
        return mScannerInfo.getScannerId();
    }

    private void i2ScannerInfoSaveSettings(Context context) {
        ScanInfoStorage.saveScannerConnectivityInfo(context, mScannerInfo.getModelName(), mScannerInfo.getIp(),
                mScannerInfo.getScannerId(), mScannerInfo.getLocation());
    }

    /**
     * SSIDの値をセットする
     */
    public void updateSetSimpleApSsid(Context c) {
        // The MAC address is derived from the scanner id and used to look up the current
        // connection SSID. The SSID is kept only when the location is 1 and the lookup returned
        // non-null; otherwise it is cleared, so a later saveData with needSaveSsid true resets the
        // stored connect info.
        String simpleApSsid = WiFiDirectManager.getCurConnectInfo(c, MacAddrUtils.getMacAddressFromScannerId(mScannerInfo.getScannerId()));

        // Wi-Fi Direct接続のスキャナーの場合のみSSIDを保持する
        if ((mScannerInfo.getLocation() == 1) && (simpleApSsid != null)) {
            mSimpleApSsid = simpleApSsid;
        }
        else {
            mSimpleApSsid = null;
        }
    }
}
