/*
 * Asks the current printer in the background whether it supports SMB version 1 and reports the
 * answer through a callback. onPreExecute signals the start. doInBackground initializes the
 * driver, points the ESC/P-R library's MIB I/O at the printer's IP address, and runs the query.
 * onPostExecute passes on the flag when the status is zero and reports failure otherwise.
 */
package com.epson.memcardacc;

import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.escpr.EscprLib;
import com.epson.mobilephone.common.maintain2.MaintainPrinter2;

import epson.common.RxAsynctask;
import epson.print.IprintApplication;
import epson.print.MyPrinter;

import java.util.Arrays;

public class CheckSMBVersionTask extends RxAsynctask<Void, Void, SMBResultData> {

    CheckSMBVersionCallback mCallback;
    /**
     * Static, so every task shares one printer instance.
     */
    private static MaintainPrinter2 mPrinter = MaintainPrinter2.getInstance();
    private final EscprLib mEscprlib = EscprLib.getInstance();


    public interface CheckSMBVersionCallback {
        void onStartProcess();
        void onGetSMBVersionProcess(boolean isSupport);
        void onFailedProcess();
    }

    public CheckSMBVersionTask(CheckSMBVersionCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        EpLog.d(getClass().getSimpleName() + " : onPreExecute()");
        mCallback.onStartProcess();
    }

    @Override
    protected SMBResultData doInBackground(Void... voids) {
        EpLog.d(getClass().getSimpleName() + " : doInBackground()");

        String targetIP = MyPrinter.getCurPrinter().getIp();
        EpLog.d("getSMB1VersionSupport target IP (" + targetIP + ") ");

        mPrinter.doInitDriver(IprintApplication.getInstance(), 2);
        // This status is only logged. The query's own status alone decides success.
        int spret = mEscprlib.setMibIOInformation(1,1,targetIP,null);
        EpLog.d("getSMB1VersionSupport (ret = " + spret + ")");

        // One-element array that the library fills as an out parameter. It stays false if the
        // library does not set it.
        boolean[] smb1 = new boolean[1];
        int ret = mEscprlib.getSMB1VersionSupport(smb1);
        EpLog.d("getSMB1VersionSupport (ret = " + ret +")");
        EpLog.d("getSMB1VersionSupport (smb1 = " + Arrays.toString(smb1) +")");

        // Both the flag and the status are kept so onPostExecute can tell a failed query from a
        // false answer.
        return new SMBResultData(smb1[0],ret);
    }

    @Override
    protected void onPostExecute(SMBResultData aBoolean) {
        EpLog.d(getClass().getSimpleName() + " : onPostExecute()");
        EpLog.d("getSMB1VersionSupport aBoolean: " + aBoolean);
        // Ret:0 is success
        if(aBoolean.ret == 0) {
            mCallback.onGetSMBVersionProcess(aBoolean.smbResult);
        } else {
            mCallback.onFailedProcess();
        }
    }
}
