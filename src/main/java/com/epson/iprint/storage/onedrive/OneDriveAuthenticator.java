/*
 * Builds a signed-in OneDrive client through the OneDrive SDK's Microsoft account login and
 * reports the result to one listener. getOneDriveClient wraps an MSAAuthenticator in a default
 * client config and starts the SDK login. The authenticator's client id comes from
 * SecureKeyStore.getApiKeyD, and its scopes ask for read-write and offline access. On success the
 * account info goes to OneDriveClient.saveToken before the listener is told. On failure the
 * listener gets null, so callers treat null as a failed sign-in.
 */
package com.epson.iprint.storage.onedrive;

import android.app.Activity;
import android.content.Context;

import com.epson.iprint.storage.SecureKeyStore;
import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.IOneDriveClient;

public class OneDriveAuthenticator {
    protected final static String TAG = "OneDriveAuthenticator";

    /**
     * Receives the built client, or null when login failed.
     */
    public interface OnOneDriveAuthenticatorListener {
        void onNotifyOneDriveClient(IOneDriveClient onedriveClient);
    }
    public static void getOneDriveClient(final Activity context, final OnOneDriveAuthenticatorListener callback) {
        final IClientConfig config = DefaultClientConfig.createWithAuthenticator(getMSAAuthenticator(context));

        new com.onedrive.sdk.extensions.OneDriveClient
                .Builder()
                .fromConfig(config)
                .loginAndBuildClient(context, new ICallback<IOneDriveClient>() {
                    @Override
                    public void success(final IOneDriveClient result) {
                        // The result and its authenticator are each null-checked. A missing
                        // authenticator only skips saving the token, and the listener is still
                        // called with the result.
                        if(result!=null){
                            IAuthenticator accountInfo = result.getAuthenticator();
                            if(accountInfo!=null)
                                OneDriveClient.saveToken(accountInfo.getAccountInfo());
                        }
                        // The listener may be null; login still runs and the token is still saved.
                        if (callback != null) {
                            callback.onNotifyOneDriveClient(result);
                        }
                    }
                    @Override
                    public void failure(final ClientException error) {
                        error.printStackTrace();
                        if (callback != null) {
                            callback.onNotifyOneDriveClient(null);
                        }
                    }
                });

    }
    /**
     * getClientId reads the key store again each time it is called, using the context captured
     * here.
     */
    private static MSAAuthenticator getMSAAuthenticator(final Context context){
        return new MSAAuthenticator() {
            @Override
            public String getClientId() {
                return getMicrosoftAccountForOneDrive(context);
            }

            @Override
            public String[] getScopes() {
                // "offline_access" is the Microsoft scope that lets the sign-in be renewed without
                // prompting the user again.
                return new String[] { "onedrive.readwrite", "offline_access"  };
            }

        };
    }
    private static String getMicrosoftAccountForOneDrive(Context context) {
        SecureKeyStore keyStore = new SecureKeyStore();
        return keyStore.getApiKeyD(context);
    }
}
