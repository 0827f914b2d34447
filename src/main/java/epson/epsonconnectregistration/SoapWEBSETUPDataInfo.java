/*
 * Interprets the WEBSETUPDataInfo group of a parsed config-data response. It decides whether the
 * printer's web service can be set up, whether setup is still running or has finished, and which
 * link to open for registration. Each method reads values stored by the inherited parseXml, so
 * that parse must run first. Each returns its negative or error result when the group's return
 * attribute was not true. Statuses and the setup result are compared as strings, AvailableWebMode
 * is read as a hex bit mask and Version as a decimal number.
 */
package epson.epsonconnectregistration;

import android.net.Uri;

import com.epson.mobilephone.common.EpLog;

public class SoapWEBSETUPDataInfo extends SoapConfigDataParser{
    private static final String TAG = "SoapWEBSETUPDataInfo";

    /**
     * Values of WebSetupResult; inProgress tests for 1 and isSucceeded tests for 2.
     */
    static final String RESULT_NOT_WORKING = "0";
    static final String RESULT_WORKING = "1";
    static final String RESULT_SUCCESS = "2";

    /**
     * Values of WebServerStatus and XMPPServerStatus; any other value matches neither.
     */
    static final String SERVER_STATUS_DISABLE = "0";
    static final String SERVER_STATUS_ENABLE = "2";

    /**
     * Bits of AvailableWebMode after hex parsing; the status checks here test only ENABLE and
     * ENABLE_PRINT.
     */
    static final int AVAILABLEWEBMODE_ENABLE = 0x10;
    static final int AVAILABLEWEBMODE_ENABLE_PRINT = 0x08;
    static final int AVAILABLEWEBMODE_ENABLE_REMOVEACCOUNT = 0x04;
    static final int AVAILABLEWEBMODE_ENABLE_REMOVEACCOUNT_PRINT = 0x02;
    static final int AVAILABLEWEBMODE_DISABLE = 0x01;

    /**
     * Group id handed to the parser; the ID_ names below are looked up through getValue, which
     * adds the namespace prefix.
     */
    static final String GROUP_ID = "WEBSETUPDataInfo";
    static final String ID_MODE = "WebMode";
    static final String ID_SERVER_URL ="WebServerURL";
    static final String ID_SETUP_LANGUAGE ="WebSetupLanguage";
    static final String ID_SETUP_RESULT ="WebSetupResult";
    static final String ID_AVAILABLE_MODE ="AvailableWebMode";
    static final String ID_ADMIN_URL ="AdminURL";
    static final String ID_ADMIN_PASSWORD ="AdminPassword";
    static final String ID_WEBSERVER_STATUS ="WebServerStatus";
    static final String ID_XMPPSERVER_STATUS ="XMPPServerStatus";
    static final String ID_VERSION ="Version";
    static final String ID_PRINTER_MAILADDRESS ="PrinterMailAddress";

    public SoapWEBSETUPDataInfo() {
        super(GROUP_ID);
    }

    /**
     * True only when the return flag is set, the two servers are not both enabled, and either no
     * enable bit is set or a server is disabled on a version 1.00 printer; any parse failure
     * yields false.
     */
    public boolean isUnregisteredECPrinter() {
        EpLog.i(TAG, "Enter isUnregisteredECPrinter");

        Integer availableWebMode;
        boolean unregistered = false;
        String v;

        if (!getRetVal()) {
            EpLog.i(TAG, "return = " + getRetVal());
            return unregistered;
        }

        try {
            v = getValue(ID_AVAILABLE_MODE);
            // Radix 16: text 18 gives 0x18, which has both ENABLE and ENABLE_PRINT set, while 04
            // has neither. A missing value makes parseInt throw NumberFormatException, which is
            // caught below.
            availableWebMode = Integer.parseInt(v, 0x10);
            if (!(SERVER_STATUS_ENABLE.equals(getValue(ID_WEBSERVER_STATUS)) &&
                    SERVER_STATUS_ENABLE.equals(getValue(ID_XMPPSERVER_STATUS)))) {
                if ((availableWebMode & AVAILABLEWEBMODE_ENABLE_PRINT) == 0 && (availableWebMode & AVAILABLEWEBMODE_ENABLE) == 0) {
                    EpLog.i(TAG, "Cannot enable EC without delete account -> unregistered");
                    unregistered = true;
                } else if (SERVER_STATUS_DISABLE.equals(getValue(ID_WEBSERVER_STATUS)) ||
                        SERVER_STATUS_DISABLE.equals(getValue(ID_XMPPSERVER_STATUS))) {
                    v = getValue(ID_VERSION);
                    // Splits Version into whole and hundredths parts: 1.00 gives 1 and 0 and
                    // counts as unregistered, while 1.10 gives 1 and 10 (truncated from 10.000…)
                    // and 2.00 gives 2 and 0, so neither of those does.
                    Double dVersion = Double.parseDouble(v);
                    Integer iVersion = dVersion.intValue();
                    dVersion = dVersion - iVersion;
                    Integer fVersion = new Double(dVersion*100).intValue();
                    if (iVersion == 1 && fVersion == 0) {
                        EpLog.i(TAG, "WebServerStatus:disable or XMPPServerStatus:disable -> unregistered");
                        unregistered = true;
                    }
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return unregistered;
    }

    /**
     * Same decision as isUnregisteredECPrinter, mapped to ECStatus. Both servers enabled means
     * already registered, and the unregistered cases give ERROR_NONE. A disabled server on any
     * other version gives ERROR_PRINTER_NOT_SUPPORT_EC. Every other case, including a false return
     * flag and parse failures, gives ERROR_CANNOT_ENABLE.
     */
    public ECStatus checkECPrinterStatus() {
        EpLog.i(TAG, "Enter isUnregisteredECPrinter");

        Integer availableWebMode;
        String v;

        if (!getRetVal()) {
            EpLog.i(TAG, "return = " + getRetVal());
            return ECStatus.ERROR_CANNOT_ENABLE;
        }

        try {
            v = getValue(ID_AVAILABLE_MODE);
            // Parsed before the server check, so a missing or non-hex AvailableWebMode gives
            // ERROR_CANNOT_ENABLE even when both servers report enabled.
            availableWebMode = Integer.parseInt(v, 0x10);
            if (SERVER_STATUS_ENABLE.equals(getValue(ID_WEBSERVER_STATUS)) &&
                    SERVER_STATUS_ENABLE.equals(getValue(ID_XMPPSERVER_STATUS))) {
                return ECStatus.ERROR_PRINTER_EC_REGISTERED;
            }

            if ((availableWebMode & AVAILABLEWEBMODE_ENABLE_PRINT) == 0 && (availableWebMode & AVAILABLEWEBMODE_ENABLE) == 0) {
                EpLog.i(TAG, "Cannot enable EC without delete account -> unregistered");
                return ECStatus.ERROR_NONE;
            } else if (SERVER_STATUS_DISABLE.equals(getValue(ID_WEBSERVER_STATUS)) ||
                            SERVER_STATUS_DISABLE.equals(getValue(ID_XMPPSERVER_STATUS))) {
                v = getValue(ID_VERSION);
                Double dVersion = Double.parseDouble(v);
                Integer iVersion = dVersion.intValue();
                dVersion = dVersion - iVersion;
                Integer fVersion = new Double(dVersion*100).intValue();
                if (iVersion == 1 && fVersion == 0) {
                    EpLog.i(TAG, "WebServerStatus:disable or XMPPServerStatus:disable -> unregistered");
                    return ECStatus.ERROR_NONE;
                } else {
                    return ECStatus.ERROR_PRINTER_NOT_SUPPORT_EC;
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ECStatus.ERROR_CANNOT_ENABLE;
    }

    public boolean inProgress() {
        EpLog.i(TAG, "Enter inProgress");

        boolean progress = false;
        if (!getRetVal()) {
            EpLog.i(TAG, "return = " + getRetVal());
            return progress;
        }

        // A missing WebSetupResult counts as not in progress.
        if (RESULT_WORKING.equals(getValue(ID_SETUP_RESULT))) {
            progress = true;
            EpLog.i(TAG, "Working");
        }
        return progress;
    }

    public boolean isSucceeded() {
        EpLog.i(TAG, "Enter isSucceeded");

        boolean ret = false;
        if (!getRetVal()) {
            EpLog.i(TAG, "return = " + getRetVal());
            return ret;
        }

        // Success needs both result 2 and a non-empty AdminURL, the URL getRegistrationUri builds
        // its link from.
        if (RESULT_SUCCESS.equals(getValue(ID_SETUP_RESULT))) {
            String url = getValue(ID_ADMIN_URL);
            if (url != null && !url.isEmpty()) {
                ret = true;
                EpLog.i(TAG, "Succeeded");
            }
        }
        return ret;
    }

    public Uri getRegistrationUri() {
        EpLog.i(TAG, "Enter isSucceeded");

        Uri rebuildUri = null;

        if (!getRetVal()) {
            EpLog.i(TAG, "return = " + getRetVal());
            return rebuildUri;
        }

        try {
            // Uri.parse throws NullPointerException when AdminURL is missing; it is caught below
            // and null is returned.
            Uri printerUri = Uri.parse(getValue(ID_ADMIN_URL));
            if (printerUri == null) {
                return rebuildUri;
            }

            String from =  "printerfinder";
            if ("Alpha".equals("FC")) {
                from = "setuptool";
            }

            // Keeps scheme, authority and the already encoded query, changes every /setup/ in the
            // path to /nsetup/ and appends a from parameter. Example: path /a/setup/b with query
            // x=1 becomes /a/nsetup/b with query x=1&from=printerfinder.
            rebuildUri = new Uri.Builder()
                    .scheme(printerUri.getScheme())
                    .authority(printerUri.getAuthority())
                    .path(printerUri.getPath().replace("/setup/", "/nsetup/"))
                    .encodedQuery(printerUri.getQuery())
                    .appendQueryParameter("from", from)
                    .build();

            EpLog.i(TAG, "rebuildUri = " + rebuildUri);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return rebuildUri;
    }
}
