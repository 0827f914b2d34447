/*
 * Holds one process-wide set of printer connection settings so that separate task instances can
 * share them. getInstance creates the object lazily under a class lock, so concurrent first calls
 * get the same instance; the getters and setters themselves are plain, unsynchronized field
 * accesses. ECBaseTask.makeParameterValue overwrites the URI, flags, MAC address and session id
 * together. printerIP and serialNo change only through their own setters.
 */
package epson.epsonconnectregistration;

import android.net.Uri;

public class ECParameterValue {
    /**
     * Null until the first getInstance call and never reset afterwards, so values persist until
     * they are overwritten.
     */
    private static ECParameterValue instance = null;

    private Uri rootUri;

    /**
     * Flags default to false and references to null until a task copies its settings in.
     */
    private boolean isAdminMode;
    private boolean isRandomPassword;

    private boolean isHttpsRequired;
    private boolean isSslVerifyFailure;

    private boolean isSupportSha256;
    private String authSessionId;

    /**
     * Not written by makeParameterValue; it stays null until setPrinterIP is called.
     */
    private String printerIP;

    public static synchronized ECParameterValue getInstance() {
        if (instance == null) {
            instance = new ECParameterValue();
        }

        return instance;
    }

    public Uri getRootUri() {
        return rootUri;
    }

    public void setRootUri(Uri rootUri) {
        this.rootUri = rootUri;
    }

    public boolean isAdminMode() {
        return isAdminMode;
    }

    public void setAdminMode(boolean adminMode) {
        isAdminMode = adminMode;
    }

    public boolean isRandomPassword() {
        return isRandomPassword;
    }

    public void setRandomPassword(boolean randomPassword) {
        isRandomPassword = randomPassword;
    }

    public boolean isHttpsRequired() {
        return isHttpsRequired;
    }

    public void setHttpsRequired(boolean httpsRequired) {
        isHttpsRequired = httpsRequired;
    }

    public boolean isSslVerifyFailure() {
        return isSslVerifyFailure;
    }

    public void setSslVerifyFailure(boolean sslVerifyFailure) {
        isSslVerifyFailure = sslVerifyFailure;
    }

    public boolean isSupportSha256() {
        return isSupportSha256;
    }

    public void setSupportSha256(boolean supportSha256) {
        isSupportSha256 = supportSha256;
    }

    public String getPrinterIP() {
        return printerIP;
    }

    public void setPrinterIP(String printerIP) {
        this.printerIP = printerIP;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    private String serialNo;

    public String getAuthSessionId() {
        return authSessionId;
    }

    public void setAuthSessionId(String authSessionId) {
        this.authSessionId = authSessionId;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    private String macAddress;
}
