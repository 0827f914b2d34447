/*
 * Finds the logger server's base URL, sends GET or POST requests to it, and turns its replies into
 * LoggerServerResponse objects. The base URL comes from a GET to a query server whose 301/302
 * reply carries the real address in its Location header. The constructor picks that query server
 * from an integer in the application's metadata. Every request opens its own HttpURLConnection
 * with 10-second timeouts and no automatic redirects, and disconnects it in a finally block. I/O
 * failures become LoggerServerException messages starting with "CommError", and unexpected replies
 * become messages starting with "UnknownError".
 */
package com.epson.iprint.prtlogger2;

import com.epson.cameracopy.device.Log;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoggerServerAccess {


	static final String GOEPSON_META_KEYNAME = ".queryserver";
	static final String GOEPSON_QUERY_SERVER_PRD = "http://go.vendor.example/redirect.aspx?LG2=JA&CN2=JP&CTI=24&OSC=ARD";
	static final String GOEPSON_QUERY_SERVER_STG = "http://go.vendor.example/redirect.aspx?LG2=JA&CN2=SO&CTI=24&OSC=ARD";

	String queryServer = "";
	private static final String LOCATION = "Location";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String REQUEST_POST = "POST";
	private static final String REQUEST_GET = "GET";
	static final String POST_CONTET_TYPE = "application/x-unknown";
	static final String LOGGERAPI_STATUS = "status";
	static final String LOGGERAPI_USER_REGIST = "user_registration";
	static final String LOGGERAPI_UPLOAD_DATA = "upload_data";
	private static final String GOEPSON_ERR_URL = "http://www.vendor.example";

	Context context;

	private static final String TAG = "LoggerServerAccess";

	public LoggerServerAccess(Context context){
		this.context  = context;
		int env=-1;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);

			// The metadata key is this class's package name plus the suffix, which gives
			// "com.epson.iprint.prtlogger2.queryserver".
			String key = getClass().getPackage().getName() + GOEPSON_META_KEYNAME;
			// When the key is absent, getInt returns the passed default, so env stays -1.
			env = info.metaData.getInt(key, env);


		} catch (PackageManager.NameNotFoundException e) {
			env = -1;
		}
		// Only the value 1 selects staging; 0, -1 and any other value fall back to production.
		switch (env) {
			case 0:
				queryServer = GOEPSON_QUERY_SERVER_PRD;
				break;
			case 1:
				queryServer = GOEPSON_QUERY_SERVER_STG;
				break;
			default:
				queryServer = GOEPSON_QUERY_SERVER_PRD;
				break;
		}

	}

	/**
	 * Both timeouts are in milliseconds and are applied by connect to every request.
	 */
	private int connectionTimeout = 10000;
	private int readTimeout = 10000;

	/**
	 * Builds and configures the connection but does not open it, so callers can still set the
	 * request method before calling connect(). Redirects are turned off so getLoggerServerUrl can
	 * read the Location header itself instead of being taken to the target.
	 */
	HttpURLConnection connect(String server_uri)throws IOException{

		URL url = new URL(server_uri);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(connectionTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setInstanceFollowRedirects(false);
		return connection;
	}

	public void disconnect(HttpURLConnection connection){
		if(null != connection){connection.disconnect();}
	}

	String getLoggerServerUrl() throws LoggerServerException{
		HttpURLConnection connection = null;
		String mainUrl = null;
		try {
			connection = connect(queryServer);
			connection.setRequestMethod(REQUEST_GET);

			connection.connect();
			// Only a redirect is a valid answer; a 200 or any other code leaves mainUrl null,
			// which leads to the exception below.
			switch (connection.getResponseCode()) {
				case 301:
				case 302:
					mainUrl = connection.getHeaderField(LOCATION);
					break;
				default:
					Log.e(TAG, "Error at handleResponse. status="+connection.getResponseCode());
					mainUrl = null;
					break;
			}
			if(null==mainUrl){
				Log.e(TAG, "Error at getLoggerServerUrl. No Location Header");
				throw new LoggerServerException("UnknownErrorGoEpson");
			}else if(mainUrl.startsWith(GOEPSON_ERR_URL)){
				Log.e(TAG, "Error at getLoggerServerUrl. Return Default URL");
				throw new LoggerServerException("UnknownErrorGoEpson");
			}
		} catch (IOException e) {
			Log.e(TAG, "Error at getLoggerServerUrl :" + e.getMessage());
			throw new LoggerServerException("CommErrorGoEpson", e);
		} finally{
			if(null != connection) disconnect(connection);
		}


		return mainUrl;
	}

	public String getUrlStatus() throws LoggerServerException{
		return getLoggerServerUrl() + LOGGERAPI_STATUS;
	}

	public String getUrlUserRegist() throws LoggerServerException{
		return getLoggerServerUrl() + LOGGERAPI_USER_REGIST;
	}

	public String getUrlUploadData() throws LoggerServerException{
		return getLoggerServerUrl() + LOGGERAPI_UPLOAD_DATA;
	}


	public LoggerServerResponse post(String server_uri, byte[] postData) throws LoggerServerException{
		HttpURLConnection connection = null;
		DataOutputStream os = null;
		LoggerServerResponse response;
		try {
			connection = connect(server_uri);
			connection.setRequestMethod(REQUEST_POST);
			connection.setDoOutput(true);
			connection.setRequestProperty(CONTENT_TYPE, POST_CONTET_TYPE);


			// The body is staged in a buffer sized to the payload and then copied to the
			// connection's output stream once the connection is open.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(postData.length);
			bos.write(postData);
			connection.connect();
			os = new DataOutputStream(connection.getOutputStream());
			bos.writeTo(os);
			os.flush();
			// A null result means the status was not 200 or the body could not be read, and the
			// caller sees it as an unknown logger error.
			response = handleResponse(connection);
			if(null==response){
				Log.e(TAG, "Error at get. Unexpected response");
				throw new LoggerServerException("UnknownErrorLogger");
			}

		} catch (IOException e) {
			Log.e(TAG, "Error at post :" + e.getMessage());
			throw new LoggerServerException("CommErrorLogger", e);
		} finally{
			if(null != os) try {os.close();	} catch (IOException e) {}
			if(null != connection) connection.disconnect();
		}
		return response;
	}

	public LoggerServerResponse get(String server_uri) throws LoggerServerException{

		HttpURLConnection connection = null;
		LoggerServerResponse response;
		try {
			connection = connect(server_uri);
			connection.setRequestMethod(REQUEST_GET);

			connection.connect();
			response = handleResponse(connection);
			if(null==response){
				Log.e(TAG, "Error at get. Unexpected response");
				throw new LoggerServerException("UnknownErrorLogger");
			}

		} catch (IOException e) {
			Log.e(TAG, "Error at get :" + e.getMessage());
			throw new LoggerServerException("CommErrorLogger", e);
		} finally{
			if(null != connection) connection.disconnect();
		}
		return response;
	}

	/**
	 * Only HTTP 200 is parsed. Its first body line becomes the status and its second the status
	 * code, and a body with fewer lines leaves those fields null. A read error is logged and falls
	 * through, so the method returns null.
	 */
	LoggerServerResponse handleResponse(HttpURLConnection connection) throws IOException{

		switch (connection.getResponseCode()) {
			case HttpURLConnection.HTTP_OK:
				LoggerServerResponse retdata= null;
				InputStream in = null;
				BufferedReader br = null;
				String status = null;
				String statuscode = null;
				try {
					in = connection.getInputStream();
					br = new BufferedReader(new InputStreamReader(in));
					status = br.readLine();
					statuscode = br.readLine();
					retdata = new LoggerServerResponse(status,statuscode);
				} catch (IOException e) {
					Log.e(TAG, "Error at parseLoggerResponse. Unexpected response status=" + status + " statusCode=" + statuscode +":" + e.getMessage());
				} finally {
					if(null != br) try {br.close(); } catch (IOException e) {}
					if(null != in) try {in.close(); } catch (IOException e) {}
				}
				if(null != retdata) return retdata;
				break;
			default:
				break;
		}
		// Reached both for non-200 codes and for a 200 whose body failed to read.
		Log.e(TAG, "Error at handleResponse. status=" + connection.getResponseCode());
		return null;
	}
}
