/*
 * Wraps one EcClientLib per instance and adds login, printer registration and printer-info lookup
 * on top of it. Instances come from getInstance through a lazily created static Factory, while
 * AltFactory produces AltEpsonConnectAccess, which reads printer info with the older capability
 * call. The static helpers each run a whole session: Initialize, the work, then Terminate, and
 * getPrinterInfo also logs in and out. A client id stored in shared preferences is passed to login
 * and registration, and when none is stored, the id the library reports after a successful call is
 * saved.
 */
package epson.print.ecclient;

import android.content.Context;

import com.epson.mobilephone.common.EpLog;

import epson.provider.SharedPreferencesProvider;

public class EpsonConnectAccess {

    EcClientLib mEcClientLib = new EcClientLib();

    EpsonConnectAccess() {
    }

    public static class RemotePrinterInfo {
        public String mSerialNumber;
        public String mPrinterName;
        public String mDeviceId;
    }

    public boolean Initialize() {
        return mEcClientLib.Initialize();
    }

    public void Terminate() {
        mEcClientLib.Terminate();
    }

    /**
     * Passes the credentials unchanged, whereas Login escapes them for JSON first.
     */
    int internalLogin(String user_name, String password, String clientId) {
        return mEcClientLib.Login(user_name, password, clientId);
    }


    public int Login(Context context, String user_name, String password) {
        String user = EcClientLibUtil.quoteForJsonString(user_name);
        String pass = EcClientLibUtil.quoteForJsonString(password);
        // Null means no id is stored yet, and null is what the native login then receives.
        String clientId = loadClientId(context);
        int ret = mEcClientLib.Login(user, pass, clientId);
        // The library's client id is saved only when login returns 0 and no id was stored, so an
        // existing stored id is never overwritten here.
        if (ret == 0) {
            if (clientId == null) {
                saveClientId(context, getClientId());
            }
        }

        return ret;
    }

    public int logout() {
        return mEcClientLib.Logout();
    }

    /**
     * Expects credentials that are already escaped; registRemotePrinter escapes them before
     * calling.
     */
    int RegPrinter(String user_name, String password, String clientId) {
        return mEcClientLib.RegPrinter(user_name, password, clientId);
    }

    public int GetCapability() {
        return mEcClientLib.GetCapability();
    }

    public int GetDefaultSetting() {
        return mEcClientLib.GetDefaultSetting();
    }

    public int GetPrintLogUri(String portal, String apiVer, String jobId, String logUri) {
        return mEcClientLib.GetPrintLogUri(portal, apiVer, jobId, logUri);
    }

    public int CreateJob(int jobType, String uri, int colorMode, EpsJobAttrib jobAttrib, int completePage, int jobSize) {
        return mEcClientLib.CreateJob(jobType, uri, colorMode, jobAttrib, completePage, jobSize);
    }

    public int EndJob() {
        return mEcClientLib.EndJob();

    }

    public int UploadFile(String file, int size, int isLast) {
        return mEcClientLib.UploadFile(file, size, isLast);
    }

    public int GetRenderingStatus() {
        return mEcClientLib.GetRenderingStatus();
    }

    public int DownloadPreview(int previewSize, String file) {
        return mEcClientLib.DownloadPreview(previewSize, file);
    }

    public int ChangePrintSetting(EpsJobAttrib jobAttrib, String media, String pageRange, boolean isFirst) {
        return mEcClientLib.ChangePrintSetting(jobAttrib, media, pageRange, isFirst);
    }

    public int StartPrint(int decideState, int fileSize) {
        return mEcClientLib.StartPrint(decideState, fileSize);
    }

    public void cancel() {
        mEcClientLib.cancel();
    }

    public void resetCancel() {
        mEcClientLib.resetCancel();
    }

    /**
     * Older path: GetCapability must return 0, the serial number is left empty, and the printer
     * name also serves as the device id.
     */
    public RemotePrinterInfo oldLibGetPrinterInfo() {
        if (GetCapability() != 0) {
            return null;
        }

        RemotePrinterInfo pi = new RemotePrinterInfo();
        pi.mSerialNumber = "";
        pi.mPrinterName = mEcClientLib.printerName();
        pi.mDeviceId = pi.mPrinterName;

        return pi;
    }

    /**
     * Newer path: any nonzero code from GetPrinterInfo gives null; otherwise the device id, the
     * serial number and printerName2 are copied out.
     */
    public RemotePrinterInfo newLibGetPrinterInfo() {
        if (mEcClientLib.GetPrinterInfo() != 0) {
            return null;
        }

        RemotePrinterInfo pi = new RemotePrinterInfo();

        pi.mDeviceId = mEcClientLib.deviceId();
        pi.mSerialNumber = mEcClientLib.serialNumber();
        pi.mPrinterName = mEcClientLib.printerName2();

        return pi;
    }

    /**
     * The base class uses the newer path, and AltEpsonConnectAccess overrides this to use the
     * older one.
     */
    public RemotePrinterInfo libGetPrinterInfo() {
        return newLibGetPrinterInfo();
    }

    public String getClientId() {
        return mEcClientLib.clientId();
    }

    public static class Factory {
        public EpsonConnectAccess getEpsonConnectAccessClass() {
            return new EpsonConnectAccess();
        }
    }

    public static class AltFactory extends Factory {
        @Override
        public EpsonConnectAccess getEpsonConnectAccessClass() {
            return new AltEpsonConnectAccess();
        }
    }

    public static class AltEpsonConnectAccess extends EpsonConnectAccess {
        @Override
        public RemotePrinterInfo libGetPrinterInfo() {
            return oldLibGetPrinterInfo();
        }
    }

    private static Factory sFactory;

    /**
     * Each call returns a new instance from the current factory; setFactory creates the default
     * Factory only when none is set.
     */
    public static EpsonConnectAccess getInstance() {
        setFactory();
        return sFactory.getEpsonConnectAccessClass();

    }

    /**
     * Synchronized on the class, so registrations from different threads run one at a time.
     * Returns -1100 when Initialize fails, otherwise the native code, calling Terminate on both
     * the success and failure paths.
     */
    public static synchronized int registRemotePrinter(
            Context context,
            String userId,
            String password) {
        final EpsonConnectAccess ecAccess = getInstance();
        if (!ecAccess.Initialize()) {
            return -1100;
        }
        int res;
        String user = EcClientLibUtil.quoteForJsonString(userId);
        String pass = EcClientLibUtil.quoteForJsonString(password);
        String clientId = loadClientId(context);
        res = ecAccess.RegPrinter(user, pass, clientId);
        if (res == 0) {
            if (clientId == null) {
                saveClientId(context, ecAccess.getClientId());
            }
            ecAccess.Terminate();
            return res;
        }
        ecAccess.Terminate();
        return res;
    }

    public static RemotePrinterInfo getPrinterInfo(Context context, String userId, String password) {
        final EpsonConnectAccess ecAccess = getInstance();
        if (!ecAccess.Initialize()) {
            return null;
        }
        if (ecAccess.Login(context, userId, password) != 0) {
            return null;
        }

        RemotePrinterInfo pi = null;

        // Goes through libGetPrinterInfo, so the subclass the factory built decides which path is
        // used.
        pi = ecAccess.libGetPrinterInfo();

        // Logout and Terminate run whether or not info was found, and a null pi is returned as is.
        ecAccess.logout();
        ecAccess.Terminate();

        return pi;
    }

    static String loadClientId(Context context) {
        String clientid =
                SharedPreferencesProvider.getInstace(context).getString("PRINTER_CLIENT_ID", null);
        EpLog.d("▲clientId = " + clientid);
        // An empty stored string counts as missing and gives null, so a new id is saved after the
        // next successful login or registration.
        if ((clientid != null) && (0 < clientid.length())) {
            return clientid;
        }
        return null;
    }

    static void saveClientId(Context context, String clientid) {
        EpLog.d("▲ save  clientId = " + clientid);
        // apply() commits the edit in memory right away and writes it to storage in the
        // background.
        SharedPreferencesProvider.getInstace(context).edit().putString("PRINTER_CLIENT_ID", clientid).apply();
    }

    /**
     * Returns the existing factory when one is set, otherwise creates and keeps a default Factory.
     */
    static Factory setFactory() {
        if (sFactory == null) {
            sFactory = new Factory();
        }
        return sFactory;
    }
}
