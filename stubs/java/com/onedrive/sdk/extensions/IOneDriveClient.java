package com.onedrive.sdk.extensions;

import com.onedrive.sdk.authentication.IAuthenticator;

/** Stand-in for the OneDrive SDK (not served): a signed-in client of the drive. */
public interface IOneDriveClient {
    OneDriveService.DriveRequestBuilder getDrive();

    IAuthenticator getAuthenticator();
}
