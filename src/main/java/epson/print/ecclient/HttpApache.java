/*
 * HTTP transport for the native client. Each call clears the previous response text and status,
 * runs one request on a fresh IAHttpClient, stores the body in mResString and the status in
 * mHttpRetCode, and returns 0, or -1100 on any exception. File upload and download also return -2
 * when a cancel is pending and -1100 for a status other than 200. cancel sets a volatile flag and
 * disconnects the client kept in mHttpClient, which HttpGet, HttpPost and PostFile set, and
 * resetCancel clears the flag so later file transfers can run.
 */
package epson.print.ecclient;

import epson.common.httpclient.IAHttpClient;
import epson.print.Util.EPLog;

import java.net.HttpURLConnection;
import java.net.URL;

public class HttpApache extends HttpAccess {
    /**
     * volatile, so a cancel made on another thread is seen by the thread about to start a
     * transfer.
     */
    private volatile boolean mCanceled = false;

    private IAHttpClient mHttpClient = null;

    public void setDisplay(DebugDisplay d) {
        mDisplay = d;
    }

    private void dispHttpRes(String res) {
        if (null != mDisplay) {
            mDisplay.addResText(res + "\n");
        }
        EPLog.v("epson_connect", res);
    }

    private void dispHttpCmd(URL apiUri) {
        if (null != mDisplay) {
            mDisplay.addResText("=> " + apiUri.toString() + "\n");
        }
        EPLog.v("epson_connect", apiUri.toString());
    }

    @Override
    public int HttpGet(String uri) {
        // Reset first, so a failed request leaves a null body and status 0 instead of the previous
        // request's values.
        mResString = null;
        mHttpRetCode = 0;

        dispHttpRes("[get]::" + uri);

        try {
            mHttpClient = new IAHttpClient();
            IAHttpClient.HttpGet httpGet = new IAHttpClient.HttpGet(uri);
            IAHttpClient.HttpResponse response = mHttpClient.execute(httpGet);

            mResString = response.getEntity().toString("UTF-8");
            // Any status code, errors included, still returns 0 here, so callers must check
            // mHttpRetCode.
            mHttpRetCode = response.getResponseCode();

            dispHttpRes("get return :: <" + mHttpRetCode + "> '" + mResString + "'\n");

        } catch (Exception ex) {
            EPLog.w("epson_connect", "error in HttpGet: " + ex.toString());
            return -1100;
        }
        return 0;
    }

    @Override
    public int HttpPost(String uri, String json) {
        mResString = null;
        mHttpRetCode = 0;

        dispHttpRes("[post]:: " + uri + " :: " + json);

        try {
            final IAHttpClient.HttpPost httpPost = new IAHttpClient.HttpPost(uri);
            mHttpClient = new IAHttpClient();

            // Chunking is turned off and the JSON is sent as UTF-8 bytes, matching the declared
            // encoding.
            httpPost.setChunked(false);
            httpPost.setContentType("application/json");
            httpPost.setContentEncoding("UTF-8");
            byte[] bytes = json.getBytes("UTF-8");
            httpPost.setEntity(bytes);

            IAHttpClient.HttpResponse resp =
                    mHttpClient.execute(httpPost);

            mResString = resp.getEntity().toString("UTF-8");
            mHttpRetCode = resp.getResponseCode();

            dispHttpRes("post return :: <" + mHttpRetCode + "> '" + mResString + "'\n");

        } catch (Exception ex) {
            EPLog.w("epson_connect", "error in HttpPost: " + ex.toString());
            return -1100;
        }
        return 0;
    }

    @Override
    public int PostFile(
            String uri,
            String apiKey,
            String contentType,
            String file,
            int dataSize,
            int requestSize
    ) {

        mResString = null;
        mHttpRetCode = 0;

        // The log labels dataSize as the offset into the file and requestSize as the byte count,
        // which is also the declared Content-Length.
        dispHttpRes("[post file]:: " + uri + " :: file: <" + file + "> offset: <" + dataSize + "> dataSize: <" + requestSize + ">");

        // Checked only before the request starts; a cancel during the transfer goes through
        // shutdown, which reaches this request because mHttpClient is assigned before execution.
        if (mCanceled) {
            return -2;
        }

        try {
            IAHttpClient.HttpResponse response;
            final IAHttpClient.HttpPost httpPost = new IAHttpClient.HttpPost(uri);
            httpPost.setEntityFile(file, dataSize, requestSize);
            httpPost.setContentType(contentType);
            httpPost.setContentLength(requestSize);
            mHttpClient = new IAHttpClient();
            response = mHttpClient.executeFile(httpPost);

            int status = response.getResponseCode();

            // A status other than 200 returns -1100 before the body is read, so mResString stays
            // null and mHttpRetCode stays 0.
            if (status != HttpURLConnection.HTTP_OK) {
                EPLog.w("epson_connect", "error in PostFile: status = <" + status + ">");
                return -1100;

            }

            mResString = response.getEntity().toString("UTF-8");
            mHttpRetCode = response.getResponseCode();

            dispHttpRes("post file return :: <" + mHttpRetCode + "> '" + mResString + "'\n");
        } catch (Exception ex) {
            EPLog.w("epson_connect", "exception in HttpPost: " + ex.toString());
            return -1100;
        }
        return 0;
    }

    @Override
    public int GetFile(String url, String file) {

        dispHttpRes("[get file]::" + url + " file <" + file + ">");

        mResString = null;
        mHttpRetCode = 0;
        if (mCanceled) {
            return -2;
        }
        try {
            // A local client is used and mHttpClient is left unchanged, so shutdown cannot
            // disconnect this download; cancel stops only downloads not yet started.
            IAHttpClient httpClient = new IAHttpClient();
            IAHttpClient.HttpGet httpGet = new IAHttpClient.HttpGet(url);
            httpGet.setEntityFile(file, 0, 0);
            IAHttpClient.HttpResponse response = httpClient.executeFile(httpGet);
            int status = response.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                EPLog.w("epson_connect", "error in HttpGet(): ");
                return -1100;
            }
            // On success only the status is stored, and mResString stays null.
            mHttpRetCode = response.getResponseCode();
            dispHttpRes("getFile return :: <" + mHttpRetCode + ">\n");

        } catch (Exception ex) {
            EPLog.w("epson_connect", "error in HttpGet: " + ex.toString());
            return -1100;
        }
        return 0;
    }

    @Override
    public void cancel() {
        EPLog.i("epson_connect", "cancel called()");
        mCanceled = true;
        shutdown();
    }

    @Override
    public void resetCancel() {
        mCanceled = false;
    }


    void shutdown() {
        // mHttpClient is read once into a local, so a reassignment from another thread between the
        // null check and disconnect cannot cause a NullPointerException.
        IAHttpClient httpClient = mHttpClient;
        if (httpClient != null) {
            httpClient.disconnect();
        }
    }


}
