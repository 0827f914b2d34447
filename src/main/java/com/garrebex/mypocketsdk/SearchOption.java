/*
 * Chooses which option keys, held in the inherited SearchParam, are serialized for each
 * file-listing API. Storage passes the resulting string as the option parameter of its category
 * and feed searches, using the inherited stringValue to build it.
 */
package com.garrebex.mypocketsdk;

import com.garrebex.mypocketsdk.common.SearchParam;

import java.util.ArrayList;
import java.util.List;

/**
 * ファイル関連 API のパラメータ option 用のクラス
 * <p>
 * リクエストのパラメータ option を生成します
 *
 */
public class SearchOption extends SearchParam {
    /**
     * カテゴリーパラメータ情報の文字列表現を取得
     * @return カテゴリー検索用のオプション文字列
     */
    public String stringValueForCategory() {
        List<String> keys = new ArrayList<String>();
        keys.add("extension");
        keys.add("showRange");
        keys.add("pngFlg");
        keys.add("category");
        return stringValue(keys);
    }

    /**
     * フィードパラメータ情報の文字列表現を取得
     * @return フィード検索用のオプション文字列
     */
    public String stringValueForFeed() {
        // extension and pngFlg appear in both key lists. showRange and category are sent only for
        // category search, while fileType, shareFlg and shareMode are sent only for the feed.
        List<String> keys = new ArrayList<String>();
        keys.add("fileType");
        keys.add("extension");
        keys.add("pngFlg");
        keys.add("shareFlg");
        keys.add("shareMode");
        return stringValue(keys);
    }
}
