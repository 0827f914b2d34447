package com.epson.iprint.prtlogger;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * Consent state lives in LoggerRecord. This class compares the saved survey version with
 * CURRENT_USER_SURVEY_DOCUMENT_VERSION (60300), so raising that constant makes every earlier
 * answer count as unanswered.
 */
public class NewLoggerController {


    /**
     * 最新version
     * 認可する user invitation version
     * アンケートのバージョン 加算していく
     */
    private static final int CURRENT_USER_SURVEY_DOCUMENT_VERSION = 60300;

    private NewLoggerController() {
    }

    /**
     * 現在のアンケートバージョンに未回答かどうかを返す
     * @param context アクテビティー
     * @return true:未回答 <br> false:回答済み
     */
    public static boolean checkAnalyticsInvitationAndDeleteOldData(Context context) {
        // This only reads the saved version; nothing is deleted here.
        return !doesAnsweredCurrentInvitation(context);
    }

    /**
     * 現在のアンケートバージョンのものに返答したかどうかを返す
     * @param context アクテビティ
     * @return true:アンケートに回答している <br> false:していない
     */
    public static boolean doesAnsweredCurrentInvitation(Context context) {
        boolean answer;
        // A saved version of 60300 or more counts as answered. Zero or any lower version does not.
        int savedVersion = LoggerRecord.getInstance().getInvitationVersion(context);

        //今のアンケートバージョンと保存されているバージョンを比較
        answer = savedVersion >= CURRENT_USER_SURVEY_DOCUMENT_VERSION;

        return answer;
    }

    /**
     * どこかのバージョンアンケートに答えているかどうか
     * 0の時は一度も答えていない
     */
    public static boolean doesAnsweredInvitation(Context context) {
        return 0 < LoggerRecord.getInstance().getInvitationVersion(context);
    }

    /**
     * @param context 現在のアクテビティ
     * @param answer  True: 許可 <br> False: 拒否
     */
    public static void setAnswer(Context context, boolean answer) {
        LoggerRecord record = LoggerRecord.getInstance();
        record.setAnswer(context, answer);
        // The answer and the current version are saved together, so the survey is not asked again
        // until the constant is raised.
        record.setInvitationVersion(context, CURRENT_USER_SURVEY_DOCUMENT_VERSION);

        GoogleAnalytics instance = GoogleAnalytics.getInstance(context);
        // Declining opts the whole app out of Google Analytics; accepting clears the opt-out.
        instance.setAppOptOut(!answer);
    }

    /**
     * ロガーが許可されているかを返す
     * ログデータがログを許可してるかにより判断
     * @param context 現在のアクテビティ
     * @return true:許可されている <br> false:していない
     */
    public static boolean isLoggerEnabled(Context context) {

        // An answer to an older survey version never enables logging, even if it was an accept.
        if (!doesAnsweredCurrentInvitation(context)) {
            return false;
        }

        return LoggerRecord.getInstance().getAnswer(context);
    }

    /** ログの取得を拒否している場合ログの取得を行わないようにする
     * @param context 現在のアクテビティ
     */
    public static void stopLoggerIfNotAgreed(Context context) {

        if (!isLoggerEnabled(context)) {
            GoogleAnalytics instance = GoogleAnalytics.getInstance(context);
            instance.setAppOptOut(true);
        }
    }
}
