/*
 * Decides whether usage logging is allowed, based on a stored survey answer and the survey version
 * it was given for, and passes that decision on to Analytics. setAnswer records both values and
 * switches collection and the UUID on or off together. stopLoggerIfNotAgreed switches both off
 * when the stored answer is missing, outdated or a refusal.
 */
package com.epson.iprint.prtlogger.impl;

import com.epson.iprint.prtlogger.NewLoggerControllerInterface;
import com.epson.iprint.prtlogger.helper.LoggerRecord;

public class NewLoggerController implements NewLoggerControllerInterface {

    // 現在のアンケートのバージョン。記録されたバージョンがこれ未満なら再度回答を求める
    public static final int CURRENT_USER_SURVEY_DOCUMENT_VERSION = 60300;

    /**
     * 最新アンケートに回答済みで、かつ同意しているかを返す
     *
     * @return true:最新アンケートに同意した、　false:最新アンケートに同意していない、利用しないと判定される
     */
    public static boolean isLoggerEnabled() {

        if (!isCurrentInvitationAnswered()) {
            return false;
        }
        return LoggerRecord.getAnswer();
    }

    /** 最新のアンケートに回答済かを返す
     * @return true にて回答済。　false にて未回答
     */
    public static boolean isCurrentInvitationAnswered() {
        // A recorded version of 60300 or higher counts and a lower one does not, so raising the
        // constant makes isLoggerEnabled return false until setAnswer runs again.
        return (LoggerRecord.getInvitationVersion() >= CURRENT_USER_SURVEY_DOCUMENT_VERSION); // 最新アンケートに回答済かを返す
    }


    /**
     * このメソッドは　古いものでも認める意図
     * 何かしらの回答を得たかを返す
     *
     * @return true: 何らかの回答済み　　false: 未回答、初回起動の可能性
     */
    public static boolean isInvitationAnswered() {
        return (LoggerRecord.getInvitationVersion() > 0);
    }


    /**
     * @param answer true:同意する　false:同意しない
     */
    @Override
    public void setAnswer (boolean answer) {
        LoggerRecord.setAnswer(answer);                                         // 同意/不同意を記録
        // Stores the current version, so isCurrentInvitationAnswered becomes true right after any
        // answer, even a refusal.
        LoggerRecord.setInvitationVersion(CURRENT_USER_SURVEY_DOCUMENT_VERSION);    // アンケートバージョンを記録
        Analytics.getInstance().setAnalyticsCollectionEnabled(answer);          // 同意/不同意の結果をセット
        Analytics.setUUID(answer);
    }

    /**
     * アンケートに同意していない場合、Analyticsの収集を停止し、UUIDも無効にする
     */
    @Override
    public void stopLoggerIfNotAgreed() {

        if (!isLoggerEnabled()) {
            Analytics.getInstance().setAnalyticsCollectionEnabled(false);
            Analytics.setUUID(false);
        }
    }

}
