/*
 * Chooses which query keys from the inherited SearchParam go into the q parameter of the file
 * search APIs. Storage calls stringValueForCategory for the category search and stringValueForFeed
 * for the feed search, and the inherited stringValue builds the string from the chosen keys.
 */
package com.garrebex.mypocketsdk;

import com.garrebex.mypocketsdk.common.SearchParam;

import java.util.ArrayList;
import java.util.List;

/**
 * ファイル関連 API のパラメータ q 用のクラス。
 * <p>
 * リクエストのパラメータ q を生成します
 *
 */
public class SearchQuery extends SearchParam {

    /**
     * カテゴリーパラメータ情報の文字列表現を取得
     * @return カテゴリー検索用のクエリ文字列
     */
    public String stringValueForCategory() {
        // Category search uses five req-prefixed keys. Values stored under the feed's
        // search-prefixed keys are not included in this string.
        List<String> keys = new ArrayList<String>();
        keys.add("reqDate");
        keys.add("reqLocation");
        keys.add("reqPartLat");
        keys.add("reqPartLong");
        keys.add("reqSceneCategoryId");
        return stringValue(keys);
    }

    /**
     * フィード情報パラメータ情報の文字列表現を取得
     * @return フィード検索用のクエリ文字列
     */
    public String stringValueForFeed() {
        // The feed list holds nineteen search-prefixed keys covering name, folder, tag, date
        // range, location, type, scene, face, sharing, age, gender, expression and eye filters.
        // None of the category keys are part of it.
        List<String> keys = new ArrayList<String>();
        keys.add("searchName");
        keys.add("searchFolderId");
        keys.add("searchTagId");
        keys.add("searchStartDate");
        keys.add("searchEndDate");
        keys.add("searchPastYears");
        keys.add("searchLocation");
        keys.add("searchFileTypeId");
        keys.add("searchSceneId");
        keys.add("searchFaceId");
        keys.add("searchShareId");
        keys.add("searchFaceGroupId");
        keys.add("searchAgeMin");
        keys.add("searchAgeMax");
        keys.add("searchGender");
        keys.add("searchExpression");
        keys.add("searchEyes");
        keys.add("searchCloseEyes");
        keys.add("searchUtilityTagId");
        return stringValue(keys);
    }
}
