package com.onedrive.sdk.extensions;

import android.app.Activity;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.IClientConfig;

/** Stand-in for the OneDrive SDK (not served): the client, built once its account is signed in. */
public class OneDriveClient implements IOneDriveClient {
    private final IAuthenticator mAuthenticator;

    private OneDriveClient(IAuthenticator authenticator) {
        mAuthenticator = authenticator;
    }

    @Override
    public OneDriveService.DriveRequestBuilder getDrive() {
        return new OneDriveService.DriveRequestBuilder(this);
    }

    @Override
    public IAuthenticator getAuthenticator() {
        return mAuthenticator;
    }

    public static class Builder {
        private IClientConfig mConfig;

        public Builder fromConfig(IClientConfig config) {
            mConfig = config;
            return this;
        }

        /** Signs in (see MSAAuthenticator); the callback runs on the main thread. */
        public void loginAndBuildClient(Activity activity, ICallback<IOneDriveClient> callback) {
            IAuthenticator authenticator = mConfig.getAuthenticator();
            OneDriveService.async(() -> {
                ((MSAAuthenticator) authenticator).login();
                return new OneDriveClient(authenticator);
            }, callback);
        }
    }
}
