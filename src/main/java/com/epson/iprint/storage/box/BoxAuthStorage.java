/*
 * Persists the Box SDK's authentication state in the shared StorageSecureStore, serving as the
 * AuthStorage that BoxNetClient installs into BoxAuthentication. The map of user id to
 * BoxAuthenticationInfo is written as one JSON object under a single key and rebuilt from that key
 * on load. The last-authenticated user id is kept under its own key, and BoxNetClient.isSignedIn
 * depends on it. The SDK calls the overrides, while deleteOldData is called directly when the
 * client is built to revoke three other keys.
 */
package com.epson.iprint.storage.box;

import android.content.Context;

import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.models.BoxEntity;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.epson.iprint.storage.StorageSecureStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * 認証情報永続化
 * {@code SecureStore} 実装。
 *
 *
 */
public class BoxAuthStorage extends BoxAuthentication.AuthStorage {

    /**
     * Single store key that holds the whole JSON-serialized auth map; store, clear and load must
     * all use this same key.
     */
    private static final String SECURE_STORE_KEY = "FolderViewer.BOXNET_AUTO_INFO_V4";


    @Override
    protected void storeAuthInfoMap(Map<String, BoxAuthentication.BoxAuthenticationInfo> map, Context context) {

        // Each map entry becomes one property of this object, keyed by user id, with the info's
        // own JSON object as its value. An empty map yields an empty object, which is still
        // written.
        JsonObject authMapJson = new JsonObject();
        for (Map.Entry<String, BoxAuthentication.BoxAuthenticationInfo> authEntity : map.entrySet()) {
            authMapJson.add(authEntity.getKey(), authEntity.getValue().toJsonObject());
        }
        BoxEntity boxEntity = new BoxEntity(authMapJson);

        StorageSecureStore secureStore = StorageSecureStore.getSharedSecureStore();
        // OVERWRITE_IF_EXIST replaces the previous map as a whole, so entries absent from the
        // given map are dropped from storage.
        secureStore.put(SECURE_STORE_KEY, boxEntity.toJson(), StorageSecureStore.EXEC_MODE.OVERWRITE_IF_EXIST);
    }

    @Override
    protected void clearAuthInfoMap(Context context) {
        StorageSecureStore secureStore = StorageSecureStore.getSharedSecureStore();
        secureStore.revoke(SECURE_STORE_KEY);
    }


    @Override
    protected void storeLastAuthenticatedUserId(String userId, Context context) {

        StorageSecureStore secureStore = StorageSecureStore.getSharedSecureStore();
        // A null or empty id revokes the stored key instead of storing an empty value.
        if(userId != null && ! userId.isEmpty()) {
            secureStore.put("FolderViewer.BOXNET_LAST_USER_ID", userId, StorageSecureStore.EXEC_MODE.OVERWRITE_IF_EXIST);
        } else {
            secureStore.revoke("FolderViewer.BOXNET_LAST_USER_ID");
        }
    }


    @Override
    protected String getLastAuthentictedUserId(Context context) {
        StorageSecureStore secureStore = StorageSecureStore.getSharedSecureStore();
        return secureStore.fetch("FolderViewer.BOXNET_LAST_USER_ID");
    }


    @Override
    protected ConcurrentHashMap<String, BoxAuthentication.BoxAuthenticationInfo> loadAuthInfoMap(Context context) {

        ConcurrentHashMap<String, BoxAuthentication.BoxAuthenticationInfo> map = new ConcurrentHashMap<>();
        StorageSecureStore secureStore = StorageSecureStore.getSharedSecureStore();
        String boxInfo = secureStore.fetch(SECURE_STORE_KEY);
        // No stored entry yields an empty map rather than null. An empty string is treated the
        // same way by the length check below.
        if (boxInfo == null) {
            return map;
        }

        if (boxInfo.length() > 0) {
            BoxEntity boxEntity = new BoxEntity();
            boxEntity.createFromJson(boxInfo);
            for (String key : boxEntity.getPropertiesKeySet()) {
                BoxAuthentication.BoxAuthenticationInfo authInfo = null;
                JsonValue jsonValue = boxEntity.getPropertyValue(key);
                // A value may be either a JSON string or a nested object, so both forms are
                // parsed. storeAuthInfoMap writes the object form.
                if (jsonValue.isString()) {
                    authInfo = new BoxAuthentication.BoxAuthenticationInfo();
                    authInfo.createFromJson(jsonValue.asString());
                } else if (jsonValue.isObject()) {
                    authInfo = new BoxAuthentication.BoxAuthenticationInfo();
                    authInfo.createFromJson(jsonValue.asObject());
                }
                map.put(key, authInfo);
            }
        }
        return map;
    }

    /**
     * 旧データ削除（SDK置き換え前のもの）
     */
    public static void deleteOldData() {
        StorageSecureStore secureStore = StorageSecureStore.getSharedSecureStore();
        secureStore.revoke("FolderViewer.BOXNET_TOKEN");
        secureStore.revoke("FolderViewer.BOXNET_USERNAME");
        secureStore.revoke("FolderViewer.BOXNET_PASSWORD");
    }

}
