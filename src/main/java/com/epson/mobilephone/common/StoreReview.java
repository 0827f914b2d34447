/*
 * Stores review-invitation state in a private SharedPreferences file: a task count and a shown
 * flag. checkStoreReviewCount increments the count and reports the moment it reaches 2.
 * checkHomePageStoreReviewCount only reads the count. Once the shown flag is true, both checks
 * return false. All writes use apply.
 */
package com.epson.mobilephone.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ストアレビューを行うクラスです。
 */

public class StoreReview {
    private static final String STORE_REVIEW_REFS_NAME = "iprint.storereview";

    private static final String STORE_REVIEW_TASK_COUNT_KEY = "iprint.storereview.taskcount";
    private static final String STORE_REVIEW_SHOW_KEY = "iprint.storereview.show";
    private static final String STORE_REVIEW_DATE_KEY = "iprint.storereview.date";

    //2回目表示
    private static final int STORE_REVIEW_SHOW_TIME = 2;

    /**
     * 印刷実行数をカウントし、規定数になればTrueになる。<br>
     *
     * @return true 実行数が規定数になった(禁止フラグは満たされていない場合のみ), false 規定数に達していない
     */
    public boolean checkStoreReviewCount(final Context context) {
        // フラグが立っているのに普通に実行する必要性はないため、フラグが立っていたら、StoreReviewのチェックは行わない。
        if (getShowStoreReview(context)) {
            return false;
        }

        // Worked through, starting from nothing stored. The first call saves 1 and returns false,
        // and the second saves 2 and returns true. From then on it computes 3, saves nothing and
        // returns false, so true appears once until resetTaskCount.
        int localTaskCount = loadTaskCount(context);

        localTaskCount++;

        if (localTaskCount <= STORE_REVIEW_SHOW_TIME) {
            saveTaskCount(context, localTaskCount);
        }

        return (localTaskCount == STORE_REVIEW_SHOW_TIME);
    }

    public boolean checkHomePageStoreReviewCount(final Context context) {
        // フラグが立っているのに普通に実行する必要性はないため、フラグが立っていたら、StoreReviewのチェックは行わない。
        if (getShowStoreReview(context)) {
            return false;
        }

        // Reads the count without incrementing it, so it keeps returning true while the stored
        // count is 2 and the shown flag is unset.
        final int localTaskCount = loadTaskCount(context);

        // ここで、StoreReviewの実行回数に達していたらtrueで返す。
        return (localTaskCount == STORE_REVIEW_SHOW_TIME);
    }

    /**
     * タスク実行回数をリセットします。
     *
     * @param context コンテキスト。
     */
    public void resetTaskCount(final Context context) {
        final SharedPreferences.Editor e = getLocalSharedPreferences(context).edit();
        // Resets only the count; the shown flag is left as it is.
        e.putInt(STORE_REVIEW_TASK_COUNT_KEY, 0);
        e.apply();
    }

    /**
     * ストアレビュー表示済みフラグを取得します。<br>
     *
     * @return false ストアレビューしたくないフラグが立ってないため、ストアへ誘導可能
     *          true 禁止フラグが立っている
     */
    private boolean getShowStoreReview(final Context context) {
        final SharedPreferences sp = getLocalSharedPreferences(context);
        // Defaults to false when the key has never been written.
        return sp.getBoolean(STORE_REVIEW_SHOW_KEY, false);
    }

    public void setShowStoreReview(final Context context, final boolean value) {
        final SharedPreferences.Editor e = getLocalSharedPreferences(context).edit();
        // Writing true makes both count checks return false from then on.
        e.putBoolean(STORE_REVIEW_SHOW_KEY, value);
        e.apply();
    }

    private SharedPreferences getLocalSharedPreferences(final Context context) {
        // Private preferences file shared by every method here, so all instances see the same
        // count and flag.
        return context.getSharedPreferences(STORE_REVIEW_REFS_NAME, Context.MODE_PRIVATE);
    }

    private void saveTaskCount(final Context context, final int value) {
        final SharedPreferences.Editor e = getLocalSharedPreferences(context).edit();
        e.putInt(STORE_REVIEW_TASK_COUNT_KEY, value);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        e.apply();
    }

    private int loadTaskCount(final Context context) {
        final SharedPreferences sp = getLocalSharedPreferences(context);
        return sp.getInt(STORE_REVIEW_TASK_COUNT_KEY, 0);
    }

    private void saveDate(final Context context) {
        final SharedPreferences.Editor editor = getLocalSharedPreferences(context).edit();

        final Date nowDate = new Date();
        // Formats the current time as a 14-digit year-to-second string in the default locale.
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

        editor.putString(STORE_REVIEW_DATE_KEY, format.format(nowDate));
        editor.apply();
    }
}
