package com.garrebex.mypocketsdk.common;

import com.garrebex.mypocketsdk.ApiClientException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import standin.MyPocketService;

/**
 * Stand-in for the missing part of the MyPocket SDK: one request to the service (here the stand-in
 * standin.MyPocketService). send() runs it in the background and tells the callback its end.
 */
public class Request {
    private final RequestCallback mCallback;
    private final String mToken;
    private String mMethod;
    private String mPath;
    private String mUploadFilePath;
    private final Map<String, String> mParams = new HashMap<>();
    private final Map<String, String> mHeaders = new HashMap<>();
    private final JSONObject mJson = new JSONObject();
    private volatile boolean mCancelled;

    public Request(RequestCallback callback, String token) {
        mCallback = callback;
        mToken = token;
    }

    public void setRequestMethod(String method) {
        mMethod = method;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public void addParam(String name, Object value) {
        mParams.put(name, String.valueOf(value));
    }

    public void addJsonParam(String name, Object value) {
        try {
            mJson.put(name, JSONObject.wrap(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void addHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    public void setUploadFilePath(String path) {
        mUploadFilePath = path;
    }

    public Request send() throws ApiClientException {
        if (mMethod == null || mPath == null) {
            throw new ApiClientException("no method or path");
        }
        new Thread(() -> {
            Response response = MyPocketService.handle(mMethod, mPath, mToken, mParams, mHeaders, mJson, mUploadFilePath);
            if (mCancelled) {
                mCallback.onCancelled();
            } else if (response.getResponseCode() / 100 == 2) {
                mCallback.onSuccess(response);
            } else {
                mCallback.onFailure(response);
            }
        }, "mypocket-request").start();
        return this;
    }

    public void cancel() {
        mCancelled = true;
    }
}
