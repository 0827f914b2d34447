/*
 * Turns backend JSON response bodies into BackendServerData objects: one method handles the menu
 * data response and the other the list of notification entries. Menu data parsing also
 * Base64-decodes the setting file and reports empty or unparseable input to analytics with
 * distinct SetUpResult codes. Notification parsing returns null on any JSON error, so callers can
 * tell a failure from an empty list.
 */
package com.epson.iprint.backend;

import android.util.Base64;

import com.epson.iprint.prtlogger.di.ManualInjector;
import com.epson.iprint.prtlogger.model.SetUpResult;
import com.epson.mobilephone.common.EpLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * - バックエンドから帰ってきたjsonを解析します。
 */
public class BackendJsonParser {


    /* MenuData JSON Key */
    private static final String PUBLISH_DATE = "publish_date";
    private static final String SETTING_FILE = "setting_file";

    /* 通知情報JSON key */
    private static final String INFORMATION = "informations";
    private static final String CONTENTS_ID = "contents_id";
    private static final String URL = "url";
    private static final String INFORMATION_TYPE = "information_type";


    /**
     * Starts from defaults so a missing key leaves a known value: publishDate is a fixed initial
     * date, which BackendMenuDataExecution treats as nothing new, and both setting file fields are
     * null. Returns null only on malformed JSON. On a Base64 failure the partly filled object is
     * still returned, with decodedSettingFile null.
     */
    public static BackendServerData.BackendMenuData parseMenuData(final String jsonString) {
        BackendServerData.BackendMenuData bmd;
        bmd = new BackendServerData.BackendMenuData();
        bmd.publishDate = "2026-05-11T01:00:00Z";
        bmd.settingFile = null;
        bmd.decodedSettingFile = null;

        try {
            JSONObject jObj = new JSONObject(jsonString);
            // publish_date
            bmd.publishDate =
                    jObj.has(PUBLISH_DATE) ? jObj.getString(PUBLISH_DATE) : bmd.publishDate;
            // setting_file
            bmd.settingFile =
                    jObj.has(SETTING_FILE) ? jObj.getString(SETTING_FILE) : bmd.settingFile;
            // 空のsetting_fileをanalyticsに送信
            if (jObj.has(SETTING_FILE) && bmd.settingFile.isEmpty()) {
                ManualInjector.getAnalyticsInstance().sendMenuDataLog(ManualInjector.getMenuDataErrorModel(SetUpResult.Error208, BackendCommonUtility.getPublishDateMenuData()));
            }
            //decode setting_str
            bmd.decodedSettingFile = (bmd.settingFile != null) ? new String(Base64.decode(bmd.settingFile, Base64.DEFAULT)) : null;
        } catch (IllegalArgumentException e) {
            EpLog.e("Parsing failed: Illegal Argument exception", e);
            ManualInjector.getAnalyticsInstance().sendMenuDataLog(ManualInjector.getMenuDataErrorModel(SetUpResult.Error209, bmd.publishDate));
        } catch (JSONException e) {
            EpLog.e("Parsing failed: JSON exception", e);
            // parsing error to analytics
            ManualInjector.getAnalyticsInstance().sendMenuDataLog(ManualInjector.getMenuDataErrorModel(SetUpResult.Error210, bmd.publishDate));
            return null;
        }
        return bmd;
    }


    /**
     * Each array entry must carry contents_id, url and information_type, since getString throws on
     * a missing key and one bad entry discards the whole list as null. A body with no informations
     * key gives an empty list.
     */
    public static ArrayList<BackendServerData.BackendInfoData> parseInformation(final String jsonString) {

        ArrayList<BackendServerData.BackendInfoData> result = new ArrayList<>();
        try {
            JSONObject jObj = new JSONObject(jsonString);
            // json格式 {"informations":[{"contents_id":"ID1", "url":"http://～1", "information_type":"1"},{"contents_id":"ID2", "url":"http://～2", "information_type":"2"}]}

            if (jObj.has(INFORMATION)) {
                JSONArray informations = jObj.getJSONArray(INFORMATION);
                for (int i = 0; i < informations.length(); i++) {
                    JSONObject information = informations.getJSONObject(i);
                    BackendServerData.BackendInfoData idd = new BackendServerData.BackendInfoData();
                    idd.contentsId = information.getString(CONTENTS_ID);
                    idd.url = information.getString(URL);
                    idd.informationType = information.getString(INFORMATION_TYPE);
                    result.add(idd);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

}
