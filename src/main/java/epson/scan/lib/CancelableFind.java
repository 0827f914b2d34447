/*
 * Wraps a blocking scanner search on an escanLib so another thread can cancel it. findScanner()
 * runs the search under a lock shared by all instances. cancel() stops a search in progress or, if
 * called before any search, makes later findScanner() calls return without searching.
 */
package epson.scan.lib;

import android.content.Context;
import android.os.Handler;

public class CancelableFind {
    private final String TAG = "CFind";
    /**
     * Static, so only one search runs at a time across all instances.
     */
    private static final Object sLock = new Object();
    private escanLib mEscanLib;
    private volatile boolean isFinishSearchScanner = false;
    private volatile boolean mCanceled = false;

    public void setEscanLib(escanLib escanLib) {
        mEscanLib = escanLib;
    }

    public int findScanner(Context context, Handler findScannerHandler) {
        if (mCanceled) {
            // A cancel that arrived first makes this return 40 without touching the library.
            return 40;
        }

        synchronized (sLock) {
            isFinishSearchScanner = false;
            mEscanLib.setSearchStt(true);
            mEscanLib.resetIPAdressCheck();
            int ret = mEscanLib.escanWrapperFindScanner(60);
            // The search flags are reset and the job marked done whatever the search returned,
            // before the result is checked.
            mEscanLib.setSearchStt(false);
            mEscanLib.setJobDone(true);
            isFinishSearchScanner = true;

            // -1051: library not initialized
            if(ret == -1051) {
                throw new IllegalStateException("escanWrapperFindScanner() returns ESCAN_ERR_LIB_NOT_INITIALIZED");
            }

            return ret;
        }
    }

    /**
     * Does nothing once a search has finished. A second call is also a no-op, because it has
     * already set isFinishSearchScanner.
     */
    public void cancel() {
        if (!isFinishSearchScanner) {
            isFinishSearchScanner = true;
            mCanceled = true;
            if (mEscanLib == null) {
                return;
            }
            mEscanLib.setSearchStt(false);
            mEscanLib.escanWrapperCancelFindScanner();
        }
    }

    public boolean isCanceled() {
        return mCanceled;
    }
}
