/*
 * Runs the menu data download through RxAsynctask. The request parameters are built once at
 * construction, and onPreExecute turns off SimpleAP priority before the background step performs
 * the HTTP request. onPostExecute hands the response, which may be null, to the callback.
 */
package com.epson.iprint.backend;

import android.content.Context;

import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.RxAsynctask;

public class BackendMenuDataDlTask extends RxAsynctask<Void, Void, BackendHttpResponseData> {
    private final Context mContext;

    private final BackendMenuDataParam mBackendMenuDataParam;
    private final IBackendMenuDataDlTaskCallback mCallback;

    public BackendMenuDataDlTask(Context context, IBackendMenuDataDlTaskCallback callback) {
        mContext = context;
        // Built here, so the publish date sent in the query is the one stored when the task is
        // created, not when it runs.
        mBackendMenuDataParam = new BackendMenuDataParam();
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        EpLog.d(getClass().getSimpleName() + " : onPreExecute()");

        // Stop giving priority to SimpleAP
        WiFiDirectManager.setPriorityToSimpleAP(mContext, false);
    }

    @Override
    protected BackendHttpResponseData doInBackground(Void... params) {
        EpLog.d(getClass().getSimpleName() + " : doInBackground()");
        return new BackendContentDownload().downloadMenuDataJson(mBackendMenuDataParam);
    }

    @Override
    protected void onPostExecute(BackendHttpResponseData res) {
        EpLog.d(getClass().getSimpleName() + " : onPostExecute()");

        mCallback.finish(res);
    }

    public interface IBackendMenuDataDlTaskCallback {
        void finish(BackendHttpResponseData result);
    }
}
