package com.onedrive.sdk.concurrency;

/** Stand-in for the OneDrive SDK (not served): the result of an upload, and its progress. */
public interface IProgressCallback<T> extends ICallback<T> {
    void progress(long current, long max);
}
