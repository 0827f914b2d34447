package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.IAuthenticator;

/** Stand-in for the OneDrive SDK (not served): a client configuration with its authenticator. */
public class DefaultClientConfig implements IClientConfig {
    private final IAuthenticator mAuthenticator;

    private DefaultClientConfig(IAuthenticator authenticator) {
        mAuthenticator = authenticator;
    }

    public static IClientConfig createWithAuthenticator(IAuthenticator authenticator) {
        return new DefaultClientConfig(authenticator);
    }

    @Override
    public IAuthenticator getAuthenticator() {
        return mAuthenticator;
    }
}
