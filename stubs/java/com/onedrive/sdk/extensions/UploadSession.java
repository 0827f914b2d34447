package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.ChunkedUploadProvider;

import java.io.File;
import java.io.InputStream;

/** Stand-in for the OneDrive SDK (not served): an upload to one path of the drive. */
public class UploadSession {
    private final File mTarget;

    UploadSession(File target) {
        mTarget = target;
    }

    public <T> ChunkedUploadProvider<T> createUploadProvider(IOneDriveClient client, InputStream stream, int size, Class<T> type) {
        return new ChunkedUploadProvider<>(mTarget, stream, size, type);
    }
}
