/*
 * Java side of the native "ecclient" library, which is loaded when the class is first used.
 * Initialize installs an HttpApache transport and then starts the native side, and Terminate shuts
 * it down again, also when the object is finalized. The getters return the public fields as they
 * stand, since nothing in this class assigns them. cancel and resetCancel go straight to the
 * transport, so they depend on Initialize having run.
 */
package epson.print.ecclient;

public class EcClientLib {
    /**
     * Null until Initialize or SetHttpAccess runs, so cancel or resetCancel called before that
     * throws NullPointerException.
     */
    HttpAccess mHttpAcess;
    public int mType;
    public String mLogUri;
    public int mCompletePage;
    public EccJobInfo mEccJobInfo;

    public int mRenderStatus;
    public EpsJobAttrib mJobAttrib;

    public EpsSupportedMedia mMediaAtLocal;
    public EpsSupportedMedia mMediaAtRemote;
    public EpsSupportedMedia mMediaAtPhoto;

    public int mColorModeAtLocal;
    public int mColorModeAtRemote;
    public int mColorModeAtPhoto;


    public String mPrinterName;
    public String mPrinterName2;
    public String mSerialNumber;
    public String mEpsonDeviceId;
    public String mClientId;

    long mNativeInscance = 0;

    public boolean Initialize() {
        // The transport is set before NativeInitialize, so it stays in place even when native
        // start-up fails and false is returned.
        SetHttpAccess(new HttpApache());
        return NativeInitialize();
    }

    void SetHttpAccess(HttpAccess httpAccess) {
        mHttpAcess = httpAccess;
    }

    /**
     * Forwards to the transport, which for HttpApache sets a cancel flag and disconnects the
     * request in progress.
     */
    public void cancel() {
        mHttpAcess.cancel();
    }

    public void resetCancel() {
        mHttpAcess.resetCancel();
    }

    public static final int ECT_PRINTER_SUPPORT = 1;
    public static final int ECT_CLIENT_INFO = 2;
    public static final int ECT_CAPABILITY = 3;
    public static final int ECT_PRINT_SETTING = 4;
    public static final int ECT_URI = 5;
    public static final int ECT_RENDER_STAT = 6;
    public static final int ECT_JOB_INFO = 7;

    public static final int ECC_CM_COLOR = 1;
    public static final int ECC_CM_MONOCHROME = 2;

    public static final int ECC_SRC_DOCFILE = 1;
    public static final int ECC_SRC_IMAGES = 2;
    public static final int ECC_SRC_WEB = 3;

    public static final int ECC_SOURCE_UNK = 0;

    public static final int ECC_RENDER_UNKNOWN = 0;
    public static final int ECC_RENDER_PROCESSING = 1;
    public static final int ECC_RENDER_COMPLETED = 2;
    public static final int ECC_RENDER_CANCELED = 3;
    public static final int ECC_RENDER_ABORTED = 4;

    static {
        // Runs once, when the class loads; if the library cannot be found, UnsatisfiedLinkError is
        // thrown then and the class cannot be used.
        System.loadLibrary("ecclient");
    }

    @Override
    protected void finalize()
            throws Throwable {
        // Terminate runs here when the object is collected, in addition to any explicit call made
        // earlier.
        Terminate();
    }

    public String printerName2() {
        return mPrinterName2;
    }

    public String serialNumber() {
        return mSerialNumber;
    }

    public String deviceId() {
        return mEpsonDeviceId;
    }

    public String printerName() {
        return mPrinterName;
    }

    public String clientId() {
        return mClientId;
    }

    /**
     * The native methods mostly return int codes, and callers in this package treat 0 as success.
     */
    public static native int GetPid();

    public native boolean NativeInitialize();

    public native void Terminate();

    public native int Login(String userName, String password, String clientId);

    public native int Logout();

    public native void DebugPrintPid();

    public native int RegPrinter(String userName, String password, String clientId);

    public native int GetCapability();

    public native int GetDefaultSetting();

    public native int GetPrinterInfo();

    public native int GetPrintLogUri(String portal, String apiVer, String jobId, String logUri);

    public native int CreateJob(int jobType, String uri, int colorMode, EpsJobAttrib jobAttrib, int completePage, int jobSize);

    public native int EndJob();

    public native int UploadFile(String file, int size, int isLast);

    public native int GetRenderingStatus();

    public native int DownloadPreview(int previewSize, String file);

    public native int ChangePrintSetting(EpsJobAttrib jobAttrib, String media, String pageRange, boolean isFit);

    public native int StartPrint(int decideStat, int fileSize);
}
