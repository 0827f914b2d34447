package com.epson.iprint.storage.gdrivev3;

import android.app.Activity;
import android.content.Intent;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequestInitializer;

import java.net.URI;
import java.util.function.Consumer;

import standin.DriveServer;

/**
 * Stand-in for the Drive authorization of the app's Google sign-in: grants Drive access to the signed-in local
 * account (see GoogleSignIn) without a consent screen. The Drive requests it initializes go to the stand-in Drive
 * server on this machine (standin.DriveServer) instead of Google's.
 */
public class GoogleDriveAccess {
    private static volatile boolean sAuthorized;

    public static boolean isAuthorized() {
        return sAuthorized;
    }

    static void revoke() {
        sAuthorized = false;
    }

    /** Grants Drive access to the signed-in account: onSuccess with its name, onError when nobody is signed in. */
    public static void getGDriveAccess(Activity activity, Consumer<String> onSuccess, Consumer<String> onError) {
        String account = GoogleSignIn.getAccount(activity);
        if (account == null) {
            onError.accept("not signed in");
            return;
        }
        sAuthorized = true;
        onSuccess.accept(account);
    }

    /** The stand-in shows no authorization screen, so no result ever comes back to extract. */
    public static void extractResult(Activity activity, Intent data) {
    }

    /** Requests time out after timeoutMillis and are sent to the stand-in Drive server. */
    public static HttpRequestInitializer getHttpRequestInitializer(int timeoutMillis) {
        URI server = URI.create(DriveServer.url());
        return request -> request.setConnectTimeout(timeoutMillis).setReadTimeout(timeoutMillis)
                .setInterceptor(r -> {
                    GenericUrl url = r.getUrl();
                    url.setScheme(server.getScheme());
                    url.setHost(server.getHost());
                    url.setPort(server.getPort());
                });
    }
}
