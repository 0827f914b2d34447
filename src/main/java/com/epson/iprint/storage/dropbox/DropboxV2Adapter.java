/*
 * Connects the secure store with the client factory. The Dropbox credential is kept as a string
 * under one store key and parsed back into a DbxCredential to build the shared client. On sign-out
 * it is removed together with the client. Sign-in begins with startAuthentication; once the auth
 * flow returns, getCredentialAndInitClient saves the new credential, clears legacy keys and builds
 * the client.
 */
package com.epson.iprint.storage.dropbox;

import android.content.Context;

import com.dropbox.core.android.Auth;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.epson.iprint.storage.SecureKeyStore;
import com.epson.iprint.storage.StorageSecureStore;

public class DropboxV2Adapter {

    /**
     * Does nothing when no credential string is stored; otherwise hands the parsed credential to
     * the factory, which skips it if a client already exists.
     */
    public static void init(Context context) {
        String token = getSavedCredential(context);
        if (null != token) {
            try {
                DbxCredential dbxCredential = DbxCredential.Reader.readFully(token);
                DropboxClientFactory.init(dbxCredential);
            } catch (JsonReadException e) {
                e.printStackTrace();
                eraseOldData();
                clearToken(context);
            }
        }
    }

    public static void getCredentialAndInitClient(Context context) {
        DbxCredential toBeSaved = Auth.getDbxCredential();
        if (null != toBeSaved) {
            StorageSecureStore secureStore = StorageSecureStore.getSharedSecureStore();
            // Saved before the client is built, so the credential survives a restart and init can
            // later rebuild the client from this string form.
            secureStore.put("FolderViewer.DROPBOX_V2_TOKEN", toBeSaved.toString(), StorageSecureStore.EXEC_MODE.OVERWRITE_IF_EXIST);
            eraseOldData();
            DropboxClientFactory.init(toBeSaved);
        }
    }

    /**
     * Removes entries stored under older key names so that only the V2 token remains; called after
     * a new credential is saved and after a stored one fails to parse.
     */
    private static void eraseOldData() {
        StorageSecureStore secureStore = StorageSecureStore.getSharedSecureStore();
        String[] legacyKeys = {"FolderViewer.DROPBOX_ACCESS_KEY", "FolderViewer.DROPBOX_ACCESS_SECRET",
                "FolderViewer.ROPBOX_PASSWORD", "FolderViewer.DROPBOX_USERNAME"};
        for (String key : legacyKeys) {
            secureStore.revoke(key);
        }
    }

    public static boolean hasCredential(Context context) {
        // Only checks that a string is stored; it is neither parsed nor checked against the
        // service.
        String token = getSavedCredential(context);
        return null != token;
    }

    private static String getSavedCredential(Context context) {
        StorageSecureStore secureStore = StorageSecureStore.getSharedSecureStore();
        String token = secureStore.fetch("FolderViewer.DROPBOX_V2_TOKEN");
        return token;
    }

    public static void startAuthentication(Context context) {
        String appKey = new SecureKeyStore().getApiKeyA(context);
        Auth.startOAuth2PKCE(context, appKey, DropboxClientFactory.getRequestConfig());
    }

    public static DbxClientV2 getClient() {
        return DropboxClientFactory.getClient();
    }

    public static void clearToken(Context context) {
        StorageSecureStore secureStore = StorageSecureStore.getSharedSecureStore();
        secureStore.revoke("FolderViewer.DROPBOX_V2_TOKEN");
        DropboxClientFactory.deleteClient();
    }
}
