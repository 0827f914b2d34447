/*
 * Resolves the current IP of the scanner described by a ScannerPropertyWrapper, on a new escanLib
 * whose driver is initialised per call and released in finally. The library reference and the
 * probing flag are guarded by this object's monitor, so cancel() from another thread only calls
 * into a library that is mid-probe. probeScanner() probes by IP for location 3 and by scanner id
 * otherwise. probeScanner_test() uses id lookup when the IP is empty, then tries the IP, then
 * tries id lookup for location 1.
 */
package epson.scan.lib;

import android.content.Context;

import epson.scan.activity.ScannerPropertyWrapper;

import java.util.List;

public class CancelableScannerProbe {
    private escanLib mEscanLib;
    private volatile boolean mProbingScanner;

    /**
     * Returns null when driver initialisation fails or no probe finds the scanner.
     */
    public String probeScanner_test(ScannerPropertyWrapper prop, Context context) {
        mEscanLib = null;
        boolean initialized = false;

        try {
            synchronized (this) {
                mEscanLib = new escanLib();
            }

            while (true) {
                // On -1050 the driver is released and initialisation retried. Code 0 continues,
                // and any other code returns null with initialized still false.
                int code = mEscanLib.escanWrapperInitDriver(context);
                // -1050: already initialized
                if (code == -1050) {
                    mEscanLib.escanWrapperReleaseDriver();
                    continue;
                }

                if(code == 0) {
                    initialized = true;
                    break;
                }

                return null;
            }

            String ip = prop.getIp();
            String scannerId = prop.getScannerId();

            synchronized (this) {
                mProbingScanner = true;
            }

			/*引数なし*/
            if(ip == null || ip.isEmpty()){
                return localProbeById(mEscanLib, scannerId, ip);
            }
            else if(mEscanLib.probeScannerByIp(scannerId, ip) == 0 ) {
                return ip;
            }
            else if(prop.getLocation() == 1) {
                return localProbeById(mEscanLib, scannerId, ip);
            }
        } finally {
            // The flag is cleared before the driver is released, so a concurrent cancel() stops
            // calling into it. initialized limits the release to a driver whose initialisation
            // succeeded.
            synchronized (this) {
                mProbingScanner = false;
            }

            if(mEscanLib != null && initialized) {
                mEscanLib.escanWrapperReleaseDriver();
            }

            synchronized (this) {
                mEscanLib = null;
            }
        }
        return null;
    }

    /**
     * Location 3 throws EscanLibException on a failed IP probe. Other locations return the IP
     * found by id, or null. A driver initialisation failure returns null.
     */
    public String probeScanner(ScannerPropertyWrapper prop, Context context) throws EscanLibException {
        mEscanLib = null;
        boolean initialized = false;

        try {
            synchronized (this) {
                mEscanLib = new escanLib();
            }

            while (true) {
                int code = mEscanLib.escanWrapperInitDriver(context);
                // -1050: already initialized
                if (code == -1050) {
                    mEscanLib.escanWrapperReleaseDriver();
                    continue;
                }

                if(code == 0) {
                    initialized = true;
                    break;
                }

                return null;
            }

            String ip = prop.getIp();
            String scannerId = prop.getScannerId();

            synchronized (this) {
                mProbingScanner = true;
            }

            if(prop.getLocation() == 3) {
                int error = mEscanLib.probeScannerByIp(scannerId, ip);
                if(error != 0) {
                    throw new EscanLibException(error);
                }
                return ip;
            }

            String returnedIp =  localProbeById(mEscanLib, scannerId, ip);
            return returnedIp;
        } finally {
            synchronized (this) {
                mProbingScanner = false;
            }

            if(mEscanLib != null && initialized) {
                mEscanLib.escanWrapperReleaseDriver();
            }

            synchronized (this) {
                mEscanLib = null;
            }
        }
    }

    /** IDでスキャナーをProbeし、見つかったスキャナーのIPを返す */
    private static String localProbeById(escanLib escanLib, String scannerId, String ip) {
        // Library state is reset before the id probe.
        escanLib.resetEscanLib();
        int error = escanLib.probeScannerById(scannerId, ip);
        if(error != 0){
            return null;
        }

        // A null or empty list gives null; otherwise the first found scanner's IP is returned.
        List<ScannerInfo> list = escanLib.getListFoundScanner();

        if(list == null || list.size() <= 0) {
            return null;
        }

        ScannerInfo foundInfo = list.get(0);

        return foundInfo.getIp();
    }

    /**
     * Runs under the same monitor as the setup and teardown blocks, so the library is cancelled
     * only while a probe is flagged and the instance still exists.
     */
    public void cancel() {
        synchronized (this) {
            if (mProbingScanner && mEscanLib != null) {
                mEscanLib.escanWrapperCancelFindScanner();
            }
        }
    }
}
