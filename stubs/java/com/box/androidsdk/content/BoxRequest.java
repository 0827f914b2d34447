package com.box.androidsdk.content;

/** Stand-in for the Box Android SDK (not served): a request to the service, sent at once. */
public interface BoxRequest<T> {
    T send() throws BoxException;
}
