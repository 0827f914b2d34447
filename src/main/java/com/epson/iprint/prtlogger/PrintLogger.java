/*
 * Collects usage statistics for the printing app through one lazily created PrintLogger that wraps
 * a LibPrtLoggerV2. Static entry points fetch that instance with getInstance, forward to the
 * library, and catch and ignore any exception, so callers see false or no effect. Event constants
 * pack a counter group in the upper 16 bits and an index in the lower 16, which localCountUp and
 * localAddCount split before calling addCount. At the end of a print job, onPrintEnd records root
 * info, per-option counters, media quality and file types. Agreement changes made while
 * checkServer runs are held under mLockA and applied once the check ends.
 */
package com.epson.iprint.prtlogger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.epson.iprint.prtlogger2.DriverLogConfig;
import com.epson.iprint.prtlogger2.DriverLogV2;
import com.epson.iprint.prtlogger2.DriverLogV2_0_Config;
import com.epson.iprint.prtlogger2.DriverLogV2_1_Config;
import com.epson.iprint.prtlogger2.ExtentionCounter;
import com.epson.iprint.prtlogger2.LibPrtLoggerV2;
import com.epson.iprint.prtlogger2.LoggerCtrl;
import com.epson.iprint.prtlogger2.PackageCounter;
import com.epson.iprint.prtlogger2.PrintParamCounter;
import com.epson.iprint.prtlogger2.VarSizeCounterBase;
import com.epson.iprint.prtlogger2.android.LoggerConfigAndroid;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.Utils;
import epson.print.MyPrinter;
import epson.print.Util.EPLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

public class PrintLogger {

    static final String LOG_TAG = "PrintLogger";

    /**
     * Slots in the library's log data: slot 0 holds the path stored by recordLastPrintPath, slot 1
     * the service stored by recordLastOnlineService, and getPrintRoot reads both.
     */
    static final int DATA_INDEX_PRINT_ROOT      = 0;
    static final int DATA_INDEX_ONLINE_SERVICE  = 1;
    /**
     * Source codes that getPrintRoot derives from the stored path and that countFileType passes
     * into each ExtentionDataSet; 0x1 to 0x5 are local sources, 0x100 onward online services, and
     * 0x1000 and 0x2000 onward intent sources.
     */
    static final int PRINT_SOURCE_PHOTO = 0x1;
    static final int PRINT_SOURCE_DOCUMENT = 0x2;
    static final int PRINT_SOURCE_WEB = 0x3;
    static final int PRINT_SOURCE_SCAN = 0x4;
    static final int PRINT_SOURCE_CAMERACOPY = 0x5;

    static final int PRINT_SOURCE_EVERNOTE = 0x100;
    static final int PRINT_SOURCE_GOOGLEDRIVE = 0x101;
    static final int PRINT_SOURCE_DROPBOX = 0x102;
    static final int PRINT_SOURCE_BOX = 0x103;
    static final int PRINT_SOURCE_SKYDRIVE = 0x104;
    static final int PRINT_SOURCE_MYPOCKET = 0x105;

    static final int PRINT_SOURCE_IMPLICIT_INTENT_OTHER = 0x1000;
    static final int PRINT_SOURCE_IMPLICIT_INTENT_IMAGE = 0x1001;
    static final int PRINT_SOURCE_IMPLICIT_INTENT_WEB = 0x1004;
    static final int PRINT_SOURCE_EXPLICIT_INTENT_IMAGE = 0x2001;
    static final int PRINT_SOURCE_EXPLICIT_INTENT_WEB = 0x2004;

    /**
     * Guards mConnectiongServer, mChangeLogAgreementAfterServerConnection and mReqLogAgreement,
     * which together let localSetAgreement defer a change while localCheckServer is talking to the
     * server.
     */
    protected final Object mLockA = new Object();
    LibPrtLoggerV2 mLibPrtLoggerV2;
    /**
     * True between the two locked blocks of localCheckServer; while it is set, a second check
     * returns at once and agreement changes are only queued.
     */
    boolean mConnectiongServer;
    /**
     * Set when an agreement change arrives during a server check; localCheckServer clears it and
     * applies mReqLogAgreement. Only the last queued value survives, so a true request followed by
     * a false one applies false.
     */
    boolean mChangeLogAgreementAfterServerConnection;
    boolean mReqLogAgreement;
    /**
     * The single shared instance, created on the first getInstance call and reused by every static
     * method afterwards.
     */
    protected static PrintLogger sPrintLogger;

    public static final int LOG_VERSION = 0x00020100;

    //Log Code this 2bytes + counting data this 2bytes
    public static final int TYPE_UI_GOOGLE_DOCS_TRANS = (0x0001 << 16) | 0x0000;
    /**
     * Group 1 codes: TYPE_UI_MONO_ON, 0x00010004, reaches addCount as group 1, index 4, so these
     * indices line up with the COUNTER1 row that the config classes fill.
     */
    public static final int TYPE_UI_LOCAL_PDF = (0x00010000)        | 0x0001;
    public static final int TYPE_UI_FUCHINASHI_ON = (0x00010000)    | 0x0002;
    public static final int TYPE_UI_FUCHINASHI_OFF = (0x00010000)   | 0x0003;
    public static final int TYPE_UI_MONO_ON = (0x00010000)          | 0x0004;
    public static final int TYPE_UI_MONO_OFF = (0x00010000)         | 0x0005;
    public static final int TYPE_UI_DATE_ON = (0x00010000)          | 0x0006;
    public static final int TYPE_UI_DATE_MMDDYYYY = (0x00010000)    | 0x0007;
    public static final int TYPE_UI_DATE_DDMMYYYY = (0x00010000)    | 0x0008;
    public static final int TYPE_UI_DATE_YYYYMMDD = (0x00010000)    | 0x0009;
    public static final int TYPE_UI_QUALITY_1 = (0x00010000)        | 0x000a;
    public static final int TYPE_UI_QUALITY_2 = (0x00010000)        | 0x000b;
    public static final int TYPE_UI_QUALITY_3 = (0x00010000)        | 0x000c;
    public static final int TYPE_UI_COPY_ON = (0x00010000)       | 0x000d;
    public static final int TYPE_UI_COPY_TOTAL_COUNT = (0x00010000) | 0x000e;
    public static final int TYPE_UI_DOUBLE_SIDE_ON = (0x00010000)   | 0x000f;
    public static final int TYPE_UI_PRINT_RANGE = (0x00010000)      | 0x0010;
    public static final int TYPE_UI_PRINT_APF_ON = (0x00010000)     | 0x0011;
    public static final int TYPE_UI_PRINT_APF_OFF = (0x00010000)    | 0x0012;
    public static final int TYPE_UI_PRINT_DIVIDE_2 = (0x00010000)    | 0x0013;
    public static final int TYPE_UI_PRINT_DIVIDE_4_Z = (0x00010000)    | 0x0014;
    public static final int TYPE_UI_PRINT_DIVIDE_4_N = (0x00010000)    | 0x0015;
    /**
     * Indices 0x1b and 0x1c, that is 27 and 28, lie outside the 0-16 or 0-21 fill range, which is
     * why both configs enable COUNTER1 slots 27 and 28 one by one.
     */
    public static final int TYPE_UI_MEMCARD_COPY_FILE_PRINT = (0x00010000) | 0x001b;
    public static final int TYPE_UI_PRINT_CAMERA_COPY = (0x00010000)| 0x001c;

    /**
     * Group 2 codes; getPrintRoot compares the stored print path against several of them. The v2.0
     * config enables COUNTER2 indices 0-44 and v2.1 enables 0-50, so TYPE_UI_CARDPRINT_START at
     * index 0x32, which is 50, falls only inside the v2.1 range.
     */
    public static final int TYPE_UI_PHOTO = 0x00020000;
    public static final int TYPE_UI_DOCUMENT = 0x00020001;
    public static final int TYPE_UI_ONLINE_SERVICE = 0x00020002;
    public static final int TYPE_UI_WEB = 0x00020003;
    public static final int TYPE_UI_SCAN = 0x00020004;
    public static final int TYPE_UI_BUY_INK = 0x00020005;
    public static final int TYPE_UI_MAINTENACE = 0x00020006;
    public static final int TYPE_UI_REMOTE_PRINT = 0x00020007;
    public static final int TYPE_UI_INFORMATION = 0x00020008;
    public static final int TYPE_UI_PRINTER_SETTINGS_FROM_SETUP = 0x00020009;
    public static final int TYPE_UI_PRINTER_SETTINGS_FROM_PRINT_PREVIE = 0x0002000a;
    public static final int TYPE_UI_FAQ = 0x0002000b;
    public static final int TYPE_UI_EVERNOTE = 0x0002000c;
    public static final int TYPE_UI_GOOGLE_DOCS = 0x0002000d;
    public static final int TYPE_UI_DROPBOX = 0x0002000e;
    public static final int TYPE_UI_BOX = 0x0002000f;
    public static final int TYPE_UI_MYPOCKET_PHOTO = 0x00020010;
    public static final int TYPE_UI_MYPOCKET_FILE = 0x00020011;
    public static final int TYPE_UI_PRINT_FROM_SCAN = 0x00020012;
    public static final int TYPE_UI_SAVE_FROM_SCAN = 0x00020013;
    public static final int TYPE_UI_MAIL_FROM_SCAN = 0x00020014;
    public static final int TYPE_UI_ONLINE_STRAGE_FROM_SCAN = 0x00020015;
    public static final int TYPE_UI_OPEN_FROM_SCAN = 0x00020016;
    public static final int TYPE_UI_IMPLICIT_INTENT_PHOTO = 0x00020017;
    public static final int TYPE_UI_IMPLICIT_INTENT_DOCUMENT = 0x00020018;
    public static final int TYPE_UI_MULTIROLLPRINT_INSTALL = 0x00020028;
    public static final int TYPE_UI_MULTIROLLPRINT_START = 0x00020029;
    public static final int TYPE_UI_MORE_APPS = 0x00020021;
    public static final int TYPE_UI_WIFI_DIRECT_SETTINGS = 0x00020023;
    public static final int TYPE_UI_WIFI_DIRECT_SETTINGS_AUTO = 0x00020024;
    public static final int TYPE_UI_FIRMWAREUPDATE = 0x00020026;
    public static final int TYPE_UI_SKYDRIVE = 0x00020025;
    public static final int TYPE_UI_PHOTOBOOK = 0x00020027;
    /**
     * Group 3 codes, although listed among group 2 ones; index 0x0b here is 11.
     */
    public static final int TYPE_UI_FIRMWAREUPDATE_START = 0x0003000b;
    public static final int TYPE_UI_FIRMWAREUPDATE_SUCCESS = 0x0003000c;
    public static final int TYPE_UI_NFCTOUCH_HOME = 0x0003000d;
    public static final int TYPE_UI_NFCTOUCH_PRINT = 0x0003000e;
    public static final int TYPE_UI_NFCTOUCH_SCAN = 0x0003000f;
    public static final int TYPE_UI_CAMERA_COPY_SAVE = 0x00030010;
    public static final int TYPE_UI_CAMERA_COPY_ADJUST_CLOLOR_ENHANCED = 0x00030011;
    public static final int TYPE_UI_CAMERA_COPY_ADJUST_CLOLOR_MORE_ENHANCED = 0x00030012;
    public static final int TYPE_UI_CAMERA_COPY_ADJUST_CLOLOR_UNENHANCED = 0x00030013;
    /**
     * TYPE_UI_PHOTO_COPY_SHEET_NUMBER is index 0x14, which is 20, inside the v2.1 COUNTER3 range
     * 0-20 but past the v2.0 range 0-15.
     */
    public static final int TYPE_UI_PHOTO_COPY_SHEET_NUMBER = 0x00030014;

    public static final int TYPE_UI_CAMERA_COPY_START = 0x0002002c;
    public static final int TYPE_UI_PHOTO_COPY_START = 0x0002002e;
    public static final int TYPE_UI_NENGA_INSTALL = 0x0002002f;
    public static final int TYPE_UI_NENGA_START = 0x00020030;
    public static final int TYPE_UI_CREATIVE_START = 0x0002002d;

    public static final int TYPE_UI_3D_FRAME_PRINT_START = 0x00020020;
    public static final int TYPE_UI_CARDPRINT_INSTALL = 0x00020031;
    public static final int TYPE_UI_CARDPRINT_START = 0x00020032;

    public static final int TYPE_UI_COLORIO_NENGA = 0x00020022;

    /**
     * TYPE_UI_SCAN_COUNT and TYPE_UI_SCAN_PAGE sit at group 3 indices 9 and 10, the two slots that
     * only the v2.0 config marks false.
     */
    public static final int TYPE_UI_COPY_JOB = 0x00030000;
    public static final int TYPE_UI_COPY_BUSU = 0x00030001;
    public static final int TYPE_UI_COPY_MONO = 0x00030002;
    public static final int TYPE_UI_COPY_COLOR = 0x00030003;
    public static final int TYPE_UI_MEMORY_CARD_READ_JOB = 0x00030004;
    public static final int TYPE_UI_MEMORY_CARD_READ_FILE_NUM = 0x00030005;
    public static final int TYPE_UI_MEMORY_CARD_WRITE_JOB = 0x00030006;
    public static final int TYPE_UI_MEMORY_CARD_WRITE_FILE_NUM = 0x00030007;
    public static final int TYPE_UI_SCAN_COUNT = 0x00030009;
    public static final int TYPE_UI_SCAN_PAGE = 0x0003000a;
    public static final int TYPE_UI_FIWI_DIRECT_AUTO_SUCCESS = 0x00030008;
    /**
     * These three use group 0x0020 and appear in getPrintRoot as print path values, which it maps
     * to the explicit and implicit intent sources.
     */
    public static final int TYPE_UI_EXPLICIT_INTENT_PHOTO = 0x00200003;
    public static final int TYPE_UI_EXPLICIT_INTENT_WEB = 0x00200004;
    public static final int TYPE_UI_IMPLICIT_INTENT_WEB = 0x00200002;
    public static final int TYPE_UI_NOTE_LINE_PRINT = 0x0002001d;
    public static final int TYPE_UI_NURIE_PRINT = 0x0002001e;
    public static final int TYPE_UI_QR_CODE_PRINT = 0x0002001f;
    public static final int TYPE_UI_TEGAKI_GOSE_SHEET = 0x0002001b;
    public static final int TYPE_UI_CD_DVD_LEVEL_PRINT = 0x0002001c;
    public static final int TYPE_UI_3D_FRAME_PRINT_INSTALL = 0x0002001a;
    public static final int TYPE_UI_CAMERADECOPY_INSTALL = 0x0002002a;
    public static final int TYPE_UI_CREATIVE_PRINT_INSTALL = 0x00020019;

    /**
     * イメージキャプチャー
     */
    public static final String FILE_TYPE_STR_CAMERA_COPY = "capture";

	/** ネットワークモード：MOBILE */
    public static final String NETWORK_TYPE_MOBILE = "mobile";

    /**
     * Counter layout for the v2.0 log format: FIXEDSIZE_COUNTER_USAGE marks, per counter group and
     * index, which fixed-size counters are used, and VARSIZE_COUNTER lists the variable-size
     * counters by the index that addCountVC takes.
     */
    public static class IprintLoggerConfig extends LoggerConfigAndroid {
        public IprintLoggerConfig(Context ctx) {
            super(ctx);
            // One row per entry of DriverLogV2.FCOUNTER_SIZE; only rows 0 to 3 are assigned below,
            // and row 0 gets a fixed length of 10 rather than FCOUNTER_SIZE[0].
            FIXEDSIZE_COUNTER_USAGE = new boolean[DriverLogV2.FCOUNTER_SIZE.length][];
            
            //COUNTER0
            FIXEDSIZE_COUNTER_USAGE[0] = new boolean[10];
            Arrays.fill(FIXEDSIZE_COUNTER_USAGE[0], true);

            //COUNTER1 (0-16と、UIカウンターのみ)
            FIXEDSIZE_COUNTER_USAGE[1] = new boolean[DriverLogV2.FCOUNTER_SIZE[1]];
            // Enables indices 0-16, since the end bound 17 is exclusive; FCOUNTER_SIZE[1] must be
            // at least 29 for the two single assignments that follow.
            Arrays.fill(FIXEDSIZE_COUNTER_USAGE[1], 0, 17, true);
            FIXEDSIZE_COUNTER_USAGE[1][27] = true; // 以下の2つも集計する
            FIXEDSIZE_COUNTER_USAGE[1][28] = true;

            //COUNTER2
            FIXEDSIZE_COUNTER_USAGE[2] = new boolean[DriverLogV2.FCOUNTER_SIZE[2]];
            // Enables indices 0-44, then switches index 36 back off.
            Arrays.fill(FIXEDSIZE_COUNTER_USAGE[2], 0, 45, true);
            FIXEDSIZE_COUNTER_USAGE[2][36] = false; // 記録 = false
            
            //COUNTER3 (0-15)
            FIXEDSIZE_COUNTER_USAGE[3] = new boolean[DriverLogV2.FCOUNTER_SIZE[3]];
            // Enables indices 0-15, then marks 9 and 10 false, the slots of TYPE_UI_SCAN_COUNT and
            // TYPE_UI_SCAN_PAGE.
            Arrays.fill(FIXEDSIZE_COUNTER_USAGE[3], 0, 16, true);
            FIXEDSIZE_COUNTER_USAGE[3][9] = false; // 記録 = false
            FIXEDSIZE_COUNTER_USAGE[3][10] = false; // 記録 = false
            
            // Slots 0, 1 and 2 match the indices used by countLocalPrintMediaQuality,
            // countFileType and countExplicitIntentCallPackageName; slots 3 and 4 hold no counter.
            VARSIZE_COUNTER = new VarSizeCounterBase[]{
                    new PrintParamCounter(),
                    new ExtentionCounter(),
                    new PackageCounter(),
                    null,
                    null
            }; 
        }

        @Override
        public DriverLogConfig getDriverLogConfig() {
            // Pairs this layout with the v2.0 driver log configuration, building a new config
            // object on each call.
            return new DriverLogV2_0_Config();
        }
    }

    /**
     * Same scheme as IprintLoggerConfig but sized from DriverLogV2_1_Config with wider ranges;
     * this is the layout the Context constructor builds.
     */
    public static class IprintLoggerConfig_v2_1_0 extends LoggerConfigAndroid {
        public IprintLoggerConfig_v2_1_0(Context ctx) {
            super(ctx);
            FIXEDSIZE_COUNTER_USAGE = new boolean[DriverLogV2_1_Config.FCOUNTER_SIZE.length][];
            
            //COUNTER0
            FIXEDSIZE_COUNTER_USAGE[0] = new boolean[10];
            Arrays.fill(FIXEDSIZE_COUNTER_USAGE[0], true);

            //COUNTER1 (0-21と、UIカウンターのみ)
            FIXEDSIZE_COUNTER_USAGE[1] = new boolean[DriverLogV2_1_Config.FCOUNTER_SIZE[1]];
            // Enables indices 0-21, five more than v2.0, plus the separately set 27 and 28.
            Arrays.fill(FIXEDSIZE_COUNTER_USAGE[1], 0, 22, true);
            FIXEDSIZE_COUNTER_USAGE[1][27] = true; // 以下の2つも集計する
            FIXEDSIZE_COUNTER_USAGE[1][28] = true;

            //COUNTER2
            FIXEDSIZE_COUNTER_USAGE[2] = new boolean[DriverLogV2_1_Config.FCOUNTER_SIZE[2]];
            // Enables indices 0-50, again with 36 switched off.
            Arrays.fill(FIXEDSIZE_COUNTER_USAGE[2], 0, 51, true);
            FIXEDSIZE_COUNTER_USAGE[2][36] = false; // 記録 = false
            
            //COUNTER3 (0-20)
            FIXEDSIZE_COUNTER_USAGE[3] = new boolean[DriverLogV2_1_Config.FCOUNTER_SIZE[3]];
            // Enables indices 0-20 with no exceptions, so slots 9 and 10 stay true here, unlike
            // v2.0.
            Arrays.fill(FIXEDSIZE_COUNTER_USAGE[3], 0, 21, true);
            
            VARSIZE_COUNTER = new VarSizeCounterBase[]{
                new PrintParamCounter(),
                new ExtentionCounter(),
                new PackageCounter(),
                null,
                null
            }; 
        }

        @Override
        public DriverLogConfig getDriverLogConfig() {
            return new DriverLogV2_1_Config();
        }
    }

    /**
     * Wraps a ready-made library object, so no config or system info is built here.
     */
    protected PrintLogger(LibPrtLoggerV2 libPrtLoggerV2) {
        mLibPrtLoggerV2 = libPrtLoggerV2;
    }

    /**
     * Constructor used by the static accessors
     * @param context context
     */
    protected PrintLogger(Context context) {
        // Builds the library with the v2.1 layout and the app's system info; getInstance passes
        // the application context, so the instance keeps no reference to an activity.
        this.mLibPrtLoggerV2 = new LibPrtLoggerV2(new IprintLoggerConfig_v2_1_0(context),
                new PrintSystemInfoIprint(context), null, null, false);
    }

    /**
     * Runs the one-time migration only while the library reports its data as uninitialized;
     * checkRecordFile follows whether or not old data was converted.
     */
    protected void convertDataNonStatic(Context context) {
        if (!mLibPrtLoggerV2.isDataInitialize()) {
            //Convert v0.0.1 data
            if(mLibPrtLoggerV2.invitationRequired()) {
                convertV0_0_1Data(context);
            }
            mLibPrtLoggerV2.checkRecordFile();
        }
    }

    /**
     * Moves data from the PrefsV3 store into the library, then deletes the old preferences and
     * record files whether or not the counters were carried over.
     */
    protected void convertV0_0_1Data(Context context) {
        //Load x.x.1 version data
        PrefsV3 prefs = new PrefsV3(context);
        
        V3DataConverter converter = new V3DataConverter();
        LoggerCtrl loggerCtrl = mLibPrtLoggerV2.getLoggerCtrl();
        // Preferences are converted first; the agreement is read only after that, and counter
        // records are copied only when it is granted.
        converter.convertPreferences(loggerCtrl, prefs);
        if(mLibPrtLoggerV2.getAgreement()) {
            converter.convertCounterData(context, mLibPrtLoggerV2.getRecorderManager());
        }
        
        //delete x.x.1 version data
        prefs.deletePreferences();
        converter.deleteV3RecordFiles(context);
    }

    /**
     * Migration entry point, held under the class lock like the other synchronized statics; any
     * failure is caught and ignored.
     */
    public static synchronized void convertData(Context context) {
        try {
            PrintLogger logger = getInstance(context);
            logger.convertDataNonStatic(context);
        } catch (Exception e) {
        }
    }

    /**
     * Returns false when getInstance or the library call throws; getAgreement and
     * get3GConnectionAgreemnet follow the same pattern.
     */
    public static boolean invitationRequired(Context context) {
        boolean ret = false;
        try {
            PrintLogger logger = getInstance(context);
            ret = logger.mLibPrtLoggerV2.invitationRequired();
        } catch (Exception e) {
        }
        return ret;
    }

    public static boolean getAgreement(Context context) {
        boolean ret = false;
        try {
            PrintLogger logger = getInstance(context);
            ret = logger.mLibPrtLoggerV2.getAgreement();
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Gives the same result as getAgreement; the extra try block adds nothing, since getAgreement
     * already catches.
     */
    public static boolean agreement(Context context) {
        boolean ret = false;
        try {
            ret = getAgreement(context);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Writes the agreement straight to the library unless a server check is under way; in that
     * case it only queues the value, which localCheckServer applies when the check ends.
     */
    void localSetAgreement(boolean agreement) {
        synchronized (mLockA) {
            if (!mConnectiongServer) {
                EPLog.i(LOG_TAG, "localSetAgreement() not server connecting <" + agreement + ">");
                mLibPrtLoggerV2.setAgreement(agreement);
            } else {
                EPLog.i(LOG_TAG, "localSetAgreement() server connecting <" + agreement + ">");
                mChangeLogAgreementAfterServerConnection = true;
                mReqLogAgreement = agreement;
            }
        }
    }

    /**
     * Not synchronized on the class, so it can run while a checkServer call is in progress, which
     * is the case localSetAgreement queues.
     */
    public static void setAgreement(boolean agreement, Context context) {
        try {
            PrintLogger logger = getInstance(context);
            logger.localSetAgreement(agreement);
        } catch (Exception e) {
        }
    }

    static boolean connected3G(Context context) {
        boolean ret = false;

        // Only a connected active network whose type name equals NETWORK_TYPE_MOBILE, ignoring case, counts as
        // mobile. A null NetworkInfo, meaning no active network, gives false.
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMan.getActiveNetworkInfo();
        if(info != null){
            if(info.isConnected() && (NETWORK_TYPE_MOBILE.equalsIgnoreCase(info.getTypeName()))){
                ret = true;
            }
        }

        return ret;
    }
    
    /**
     * Asks the library, returning false when getInstance or the call throws.
     */
    static boolean localNeedToCheck3GAgreemnetCheck(Context context) {
        boolean ret = false;
        try {
            PrintLogger logger = getInstance(context);
            ret = logger.mLibPrtLoggerV2.needToCheck3GAgreemnetCheck();
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Retuns need to check after 3g networkconnection
     * @param context
     * @return
     */
    public static boolean needToCheck3GAgreemnetCheck(Context context) {
        boolean ret = false;

        // The library is asked only on a mobile connection; on any other network, or with none,
        // the answer is false without touching the logger.
        if(!connected3G(context)) {
            ret = false;
        } else {
            ret = localNeedToCheck3GAgreemnetCheck(context);
        }

        return ret;
    }

    /**
     * Stores the mobile-connection answer in the library; errors are caught and ignored.
     */
    public static synchronized void set3GConnectionAgreemnet(Context context, boolean val) {
        try {
            PrintLogger logger = getInstance(context);
            logger.mLibPrtLoggerV2.set3GConnectionAgreemnet(val);
        } catch (Exception e) {
        }
    }

    public static boolean get3GConnectionAgreemnet(Context context) {
        boolean ret = false;
        try {
            PrintLogger logger = getInstance(context);
            ret = logger.mLibPrtLoggerV2.get3GConnectionAgreemnet();
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Adds one to the counter encoded in event; localCountUp splits the group and index.
     */
    public static synchronized void countUp(Context context, int event) {
        try {
            PrintLogger logger = getInstance(context);
            logger.localCountUp(event);
        } catch (Exception e) {
        }
    }

    /**
     * Passes printer location, Wi-Fi Direct type and total sheet count in one call;
     * getTotalPrintSheet runs before the instance is fetched, so if it throws, nothing is
     * recorded.
     */
    public static synchronized void countPrintRootInfo(Context context, PrintParams printParams, int wifiDirectType) {
        try {
            int totalPrintSheet = printParams.getTotalPrintSheet();
            PrintLogger logger = getInstance(context);
            logger.mLibPrtLoggerV2.countPrintRootInfo(printParams.printerLocation, wifiDirectType, totalPrintSheet);
        } catch (Exception e) {
        }
    }

    /**
     * Counts under variable-size counter 2, the PackageCounter slot in the config.
     */
    public static synchronized void countExplicitIntentCallPackageName(Context context, String packageName) {
        try {
            PrintLogger logger = getInstance(context);
            // The number of print jobs is hard-coded to 1.
            logger.mLibPrtLoggerV2.addCountVC(2,
                    new PackageCounter.MyDataSet(packageName, 1)
                    );
        } catch (Exception e) {
        }
    }

    /**
     * Marks a check in progress under the lock, calls the library outside it so agreement requests
     * are not blocked during the server exchange, then clears the mark and applies any agreement
     * queued meanwhile. A concurrent second call returns at once without checking.
     */
    protected void localCheckServer(boolean updatePrintDate) {
        synchronized (mLockA) {
            if (mConnectiongServer) {
                EPLog.i(LOG_TAG, "localCheckServer() server connecting");
                return;
            }
            mConnectiongServer = true;
        }
        
        EPLog.i(LOG_TAG, "localCheckServer() check server begin");
        mLibPrtLoggerV2.checkServer(updatePrintDate);
        EPLog.i(LOG_TAG, "localCheckServer() check server end");

        synchronized (mLockA) {
            mConnectiongServer = false;
            if (mChangeLogAgreementAfterServerConnection) {
                mChangeLogAgreementAfterServerConnection = false;
                EPLog.i(LOG_TAG, "localCheckServer() change agreement after server connection < " + mReqLogAgreement + ">");
                mLibPrtLoggerV2.setAgreement(mReqLogAgreement);
            }
        }
    }

    /**
     * Does nothing when Utils.isOnline reports no connection; not synchronized on the class, so
     * other static methods can run during the check.
     */
    public static void checkServer(Context context, boolean updatePrintDate) {
        if(!Utils.isOnline(context)){
            return;
        }

        try {
            PrintLogger logger = getInstance(context);
            logger.localCheckServer(updatePrintDate);
        } catch (Exception e) {
        }
    }

    /**
     * Record path lastly selected
     */
    public static synchronized void recordLastPrintPath(Context context, int path) {
        // Stores path in slot DATA_INDEX_PRINT_ROOT, which getPrintRoot later maps to a print
        // source.
        try {
            PrintLogger logger = getInstance(context);
            logger.mLibPrtLoggerV2.setLogData(DATA_INDEX_PRINT_ROOT, path);
        } catch (Exception e) {
        }
    }

    /**
     * Record lastly selected online service
     */
    public static synchronized void recordLastOnlineService(Context context, int service) {
        // Stores service in slot DATA_INDEX_ONLINE_SERVICE; getPrintRoot reads it only when the
        // stored path is TYPE_UI_ONLINE_SERVICE.
        try {
            PrintLogger logger = getInstance(context);
            logger.mLibPrtLoggerV2.setLogData(DATA_INDEX_ONLINE_SERVICE, service);
        } catch (Exception e) {
        }
    }

    /**
     * Creates the instance on first use from the application context; being synchronized, two
     * threads cannot create two instances.
     */
    public static synchronized PrintLogger getInstance(Context context) {
        if (sPrintLogger == null) {
            sPrintLogger = new PrintLogger(context.getApplicationContext());
        }
        return sPrintLogger;
    }

    /**
     * Splits event into group and index: TYPE_UI_QUALITY_2, 0x0001000b, becomes addCount(1, 11,
     * 1). The unsigned shift keeps the group non-negative even when bit 31 is set.
     */
    public void localCountUp(int event) {
        try {
            mLibPrtLoggerV2.addCount(event >>> 16, 0xFFFF & event, 1);
        } catch (Exception e) {
        }
    }

    /**
     * Like localCountUp but adds count; a count of 0 is still passed to the library.
     */
    public void localAddCount(int event, int count) {
        try {
            mLibPrtLoggerV2.addCount(event >>> 16, 0xFFFF & event, count);
        } catch (Exception e) {
        }
    }

    /**
     * Turns the chosen print options into counter increments, one switch per option; a value that
     * matches no case adds nothing for that option.
     */
    void countPrintDetail(Context context, PrintParams printParams) {
        switch (printParams.mLayoutMulti){
            // Borderless is counted only for layout 0; the three split layouts count their own
            // divide counter instead, and any other layout value counts nothing here.
            case 0:
                switch (printParams.borderless) {
                    case 1:
                        localCountUp(TYPE_UI_FUCHINASHI_ON);
                        break;
                    case 2:
                        localCountUp(TYPE_UI_FUCHINASHI_OFF);
                        break;
                }
                break;
            case 65536:
                localCountUp(TYPE_UI_PRINT_DIVIDE_2);
                break;
            case 131072:
                localCountUp(TYPE_UI_PRINT_DIVIDE_4_Z);
                break;
            case 262144:
                localCountUp(TYPE_UI_PRINT_DIVIDE_4_N);
                break;
        }//End printParams.mLayoutMulti
    
        switch (printParams.monoOrColor) {
            case 0:
                localCountUp(TYPE_UI_MONO_OFF);
                break;
            case 1:
                localCountUp(TYPE_UI_MONO_ON);
                break;
        }
    
        // Each date type counts both TYPE_UI_DATE_ON and its format, so three dated jobs with
        // different formats add 3 to TYPE_UI_DATE_ON and 1 to each format.
        switch (printParams.datePrintType) {
            case 1:
                localCountUp(TYPE_UI_DATE_ON);
                localCountUp(TYPE_UI_DATE_MMDDYYYY);
                break;
            case 2:
                localCountUp(TYPE_UI_DATE_ON);
                localCountUp(TYPE_UI_DATE_DDMMYYYY);
                break;
            case 3:
                localCountUp(TYPE_UI_DATE_ON);
                localCountUp(TYPE_UI_DATE_YYYYMMDD);
                break;
        }
    
        // Quality values 1, 2 and 4 map to counters 1, 2 and 3; any other value, including 3,
        // counts nothing.
        switch (printParams.quality) {
            case 1:
                localCountUp(TYPE_UI_QUALITY_1);
                break;
            case 2:
                localCountUp(TYPE_UI_QUALITY_2);
                break;
            case 4:
                localCountUp(TYPE_UI_QUALITY_3);
                break;
        }
    
        switch(printParams.mApfMode) {
            case 1:
                localCountUp(TYPE_UI_PRINT_APF_ON);
                break;
            case 2:
                localCountUp(TYPE_UI_PRINT_APF_OFF);
                break;
        }

        // With copyNum 3 and printPageNum 5, TYPE_UI_COPY_ON grows by 1 and
        // TYPE_UI_COPY_TOTAL_COUNT by 15; a single copy counts neither.
        int copy_num = printParams.copyNum;
        if ( copy_num > 1 ) {
            localCountUp(TYPE_UI_COPY_ON);
            int p_page = printParams.copyNum*printParams.printPageNum;
            localAddCount(TYPE_UI_COPY_TOTAL_COUNT, p_page);
        }
    
        if (printParams.doubleSize == 1) {
            localCountUp(TYPE_UI_DOUBLE_SIDE_ON);
        }
    
        if (printParams.mRangePrintMode) {
            localCountUp(TYPE_UI_PRINT_RANGE);
        }
        
        // Any positive mMemcardFile adds 1; zero or less adds 0.
        int add = printParams.mMemcardFile <= 0 ? 0 : 1;
        localAddCount(TYPE_UI_MEMCARD_COPY_FILE_PRINT, add);
    }

    /**
     * Returns the print source of the last selected path, or -1.
     * @return
     */
    int getPrintRoot() {
        int ret = -1;
        int data = mLibPrtLoggerV2.getLogIntData(DATA_INDEX_PRINT_ROOT);
        switch (data) {
        case TYPE_UI_PHOTO:
            // not online
            ret = PRINT_SOURCE_PHOTO;
            break;
        case TYPE_UI_DOCUMENT:
            // not online
            ret = PRINT_SOURCE_DOCUMENT;
            break;
        case TYPE_UI_ONLINE_SERVICE:
            // online
            int data_ser = mLibPrtLoggerV2.getLogIntData(DATA_INDEX_ONLINE_SERVICE);
            // For the online service path the service slot is read as well; a service value
            // outside these cases leaves -1.
            switch(data_ser){
            case TYPE_UI_EVERNOTE:
                ret = PRINT_SOURCE_EVERNOTE;
                break;
            case TYPE_UI_GOOGLE_DOCS:
                ret = PRINT_SOURCE_GOOGLEDRIVE;
                break;
            case TYPE_UI_DROPBOX:
                ret = PRINT_SOURCE_DROPBOX;
                break;
            case TYPE_UI_BOX:
                ret = PRINT_SOURCE_BOX;
                break;
            case TYPE_UI_MYPOCKET_PHOTO:
            case TYPE_UI_MYPOCKET_FILE:
                ret = PRINT_SOURCE_MYPOCKET;
                break;
            case TYPE_UI_SKYDRIVE:
                ret = PRINT_SOURCE_SKYDRIVE;
                break;
            }
            break;
        case TYPE_UI_WEB:
            ret = PRINT_SOURCE_WEB;
            break;
        case TYPE_UI_SCAN:
            ret = PRINT_SOURCE_SCAN;
            break;
        case TYPE_UI_CAMERA_COPY_START:
            ret = PRINT_SOURCE_CAMERACOPY;
            break;
        // The intent path values map to the 0x1000 and 0x2000 sources;
        // TYPE_UI_IMPLICIT_INTENT_DOCUMENT goes to the implicit OTHER source.
        case TYPE_UI_IMPLICIT_INTENT_PHOTO:
            ret = PRINT_SOURCE_IMPLICIT_INTENT_IMAGE;
            break;
        case TYPE_UI_IMPLICIT_INTENT_DOCUMENT:
            ret = PRINT_SOURCE_IMPLICIT_INTENT_OTHER;
            break;
        case TYPE_UI_EXPLICIT_INTENT_PHOTO:
            ret = PRINT_SOURCE_EXPLICIT_INTENT_IMAGE;
            break;
        case TYPE_UI_IMPLICIT_INTENT_WEB:
            ret = PRINT_SOURCE_IMPLICIT_INTENT_WEB;
            break;
        case TYPE_UI_EXPLICIT_INTENT_WEB:
            ret = PRINT_SOURCE_EXPLICIT_INTENT_WEB;
            break;
        default:
            // -1
            break;
        }
        return ret;
    }

    /**
     * Counts one job and its sheet total for this printer id, paper type, paper size and quality
     * in variable-size counter 0. A printer id of "AB C" is stored as "AB_C"; any exception, such
     * as a null id reaching replace, skips the record.
     */
    public void countLocalPrintMediaQuality(Context context, PrintParams printParams) {
        try {
            // Spaces in the printer id are replaced with '_'
            String printerId = MyPrinter.getPrinterDeviceId(context, false);
            printerId = printerId.replace(' ', '_');

            int printSheetNum = printParams.getTotalPrintSheet();

            PrintParamCounter.MyDataSet dataSet = new PrintParamCounter.MyDataSet(printerId, printParams.paperTypeId, printParams.paperSizeId, printParams.quality, 1, printSheetNum);
            mLibPrtLoggerV2.addCountVC(0, dataSet);
        } catch (Exception e) {
        }
    }

    /**
     * Adds one ExtentionDataSet per file type key, with its job count and the current print
     * source; a source of -1 is sent as 0, and a null count as 0. Exceptions are not caught here,
     * and onPrintEnd catches them.
     */
    public void countFileType(PrintParams params){
        int source = getPrintRoot();
        if(source < 0) {
            source = 0;
        }
        HashMap<String, Integer> mFileTypeJobNum = params.mFileTypeJobNum;
        Set<String> keys = mFileTypeJobNum.keySet(); 
        for (String key : keys) {
            Integer num = mFileTypeJobNum.get(key);
            ExtentionCounter.ExtentionDataSet dataSet = new ExtentionCounter.ExtentionDataSet(key, source, (num == null ? 0 : num));
            mLibPrtLoggerV2.addCountVC(1, dataSet);
        }
    }

    /**
     * Wi-Fi Direct接続で印刷した場合、直接接続か簡易APモードかのログを取る
     */
    static int getWifiDirectType(Context context) {
        // Simple AP is tested first, so when both checks are true the result is 2; 0 means
        // neither.
        int type = 0;
        if (WiFiDirectManager.isSimpleAP(context)) {
            type = 2;
        } else if (WiFiDirectManager.isWifiDirectP2P(context)) {
            type = 1;
        }
        
        return type;
    }

    /**
     * Unlike getWifiDirectType, the direct checks come first, so when both apply the result is 1;
     * 0 means none apply.
     */
    protected int getWifiDirectTypeIprintV4(Context context) {
        int type = 0;
        if (WiFiDirectManager.isWifiDirectFY13(context) || WiFiDirectManager.isWifiDirectP2P(context)) {
            type = 1;
        } else if (WiFiDirectManager.isSimpleAP(context)) {
            type = 2;
        }
        return type;
    }

    /**
     * Does nothing unless the library reports logging as enabled. Otherwise it records root info,
     * then option counters, then media quality (skipped when printerLocation is 1), then file
     * types, in that order; an exception from countPrintDetail or countFileType stops the
     * remaining steps.
     */
    protected void onPrintEndNonStatic(Context context, PrintParams printParams) {
        if (mLibPrtLoggerV2.isLogEnable()) {
            countPrintRootInfo(context, printParams, getWifiDirectTypeIprintV4(context));
            countPrintDetail(context, printParams);
            
            if(printParams.printerLocation != 1) {
                countLocalPrintMediaQuality(context, printParams);
            }
            
            countFileType(printParams);
        }
    }

    /**
     * Hook for the end of a print job; any exception from the recording steps is caught and
     * ignored.
     */
    public static synchronized void onPrintEnd(Context context, PrintParams printParams) {
        try {
            PrintLogger logger = getInstance(context);
            logger.onPrintEndNonStatic(context, printParams);
        } catch (Exception e) {
        }
    }
}
