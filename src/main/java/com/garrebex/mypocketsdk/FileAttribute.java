/*
 * Keeps upload attributes as free-form string pairs and turns a fixed subset of them into HTTP
 * headers for a file upload request. Storage.uploadFile calls getRequestHeadersForUpload, which
 * passes the four upload keys to getRequestHeaders. That method first emits a URL-encoded Slug
 * header. It then matches each key against the map ignoring case, lets an "X-" prefixed entry
 * override the plain one, and emits the value under the X- header name. All methods read or write
 * the same map, so entries put before the upload call decide the headers.
 */
package com.garrebex.mypocketsdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * ファイルアップロード時に指定可能な属性情報を管理する
 * <p>
 * {@link Storage#uploadFile(String, FileAttribute, String)}で使用される。
 *
 */
public class FileAttribute {
    /**
     * 属性情報を保持するときに使用するMap
     */
    private Map<String, String> data = new HashMap<String, String>();

     /**
     * 属性設定情報を取得する
     * @param key 属性キー
     * @return 属性値
     */
    public String get(String key) {
        return data.get(key);
    }
    
     /**
     * 属性設定情報を設定する
     * @param key 属性キー
     * @param value 属性値
     */
    public void put(String key, String value) {
        data.put(key, value);
    }

     /**
     * 属性設定情報を削除する
     * @param key 属性キー
     */
    public void remove(String key) {
        data.remove(key);
    }

    /**
     * 属性情報をクリアする。
     */
    public void clear() {
        data.clear();
    }
    
    /**
     * リクエストヘッダ用の属性情報を取得する
     * @return リクエストヘッダに指定する属性情報(key:HTTPヘッダ名, value:HTTPヘッダの値)
     */
    public List<NameValuePair> getRequestHeadersForUpload() {
        // The order of this list sets the order of the X- headers, which follow any Slug header.
        List<String> xkeys = new ArrayList<String>();
        xkeys.add("comment");
        xkeys.add("shotDate");
        xkeys.add("latitude");
        xkeys.add("longitude");
        return getRequestHeaders(xkeys);
    }


    /**
     * 属性情報を指定されたキー群に絞ってHTTPヘッダ形式で取得する
     * @param xkeys HTTPヘッダに追加すべき属性のキーリスト
     * @return HTTPヘッダの要素群(key:HTTPヘッダ名, value:HTTPヘッダの値)
     */
    protected List<NameValuePair> getRequestHeaders(List<String> xkeys) {
        // Slug用
        List<NameValuePair> headers = new ArrayList<NameValuePair>();
        // Any key spelled "slug" in any case matches. The break stops at the first success, but
        // HashMap order is unspecified when several spellings exist. If encoding fails, the loop
        // simply keeps looking.
        for (Map.Entry<String, String> att : data.entrySet()) {
            if (att.getKey().equalsIgnoreCase("slug")) {
                try {
                    headers.add(new BasicNameValuePair("Slug", URLEncoder.encode(att.getValue(), "UTF-8")));
                    break;
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        // まずキーを大文字小文字を区別せずにチェックして属性値を取得
        for (int i = 0; i < xkeys.size(); i++) {
            String key = xkeys.get(i);
            String value = null;
            // When several map keys match ignoring case, the last one iterated wins, and HashMap
            // iteration order is unspecified.
            for (Map.Entry<String, String> att : data.entrySet()) {
                if (att.getKey().equalsIgnoreCase(key)) {
                    value = att.getValue();
                }
            }
            // キーを X- を追加して大文字化したものでチェックし属性値を取得
            // (X-付きの指定があれば既存の値を上書きしている)
            String key2 = "X-" + capitalizeFirstLetter(key);
            // For example, "shotDate" becomes "X-ShotDate", so an entry "x-shotdate" replaces a
            // value stored under "shotDate".
            for (Map.Entry<String, String> att : data.entrySet()) {
                if (att.getKey().equalsIgnoreCase(key2)) {
                    value = att.getValue();
                }
            }
            if (value != null) {
                // Only comment is URL-encoded. If encoding fails, continue drops that header
                // rather than sending it raw.
                if (key.equals("comment")) {
                    try {
                        value = URLEncoder.encode(value, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        continue;
                    }
                }
                // The header always uses the X- form of the name, even when the value came from
                // the plain key. Keys with no value produce no header.
                headers.add(new BasicNameValuePair(key2, value));
            }
        }
        return headers;
    }

    /**
     * 先頭の文字を大文字化する。
     * @param str 文字列
     * @return 先頭を大文字化した文字列
     */
    protected String capitalizeFirstLetter(String str) {
        // The string must be non-empty: substring(0, 1) throws on "" and a null argument throws
        // too. Locale.ENGLISH keeps the upper-casing independent of the default locale.
        return str.substring(0, 1).toUpperCase(Locale.ENGLISH) + str.substring(1);
    }
}
