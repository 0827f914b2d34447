package com.onedrive.sdk.extensions;

/** Stand-in for the OneDrive SDK (not served): what an upload session is opened with. */
public class ChunkedUploadSessionDescriptor {
}
