/*
 * Runs one printer search on a background thread through escprLib and reports through a Handler:
 * the library gets the handler and idFound before the search starts, and idNotFound is posted at
 * the end except when a cancelled search returns false. cancel stops the search from another
 * thread and sets the flag that check reads.
 */
package com.epson.mobilephone.common.wifidirect;

import android.os.AsyncTask;
import android.os.Handler;

/**
 * epsWrapperFindPrinter
 */
class FindPrinterTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "FindPrinterTask";
    escprLib mEscprLib = new escprLib();
    Handler handler;
    int timeout;
    int idFound;
    int idNotFound;
    boolean canceled = false;
    FindPrinterTask(Handler handler, int time, int idFound, int idNotFound) {
        this.handler = handler;
        this.timeout = time;
        this.idFound = idFound;
        this.idNotFound = idNotFound;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mEscprLib.setHanlder(handler, idFound);
        mEscprLib.setSearchStt(true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
          int ret = mEscprLib.epsWrapperInitDriver(192);
          if(ret == 0 || ret == -1050) {
              EPLog.d(TAG, "epsWrapperFindPrinter start");
              ret = mEscprLib.epsWrapperFindPrinter(192, timeout);
              // Only codes 0 and 42 give false; the driver is released before returning either
              // way.
              boolean result = (ret == 0 || ret == 42) ? false : true;
              mEscprLib.epsWrapperReleaseDriver();
              return result;
          }
          else {
              // Any other init code skips the search and returns true, which always posts
              // idNotFound.
              return true;
          }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result == true || canceled == false) { // If NOT canceled OR NG happened in device side
            EPLog.d(TAG, "epsWrapperFindPrinter = EPS_ERR_PRINTER_NOT_FOUND");
            handler.sendEmptyMessage(idNotFound);
        }
    }

    public void cancel() {
        mEscprLib.setSearchStt(false);
        mEscprLib.epsWrapperCancelFindPrinter();
        canceled = true;
    }
}
