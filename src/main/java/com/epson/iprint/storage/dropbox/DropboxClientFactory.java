/*
 * Keeps one process-wide Dropbox API client and one request configuration in static fields, each
 * built lazily and shared by the adapter, the storage client and sign-in. init builds the client
 * from a credential only when none exists yet, getClient hands it out or null, and deleteClient
 * drops it so that a later init can build a new one.
 */
package com.epson.iprint.storage.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientFactory {
    private static DbxClientV2 sDbxClient;
    private static DbxRequestConfig sDbxRequestConfig;
    private static final String CLIENT_IDENTIFIER = "Epson-iPrint/6.3";

    public static void init(DbxCredential dbxCredential) {
        // copy the credential with an expiry of -1
        DbxCredential immortal = new DbxCredential(dbxCredential.getAccessToken(),
                -1L,
                dbxCredential.getRefreshToken(),
                dbxCredential.getAppKey());
        // A client already in place wins, so a second init with another credential is ignored
        // until deleteClient clears the field.
        if (sDbxClient == null) {
            sDbxClient = new DbxClientV2(getRequestConfig(), immortal);
        }
    }

    /**
     * Get a DbxClientV2 instance that can be used to make Dropbox API calls.
     */
    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            return null;
        }

        return sDbxClient;
    }

    public static void deleteClient() {
        sDbxClient = null;
    }

    public static DbxRequestConfig getRequestConfig() {
        // Built once and reused, so the sign-in flow and every API call send the same client
        // identifier through the same OkHttp-based requestor.
        if (sDbxRequestConfig == null) {
            sDbxRequestConfig = DbxRequestConfig.newBuilder(CLIENT_IDENTIFIER)
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();
        }
        return sDbxRequestConfig;
    }
}
