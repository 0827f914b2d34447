package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxError;

/** Stand-in for the Box Android SDK (not served): a failed request, with the service's error if it sent one. */
public class BoxException extends Exception {
    private final BoxError mError;

    public BoxException(String message) {
        this(message, null);
    }

    public BoxException(String message, BoxError error) {
        super(message);
        mError = error;
    }

    public BoxError getAsBoxError() {
        return mError;
    }
}
