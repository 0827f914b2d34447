/*
 * SkyDrive sign-in screen that uses the auth client shared by SkyDriveClient. onCreate fetches
 * that client, which may block for up to COMNICATION_TIMEOUT, then runs an interactive login with
 * the same SCOPES. A CONNECTED result is stored before the screen closes; any other status, an
 * auth error or a missing client closes it with the login error.
 */
package com.epson.iprint.storage.skydrive;

import android.os.Bundle;

import com.epson.iprint.storage.StorageSignInActivity;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import java.util.Arrays;

public class SkyDriveSignInActivity extends StorageSignInActivity {

    @Override
    public BasicSignIn getBasicSignIn() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LiveAuthClient authClient = SkyDriveClient.getAuthClient(this);

        if (authClient != null) {
            authClient.login(this, Arrays.asList(SkyDriveClient.SCOPES), new LiveAuthListener() {
                @Override
                public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                    if (status == LiveStatus.CONNECTED) {
                        // setSession saves the refresh token and builds the shared connect client
                        // that SkyDriveClient's browser, downloader and uploader use.
                        SkyDriveClient.setSession(session);
                        finish();
                    } else {
                        showLoginErrorAndFinish();
                    }
                }

                @Override
                public void onAuthError(LiveAuthException e, Object userState) {
                    showLoginErrorAndFinish();
                }
            });
        } else {
            showLoginErrorAndFinish();
        }
    }
}
