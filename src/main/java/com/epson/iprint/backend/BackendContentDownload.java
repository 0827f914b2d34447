/*
 * Builds request URLs for the backend's menu-data and information endpoints, sends an HTTP GET
 * with an API key header, and returns the status code and body text. Both public download methods
 * build a URL from their parameter object and then share one fetch routine. Network and IO
 * failures are caught inside that routine. Each failure is logged and reported to analytics with
 * an error code and the menu-data publish date, and the caller gets a response object whose JSON
 * text is null.
 */
package com.epson.iprint.backend;

import android.content.SharedPreferences;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.epson.iprint.prtlogger.di.ManualInjector;
import com.epson.iprint.prtlogger.model.SetUpResult;
import com.epson.mobilephone.common.EpLog;

import epson.print.IprintApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;

public class BackendContentDownload {

    /**
     * Used as the last path segment of every menu-data URL, so menu requests always ask for this
     * one fixed id.
     */
    private static final String BASE_APPLICATION_ID = "smartpanel";
    private static final String INFORMATION = "/1.0/informations/";

    // Parameter of IPrint information api.
    private static final String APPLICATION_ID = "application_id";
    private static final String APPLICATION_VER = "application_ver";
    private static final String LANGUAGE = "language";
    private static final String LANGUAGE_TAG = "language_tag";
    private static final String DESTINATION = "destination";
    private static final String CLIENT_OS = "client_os";
    private static final String CLIENT_OS_VER = "client_os_ver";
    private static final String BOOT_TYPE = "boot_type";
    private static final String DEVICE_ID = "device_id";
    private static final String DEVICE_FIRM_VER = "device_firm_ver";

    /**
     * Stored Base64-encoded and decoded by getBackendServerApiKey for each request into the
     * x-api-key header.
     */
    private static final String BACKEND_IPRINT_API_KEY = "a1CSM5E8HGIxlqODaTkqfJw5LfhaMHX4SgU6qPu5N3z6wwqwCML5Cu==";
    /**
     * Preference key that getPreferenceBackendServerValue reads to choose among the Develop,
     * Staging and QA server names below.
     */
    private static final String PREFERENCE_BACKEND_SERVER_KEY = "BackendServerUrlKey";
    private static final String PREFERENCE_BACKEND_SERVER_QA = "QA";
    private static final String PREFERENCE_BACKEND_SERVER_STAGING = "Staging";
    private static final String PREFERENCE_BACKEND_SERVER_DEVELOP = "Develop";

    private static final String BACKEND_SERVER_URL = "https://api.backend.example";
    private static final String BACKEND_SERVER_DEV_URL = "https://dev-api.backend.example";
    private static final String BACKEND_SERVER_STG_URL = "https://stg-api.backend.example";
    private static final String BACKEND_SERVER_QA_URL = "https://qa-api.backend.example";

    /**
     * Download JSON data of menu from backend server.
     *
     * @param param Menu data parameters.
     * @return Response code and JSON text.
     */
    public BackendHttpResponseData downloadMenuDataJson(final BackendMenuDataParam param) {
        return getJsonTextFromBackendServer(createMenuDataUrl(param));
    }

    /**
     * Download JSON data of information from backend server.
     *
     * @param param Information data parameters.
     * @return Response code and JSON text.
     */
    public BackendHttpResponseData downloadInformationJson(final BackendInfoParam param) {
        return getJsonTextFromBackendServer(createInformationUrl(param));
    }

    /**
     * Always returns a non-null object. mHttpResponseCode stays 0 if the request fails before a
     * status is read. mJsonText is set only when the status is 200 and the whole body is read
     * without error.
     */
    private BackendHttpResponseData getJsonTextFromBackendServer(String url) {
        BackendHttpResponseData response = new BackendHttpResponseData(null, 0);
        InputStreamReader streamReader = null;
        HttpURLConnection connection = null;

        try {
            URL httpURL = new URL(url);
            connection = (HttpURLConnection)httpURL.openConnection();

            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("x-api-key", getBackendServerApiKey());

            // Connect and read each wait up to 30 seconds; going past either limit ends up in the
            // SocketTimeoutException branch, which reports Error201.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.connect();

            int responseCode = connection.getResponseCode();
            // The status is stored before the body is read, so a caller still sees 200 even if
            // reading the body then throws and mJsonText ends as null.
            response.mHttpResponseCode = responseCode;

            EpLog.d("getJsonFromBackend responseCode : " + responseCode + " , url : " + connection.getURL().toString());
            if (responseCode == HttpURLConnection.HTTP_OK) {
                streamReader = new InputStreamReader(connection.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(streamReader);
                StringBuilder buff = new StringBuilder();
                String line;
                // readLine drops line breaks, so a body sent as three lines "{", "\"a\":1", "}" is
                // joined as {"a":1}. For JSON this is harmless, because the breaks can only sit
                // between tokens.
                while ((line = bufferedReader.readLine()) != null) {
                    buff.append(line);
                }
                response.mJsonText = buff.toString();
            } else {
                // A non-200 status is reported as Error206 and returns at once with null text. The
                // finally block below still runs before the return completes.
                ManualInjector.getAnalyticsInstance().sendMenuDataLog(ManualInjector.getMenuDataErrorModel(SetUpResult.Error206, BackendCommonUtility.getPublishDateMenuData()));
                return response;
            }

        } catch (SocketTimeoutException exception) {
            EpLog.e("Download failed: timeout", exception);
            // Failure kinds map to analytics codes: timeout is Error201, unknown host, no route or
            // refused connection is Error202, and any other IO or argument error is Error203.
            ManualInjector.getAnalyticsInstance().sendMenuDataLog(ManualInjector.getMenuDataErrorModel(SetUpResult.Error201, BackendCommonUtility.getPublishDateMenuData()));
            response.mJsonText = null;
        } catch (UnknownHostException | NoRouteToHostException | ConnectException e) {
            EpLog.e("Download failed: no internet", e);
            ManualInjector.getAnalyticsInstance().sendMenuDataLog(ManualInjector.getMenuDataErrorModel(SetUpResult.Error202, BackendCommonUtility.getPublishDateMenuData()));
            response.mJsonText = null;
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a request header value (the API key) that can't be sent
            EpLog.e("Download failed: other IO exception", e);
            ManualInjector.getAnalyticsInstance().sendMenuDataLog(ManualInjector.getMenuDataErrorModel(SetUpResult.Error203, BackendCommonUtility.getPublishDateMenuData()));
            response.mJsonText = null;
        } finally {
            // Runs on every path, including the early return. It releases the connection and any
            // error stream, then closes the body reader if one was opened. A failure while closing
            // is only printed.
            if (connection != null) {
                try {
                    connection.disconnect();
                    if (connection.getErrorStream() != null) {
                        connection.getErrorStream().close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (streamReader != null) {
                try {
                    streamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    /**
     * Both device fields are added only when non-null and non-empty. For example, with deviceId ""
     * and deviceFirmwareVer "1" the query ends in "&boot_type=...&device_firm_ver=1" and has no
     * device_id key.
     */
    private String createInformationUrl(final BackendInfoParam param) {
        String urlQuery = "";
        LinkedHashMap<String, String> mapPair = new LinkedHashMap<>();

        mapPair.put(APPLICATION_ID, param.applicationId);
        mapPair.put(APPLICATION_VER, param.applicationVer);
        mapPair.put(LANGUAGE, param.language);
        mapPair.put(LANGUAGE_TAG, param.languageTag);
        mapPair.put(DESTINATION, param.destination);
        mapPair.put(CLIENT_OS, param.clientOS);
        mapPair.put(CLIENT_OS_VER, param.clientOSVer);
        mapPair.put(BOOT_TYPE, param.bootType);
        if ( (param.deviceId != null) && (!(param.deviceId.isEmpty())) ) {
            mapPair.put(DEVICE_ID, param.deviceId);
        }
        if ( (param.deviceFirmwareVer != null) && (!(param.deviceFirmwareVer.isEmpty())) ) {
            mapPair.put(DEVICE_FIRM_VER, param.deviceFirmwareVer);
        }

        urlQuery = createUrlQuery(mapPair);

        return getBackendServerUrl() + INFORMATION + urlQuery;
    }

    /**
     * Gives the base URL + "/1.0/devices/smartpanel" + "?publish_date=" and the param's
     * publishDate value.
     */
    private String createMenuDataUrl(final BackendMenuDataParam param) {
        String urlQuery = "";
        String menuId = BASE_APPLICATION_ID;
        LinkedHashMap<String, String> mapPair = new LinkedHashMap<>();

        mapPair.put("publish_date", param.publishDate);

        urlQuery = createUrlQuery(mapPair);
        return getBackendServerUrl() + "/1.0/devices/" + menuId + urlQuery;
    }

    /**
     * Joins the entries in insertion order as key=value pairs with "&" and puts "?" in front. For
     * example, {a=1, b=2} gives "?a=1&b=2", and a null or empty map gives "" with no "?".
     */
    private String createUrlQuery(LinkedHashMap<String, String> mapPair) {
        String urlQuery = "";

        if (mapPair != null) {
            for (Map.Entry<String, String> pair : mapPair.entrySet()) {
                if (urlQuery.isEmpty()) {
                    urlQuery = urlQuery + pair.getKey() + "=" + pair.getValue();
                } else {
                    urlQuery = urlQuery + "&" + pair.getKey() + "=" + pair.getValue();
                }
            }
        }

        if (!urlQuery.isEmpty()) {
            urlQuery = "?" + urlQuery;
        }
        return urlQuery;
    }

    private String getBackendServerUrl() {
        // Always true in this build, so the production server is used.
        if ("FC".equals("FC")) {
            return BACKEND_SERVER_URL;
        }
        String key = getPreferenceBackendServerValue();
        String url;
        switch (key) {
            case PREFERENCE_BACKEND_SERVER_DEVELOP:
                url = BACKEND_SERVER_DEV_URL;
                break;
            case PREFERENCE_BACKEND_SERVER_STAGING:
                url = BACKEND_SERVER_STG_URL;
                break;
            case PREFERENCE_BACKEND_SERVER_QA:
            default:
                url = BACKEND_SERVER_QA_URL;
                break;
        }
        return url;
    }

    /**
     * Decodes on every call. The result goes straight into a request header, where a value that
     * can't be sent raises the IllegalArgumentException caught in the fetch routine.
     */
    private String getBackendServerApiKey() {
        return new String(Base64.decode(BACKEND_IPRINT_API_KEY, Base64.DEFAULT));
    }

    /**
     * Get Preference key.
     *
     * @return key value
     */
    private String getPreferenceBackendServerValue() {
        // Reads the app's default shared preferences. When nothing is saved under the key, it
        // falls back to the Develop name.
        IprintApplication application = IprintApplication.getInstance();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(application);
        String key = sharedPref.getString(PREFERENCE_BACKEND_SERVER_KEY, null);

        if (key == null) {
            key = PREFERENCE_BACKEND_SERVER_DEVELOP;
        }
        return key;
    }
}
