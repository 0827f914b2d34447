package com.garrebex.mypocketsdk.common;

/** Stand-in for the missing part of the MyPocket SDK: hears how a request ends (on the request's thread). */
public class RequestCallback {
    public void onSuccess(Response response) {
    }

    public void onFailure(Response response) {
    }

    public void onCancelled() {
    }

    public void onProgress(long transferred, long total) {
    }

    public void onUploadProgress(long transferred, long total) {
    }
}
