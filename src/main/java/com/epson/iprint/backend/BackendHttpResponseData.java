/*
 * Holds one download's HTTP status code and body text. The text is null when no body was read.
 */
package com.epson.iprint.backend;

public class BackendHttpResponseData {
    public String mJsonText;
    public int mHttpResponseCode;

    public BackendHttpResponseData(String mJsonText, int mHttpResponseCode) {
        this.mJsonText = mJsonText;
        this.mHttpResponseCode = mHttpResponseCode;
    }
}
