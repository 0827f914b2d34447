/*
 * Runs one information download off the UI thread through RxAsynctask. doInBackground fetches the
 * JSON for the stored parameters, and onPostExecute passes the result to the callback.
 */
package com.epson.iprint.backend;

import com.epson.mobilephone.common.EpLog;

import epson.common.RxAsynctask;

public class BackendInfoDlTask extends RxAsynctask<Void, Void, BackendHttpResponseData> {

    public interface IBackendInfoDlTaskCallback {
        void finish(BackendHttpResponseData response);
    }

    private final IBackendInfoDlTaskCallback mCallback;
    private final BackendInfoParam mBackendInfoParam;

    public BackendInfoDlTask(final BackendInfoParam param, IBackendInfoDlTaskCallback callback) {
        mBackendInfoParam = param;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        EpLog.d(getClass().getSimpleName() + " : onPreExecute()");
    }

    @Override
    protected BackendHttpResponseData doInBackground(Void... params) {
        EpLog.d(getClass().getSimpleName() + " : doInBackground()");
        // The downloader keeps no state between calls, so a new one is made for each run.
        return new BackendContentDownload().downloadInformationJson(mBackendInfoParam);
    }

    @Override
    protected void onPostExecute(BackendHttpResponseData data) {
        EpLog.d(getClass().getSimpleName() + " : onPostExecute()");
        // The callback gets the response even when the download failed, with null text or a
        // non-200 code left for it to check.
        mCallback.finish(data);
    }
}
