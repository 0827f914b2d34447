/*
 * Keeps one Session per EcClientLib in a synchronized weak map, so a session holds the printer
 * found at login and the job from createJob until endJob or terminate. Each call unquotes its
 * JSON-escaped strings, checks that session, works through CloudService and writes results into
 * the library object's fields, returning 0 or a CloudService error code. Uploads and previews use
 * the library's private HttpAccess field, read by reflection, and give -1100 if it can't be read.
 * Calls must run in the order login, createJob, uploadFile, then rendering status, previews and
 * startPrint, because each later call needs the printer or job an earlier one set.
 */
package standin;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import epson.print.ecclient.EcClientLib;
import epson.print.ecclient.EccErrorInfo;
import epson.print.ecclient.EccJobInfo;
import epson.print.ecclient.EpsJobAttrib;
import epson.print.ecclient.HttpAccess;

/**
 * Stand-in for the maker's cloud print client library "ecclient" (epson.print.ecclient.EcClientLib,
 * absent here): stubs/native/ecclient.c hands each native call to a method here, which does it
 * against the cloud service stand-in (CloudService). Each EcClientLib has a session: the printer
 * it logged in to and its job. Files go up and previews come down through the library's
 * HttpAccess (PostFile, GetFile), so a cancel of the transfer works as the Java side expects. The
 * strings come JSON-quoted (EcClientLibUtil.quoteForJsonString), as the real library puts them
 * into its requests.
 */
public final class EcClientStandIn {

    private static final class Session {
        CloudService.Printer printer;
        CloudService.Job job;
    }

    private static final Map<EcClientLib, Session> sessions = Collections.synchronizedMap(new WeakHashMap<>());

    private EcClientStandIn() {
    }

    private static Session session(EcClientLib lib) {
        return sessions.computeIfAbsent(lib, l -> new Session());
    }

    private static String unquote(String s) {
        return s == null ? null : s.replaceAll("\\\\([\"\\\\])", "$1");
    }

    private static HttpAccess http(EcClientLib lib) throws ReflectiveOperationException {
        Field f = EcClientLib.class.getDeclaredField("mHttpAcess");
        f.setAccessible(true);
        return (HttpAccess) f.get(lib);
    }

    public static boolean initialize(EcClientLib lib) {
        CloudService.start();
        session(lib);
        return true;
    }

    public static void terminate(EcClientLib lib) {
        sessions.remove(lib);
    }

    public static int login(EcClientLib lib, String mail, String accessKey, String clientId) {
        CloudService.Printer[] p = new CloudService.Printer[1];
        int result = CloudService.find(unquote(mail), unquote(accessKey), p);
        if (result == 0) {
            session(lib).printer = p[0];
            lib.mClientId = clientId == null || clientId.isEmpty() ? CloudService.register(p[0], null) : clientId;
        }
        return result;
    }

    public static int logout(EcClientLib lib) {
        session(lib).printer = null;
        return 0;
    }

    public static int regPrinter(EcClientLib lib, String mail, String accessKey, String clientId) {
        CloudService.Printer[] p = new CloudService.Printer[1];
        int result = CloudService.find(unquote(mail), unquote(accessKey), p);
        if (result == 0) {
            lib.mClientId = CloudService.register(p[0], clientId);
        }
        return result;
    }

    public static int getCapability(EcClientLib lib) {
        if (session(lib).printer == null) {
            return CloudService.ERR_GENERAL;
        }
        CloudService.fillCapability(lib);
        return 0;
    }

    public static int getDefaultSetting(EcClientLib lib) {
        if (session(lib).printer == null) {
            return CloudService.ERR_GENERAL;
        }
        lib.mJobAttrib = CloudService.defaults();
        return 0;
    }

    public static int getPrinterInfo(EcClientLib lib) {
        if (session(lib).printer == null) {
            return CloudService.ERR_GENERAL;
        }
        lib.mPrinterName2 = StandInPrinter.name();
        lib.mSerialNumber = StandInPrinter.serial();
        lib.mEpsonDeviceId = StandInPrinter.name();
        return 0;
    }

    /** As LogUrl calls it: the printer's address, its access key, the client id and its name. */
    public static int getPrintLogUri(EcClientLib lib, String mail, String accessKey, String clientId, String printerName) {
        CloudService.Printer[] p = new CloudService.Printer[1];
        int result = CloudService.find(unquote(mail), unquote(accessKey), p);
        if (result == 0) {
            lib.mLogUri = CloudService.logUri(p[0]);
        }
        return result;
    }

    /** As the print service calls it: job type, job name, file size, settings, first and last page. */
    public static int createJob(EcClientLib lib, int type, String name, int fileSize, EpsJobAttrib attrib, int from, int to) {
        Session s = session(lib);
        if (s.printer == null) {
            return CloudService.ERR_GENERAL;
        }
        if (fileSize > CloudService.MAX_FILE_SIZE) {
            return CloudService.ERR_FILE_TOO_LONG;
        }
        s.job = CloudService.createJob(s.printer, type, unquote(name), attrib);
        EccJobInfo info = new EccJobInfo();
        info.mType = type;
        info.mMaxFileSize = CloudService.MAX_FILE_SIZE;
        lib.mEccJobInfo = info;
        return 0;
    }

    public static int endJob(EcClientLib lib) {
        Session s = session(lib);
        if (s.job != null) {
            CloudService.endJob(s.job);
            s.job = null;
        }
        return 0;
    }

    /** Uploads the file as the job's file number index (from 1). */
    public static int uploadFile(EcClientLib lib, String file, int size, int index) {
        Session s = session(lib);
        if (s.job == null) {
            return CloudService.ERR_GENERAL;
        }
        if (size > CloudService.MAX_FILE_SIZE) {
            return CloudService.ERR_FILE_TOO_LONG;
        }
        try {
            HttpAccess http = http(lib);
            String type = file.toLowerCase().endsWith(".pdf") ? "application/pdf" : "image/jpeg";
            return http.PostFile(CloudService.uploadUrl(s.job, index), "", type, file, 0, size);
        } catch (ReflectiveOperationException e) {
            return -1100;
        }
    }

    /** The job's pages are rendered as they are uploaded. */
    public static int getRenderingStatus(EcClientLib lib) {
        Session s = session(lib);
        if (s.job == null) {
            return EccErrorInfo.ECC_ERR_NOT_RENDERING;
        }
        lib.mCompletePage = s.job.pageCount();
        lib.mRenderStatus = lib.mCompletePage > 0 ? EcClientLib.ECC_RENDER_COMPLETED : EcClientLib.ECC_RENDER_PROCESSING;
        return 0;
    }

    /** Downloads page n (from 1) of the job's rendered pages into file as a JPEG. */
    public static int downloadPreview(EcClientLib lib, int page, String file) {
        Session s = session(lib);
        if (s.job == null || page < 1 || page > s.job.pageCount()) {
            return CloudService.ERR_PAGE_NOT_PREPARED;
        }
        try {
            return http(lib).GetFile(CloudService.previewUrl(s.job, page), file);
        } catch (ReflectiveOperationException e) {
            return -1100;
        }
    }

    public static int changePrintSetting(EcClientLib lib, EpsJobAttrib attrib, String mail, String accessKey, boolean isFirst) {
        Session s = session(lib);
        if (s.job == null) {
            return CloudService.ERR_GENERAL;
        }
        s.job.setAttrib(attrib);
        return 0;
    }

    /** Prints pages from..to (0 and 0: all) of the job. */
    public static int startPrint(EcClientLib lib, int from, int to) {
        Session s = session(lib);
        if (s.job == null) {
            return CloudService.ERR_GENERAL;
        }
        try {
            return CloudService.print(s.job, from, to);
        } catch (IOException e) {
            return CloudService.ERR_GENERAL;
        }
    }
}
