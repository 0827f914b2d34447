/*
 * Reads the printer's authentication reply, parsed by SoapConfigDataParser under its group id,
 * into typed answers. Each accessor first checks getRetVal and returns false or null when the
 * reply failed, then compares a field with the string "1". Because the constant is the receiver of
 * equals, a missing field yields false instead of throwing.
 */
package epson.epsonconnectregistration;

import com.epson.mobilephone.common.EpLog;

public class SoapAUTHENTICATIONDataInfo extends SoapConfigDataParser {
    private static final String TAG = "SoapAUTHENTICATIONDataInfo";
    private static final String GROUP_ID = "AUTHENTICATIONDataInfo";

    static final String ID_ADMINLOCKRESULT = "AdminLockAuthResult";
    static final String ID_ADMINLOCK = "AdminLock";
    static final String ID_MACADDRESS = "MACAddress";

    static final String ID_VERSION = "Version";
    static final String ID_ADMIN_PASSWORD = "AdminDefaultPasswordType";
    static final String ID_PASSWORDHASHTYPE = "PasswordHashType";
    static final String ID_AUTH_SESSOION_ID = "AuthSessionID";

    /**
     * Flag values that the printer reports as strings; any other value, including a missing field,
     * counts as not set.
     */
    static final String RESULT_SUCCESS = "1";
    static final String STATUS_ENABLE = "1";
    static final String STATUS_DISABLE = "0";
    static final String PASSWORD_RANDOM = "1";
    static final String SUPPORTED_SHA256 = "1";

    public SoapAUTHENTICATIONDataInfo() {
        super(GROUP_ID);
    }

    public boolean isAdminMode() {
        EpLog.i(TAG, "Enter isAdminMode");
        boolean ret = getRetVal();
        if (!ret) {
            EpLog.i(TAG, "return = " + ret);
            return false;
        }

        // Admin mode means the AdminLock field equals "1"; "0" or any other value gives false.
        if(STATUS_ENABLE.equals(getValue(ID_ADMINLOCK))){
            return true;
        }else{
            return false;
        }
    }

    public boolean isAuthSucceeded() {
        EpLog.i(TAG, "Enter isAuthSucceeded");
        boolean ret = getRetVal();
        if (!ret) {
            EpLog.i(TAG, "return = " + ret);
            return false;
        }

        return RESULT_SUCCESS.equals(getValue(ID_ADMINLOCKRESULT));
    }

    public String getMacAddress() {
        EpLog.i(TAG, "Enter getMacAddress");
        boolean ret = getRetVal();
        if (!ret) {
            EpLog.i(TAG, "return = " + ret);
            return null;
        }
        // The MAC address is reported only when the admin lock is enabled; otherwise null is
        // returned, even if the reply holds an address.
        if(STATUS_ENABLE.equals(getValue(ID_ADMINLOCK))){
            return getValue(ID_MACADDRESS);
        } else {
            return null;
        }
    }

    public boolean isRandomPassword() {
        EpLog.i(TAG, "Enter isSerialNumberPassword");
        boolean ret = getRetVal();

        if (!ret) {
            EpLog.i(TAG, "return = " + ret);
            return false;
        }

        return PASSWORD_RANDOM.equals(getValue(ID_ADMIN_PASSWORD));
    }

    public boolean isSupportSha256() {
        if (!getRetVal()) {
            return false;
        }

        return SUPPORTED_SHA256.equals(getValue(ID_PASSWORDHASHTYPE));
    }

    /**
     * Null when the reply failed; otherwise whatever getValue holds for AuthSessionID.
     */
    public String getAuthSessionId() {
        if (!getRetVal()) {
            return null;
        }

        return getValue(ID_AUTH_SESSOION_ID);
    }
}
