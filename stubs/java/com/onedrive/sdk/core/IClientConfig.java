package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.IAuthenticator;

/** Stand-in for the OneDrive SDK (not served): how a client signs in. */
public interface IClientConfig {
    IAuthenticator getAuthenticator();
}
