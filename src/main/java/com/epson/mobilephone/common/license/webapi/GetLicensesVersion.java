/*
 * Fetches the license agreement ("eula") and privacy statement version numbers for the device
 * language from a server, as a background ConcurrentTask. doInBackground builds the URL, opens a
 * GET connection set up by setParameter, reads the whole body as JSON, and picks a version for
 * each section with getVersion. getVersion relies on isMatchedChinese and isMatchedEnglish. Any
 * failure or non-200 reply yields null, and a missing section yields version 1.
 */
package com.epson.mobilephone.common.license.webapi;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.epson.mobilephone.common.license.LicenseInfo;
import com.epson.mobilephone.common.license.R;
import com.epson.mobilephone.common.license.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ライセンスとプライバシーステートメントのバージョンをサーバーから取得する.
 *
 * 引数のアプリ名が https で始まる場合はそのままURLとして使い、
 * それ以外の場合はアプリ名を用いてURLを組み立てる
 */
public class GetLicensesVersion extends ConcurrentTask<Void, Void, LicenseInfo.LicensesVersion> {

    /**
     * Used only to read the base URL from a raw resource.
     */
    @NonNull
    private final Context mContext;
    @NonNull
    private final String mApp;

    public GetLicensesVersion(@NonNull Context context, @NonNull String app) {
        mContext = context;
        mApp = app;
    }

    @Override
    protected LicenseInfo.LicensesVersion doInBackground(Void... params) {

        HttpURLConnection con = null;
        InputStreamReader is = null;

        try {
            String sysLang = Locale.getDefault().getLanguage();
            String tmpURL;
            // A full https address is used unchanged; otherwise the app name is added as a query
            // parameter. For example, "foo" becomes the base URL plus
            // "?app=foo&act=version_android".
            if (mApp.startsWith("https")) {
                tmpURL = mApp;
            } else {
                String baseUrl = Util.getStringFromRawResource(mContext, R.raw.api_legals);
                Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();
                tmpURL = uriBuilder
                        .appendQueryParameter("app", mApp)
                        .appendQueryParameter("act", "version_android")
                        .build().toString();
            }
            URL url = new URL(tmpURL);
            con = (HttpURLConnection) url.openConnection();
        	con = setParameter(con);
            // setParameter returns null only when the GET method is rejected, and the task then
            // ends with no result.
            if ( con == null ) {
           		return null;
            }
        	con.connect();
        	// Any other status, a 3xx included since redirects are not followed, skips parsing and
        	// returns null after cleanup.
        	if ( con.getResponseCode() == HttpURLConnection.HTTP_OK ) {
        		// HTTP_OKの場合読み込み中の処理

        		is = new InputStreamReader(con.getInputStream());

        		BufferedReader in = new BufferedReader(is);
        		StringBuilder sb = new StringBuilder();

        		String str = in.readLine();

        		// Lines are joined without separators, which still gives valid JSON text.
        		while (str != null) {

        			sb.append(str);
        			str = in.readLine();
        		}

                String sbJSON = sb.toString();
                JSONObject jsonData = new JSONObject(sbJSON);

                LicenseInfo.LicensesVersion licensesVersion;

                // Default used when the reply has no "eula" or "privacy" section.
                int eulaVersion = 1;
                int privacyVersion = 1;

                if (jsonData.has("eula")) {
                    JSONObject eula = jsonData.getJSONObject("eula");
                    JSONArray versions = eula.getJSONArray("versions");
                    eulaVersion = getVersion(versions,sysLang);
                }

                if (jsonData.has("privacy")) {
                    JSONObject privacy = jsonData.getJSONObject("privacy");
                    JSONArray versions = privacy.getJSONArray("versions");
                    privacyVersion = getVersion(versions,sysLang);
                }

                licensesVersion = new LicenseInfo.LicensesVersion(eulaVersion, privacyVersion);

                return licensesVersion;
            }
        } catch (IOException | IllegalArgumentException | JSONException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        } finally {
            // Close errors are ignored so that cleanup never replaces the result.
            try {
                if (con != null) {
                    con.disconnect();
                }
                if (is != null) {
                    is.close();
                }

            } catch (IOException e) {
            }
        }
        return null;
    }

    // 言語一致 > 中国語の地域一致 > 英語 の順でバージョンを選ぶ
    private int getVersion( JSONArray versions , String sysLang) {
        try {
            boolean isMatched = false;
            int tmpVersion = 1;

            // A single entry is used whatever its language. With several entries, the first exact
            // or Chinese match wins, and an "en" entry only sets the fallback. For example, "fr"
            // with [{ja,3},{en,2}] gives 2, and with no "en" entry the result is 1.
            if (versions.length() != 1) {
                for (int i = 0; i < versions.length(); i++) {
                    JSONObject tmp = versions.getJSONObject(i);

                    if (sysLang.equals(tmp.getString("lang"))) {
                        tmpVersion = tmp.getInt("version");
                        isMatched = true;
                        break;
                    }

                    if (isMatchedChinese(tmp, sysLang)) {
                        tmpVersion = tmp.getInt("version");
                        isMatched = true;
                        break;
                    }

                    if (isMatchedEnglish(tmp)) {
                        tmpVersion = tmp.getInt("version");
                    }
                }

                if (!isMatched) {
                    return tmpVersion;
                }

            } else {
                tmpVersion = versions.getJSONObject(0).getInt("version");
            }

            return tmpVersion;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only when an entry lacks a readable "lang" or "version".
        return 1;
    }

    private boolean isMatchedChinese(JSONObject tmp, String sysLang) {
        boolean result = false;
        try {
            // Only device language "zh" is considered: "zh-Hans" needs country CN, and "zh-Hant"
            // needs TW or HK. For example, zh with SG matches neither and falls back to English.
            if ( sysLang.equals("zh") ) {
                if ( tmp.getString("lang").equals("zh-Hans") ) {
                    if ( Locale.getDefault().getCountry().equals("CN") ) {
                        result = true;
                    }
                } else if ( tmp.getString("lang").equals("zh-Hant") ) {
                    if ( Locale.getDefault().getCountry().equals("TW") || Locale.getDefault().getCountry().equals("HK") ) {
                        result = true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private boolean isMatchedEnglish(JSONObject tmp) {
        boolean result = false;
        try {
            // An entry without a "lang" string throws, is logged, and counts as no match.
            if ( tmp.getString("lang").equals("en") ) {
                result = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private HttpURLConnection setParameter(HttpURLConnection con) throws NoSuchAlgorithmException {

        try {
            con.setRequestMethod("GET");
            // Caches are off so each call asks the server. Both timeouts are 5000 ms, and a
            // timeout surfaces as an IOException caught in doInBackground.
            con.setUseCaches(false);
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.setRequestProperty("content-type", "application/json");
            return con;
        } catch (ProtocolException e) {
            e.printStackTrace();
        }

        return null;

    }
}
