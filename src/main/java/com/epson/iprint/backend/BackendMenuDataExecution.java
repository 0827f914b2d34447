/*
 * Downloads the menu data, decides whether its setting file should replace the stored copy, and
 * reports each outcome to analytics. execute starts a BackendMenuDataDlTask whose callback parses
 * the response with BackendJsonParser, then calls finish. The publish date and decoded setting
 * file are saved to BackendSharedPreferences only when the server date differs from both the
 * initial date and the saved one and isServerLatest accepts it. cancel calls finish at once and
 * stops the task.
 */
package com.epson.iprint.backend;

import android.content.Context;

import com.epson.iprint.prtlogger.di.ManualInjector;
import com.epson.iprint.prtlogger.model.SetUpResult;
import com.epson.mobilephone.common.EpLog;

import java.net.HttpURLConnection;

/**
 * - SP MenuDataの取得。
 */
public class BackendMenuDataExecution {

    public interface IBackendMenuDataCallback {
        void finish();
    }

    private final Context mContext;
    private final IBackendMenuDataCallback mCallback;

    private BackendMenuDataDlTask mTask;

    public BackendMenuDataExecution(Context context, IBackendMenuDataCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    public void execute() {

        mTask = new BackendMenuDataDlTask(mContext, result -> {

            // HTTP OKで、result・result.mJsonTextが両方ともnullでない場合
            if ((result != null) && (result.mJsonText != null) && (result.mHttpResponseCode == HttpURLConnection.HTTP_OK)) {
                //有効なmenudata情報を取得した場合、ローカルに保存する。
                BackendServerData.BackendMenuData backendMenuData = BackendJsonParser.parseMenuData(result.mJsonText);

                //decodeしたsettingfileがある場合のみ処理する
                if (backendMenuData == null || backendMenuData.decodedSettingFile == null) {
                    EpLog.d(" : http ok, no menu data to update or json parse failed...");
                } else {
                    String serverJsonDate = backendMenuData.publishDate;

                    //to check publish date is null when parsed in case of Error report
                    if (serverJsonDate == null) {
                        // server publish date null - json
                        ManualInjector.getAnalyticsInstance().sendMenuDataLog(ManualInjector.getMenuDataErrorModel(SetUpResult.Error207, BackendCommonUtility.getPublishDateMenuData()));
                        EpLog.d("Processed stop, cannot get publish date from json");

                    } else {

                        //validation if server date same with initial publish date or saved preference json
                        if (serverJsonDate.equalsIgnoreCase("2026-05-11T01:00:00Z")
                                || serverJsonDate.equalsIgnoreCase(BackendSharedPreferences.load(BackendSharedPreferences.MENU_DATA_PUBLISH_DATE_KEY))) {

                            // publish_dateが同じである場合書き込みしない
                            EpLog.d("Processed stop, server json and local or preference json publish date is same");

                        } else {
                            //check if server date is newer than saved preference date
                            boolean isOn = BackendCommonUtility.isServerLatest(serverJsonDate);
                            // A date that differs but is not accepted by isServerLatest also
                            // leaves both stored keys untouched and sends no analytics event.
                            if (!isOn) {

                                EpLog.d("Local MenuData is latest json");

                            } else {
                                // set up 成功、analyticsに送信
                                ManualInjector.getAnalyticsInstance().sendMenuDataLog(ManualInjector.getMenuDataErrorModel(SetUpResult.Success, serverJsonDate));
                                EpLog.d(" : http ok, success update menu data...");
                                // The saved publish date is what the equality check above compares
                                // against on later runs. The decoded setting file is stored as a
                                // plain string under its own key.
                                BackendSharedPreferences.save(BackendSharedPreferences.MENU_DATA_PUBLISH_DATE_KEY, serverJsonDate);
                                BackendSharedPreferences.save(BackendSharedPreferences.MENU_DATA_SETTING_FILE_KEY, backendMenuData.decodedSettingFile);
                            }
                        }
                    }
                }
            } else if (result == null) {
                // result null - json
                ManualInjector.getAnalyticsInstance().sendMenuDataLog(ManualInjector.getMenuDataErrorModel(SetUpResult.Error204, BackendCommonUtility.getPublishDateMenuData()));
            } else if (result.mJsonText == null) {
                // result.mJsonText is null - json
                ManualInjector.getAnalyticsInstance().sendMenuDataLog(ManualInjector.getMenuDataErrorModel(SetUpResult.Error205, BackendCommonUtility.getPublishDateMenuData()));
            } else {
                // HTTP code is not OK
                ManualInjector.getAnalyticsInstance().sendMenuDataLog(ManualInjector.getMenuDataErrorModel(SetUpResult.Error206, BackendCommonUtility.getPublishDateMenuData()));
                EpLog.d(" HttpResponseCode = " + result.mHttpResponseCode);
            }
            // Runs after every branch above, so finish is called once per delivered response
            // whatever the outcome, including parse failures and skipped updates.
            mCallback.finish();
        });
        mTask.execute();
    }

    /**
     * finish is called before the task is cancelled and does not wait for it. If execute was never
     * called, mTask is null and only finish runs.
     */
    public void cancel() {
        EpLog.d("do cancel to get SmartPanel MenuData json server.");
        mCallback.finish();

        if (mTask != null) {
            mTask.cancel(true);
        }
    }
}
