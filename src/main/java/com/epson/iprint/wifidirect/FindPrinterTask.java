/*
 * Runs one printer search on a background thread through escprLib and reports only the not-found
 * outcome to the handler. Before the work starts, the handler and idFound go to the library and
 * its search state is switched on. The background step starts the driver, searches for up to the
 * given timeout, and releases the driver. A true result then sends idNotFound, and cancel switches
 * the search state off and stops the library's search.
 */
package com.epson.iprint.wifidirect;

import android.os.AsyncTask;
import android.os.Handler;

class FindPrinterTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "FindPrinterTask";

    escprLib mEscprLib = new escprLib();
    Handler handler = null;
    int timeout, idFound, idNotFound;

    FindPrinterTask(Handler h, int timeout, int idFound, int idNotFound) {
        handler = h;
        this.timeout = timeout;
        this.idFound = idFound;
        this.idNotFound = idNotFound;
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mEscprLib.setHanlder(handler, idFound);
        mEscprLib.setSearchStt(true);
    }
    
    // Returns true when no printer was found.
    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean tmp = true;

        // Only the init results -1050 and 0 go on to the search; any other result returns true
        // (not found) without searching.
        switch (mEscprLib.epsWrapperInitDriver(192)) {
        case -1050:
        case 0:
            EPLog.d(TAG, "epsWrapperFindPrinter start");
            // Only the search results 0 and 42 count as found (false); every other code counts as
            // not found.
            switch(mEscprLib.epsWrapperFindPrinter(192, timeout)) {
            case 0:
            case 42:
                tmp = false;
                break;
            default:
                tmp = true;
                break;
            }
            // The driver is released after every search, found or not.
            mEscprLib.epsWrapperReleaseDriver();
            return tmp;
        default:
            return true;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Nothing is sent here when a printer was found.
        if(result){
            EPLog.d(TAG, "epsWrapperFindPrinter = EPS_ERR_PRINTER_NOT_FOUND");
            handler.sendEmptyMessage(idNotFound);
        }
    }

    public void cancel() {
        mEscprLib.setSearchStt(false);
        mEscprLib.epsWrapperCancelFindPrinter();
    }
}
