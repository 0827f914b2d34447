package com.onedrive.sdk.authentication;

import com.onedrive.sdk.concurrency.ICallback;

/** Stand-in for the OneDrive SDK (not served): signs an account in and out. */
public interface IAuthenticator {
    IAccountInfo getAccountInfo();

    void logout(ICallback<Void> callback);
}
