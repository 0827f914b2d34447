package com.box.androidsdk.content.auth;

import android.content.Context;

import com.box.androidsdk.content.models.BoxJsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Box Android SDK (not served): keeps the signed-in accounts through the app's
 * AuthStorage (see BoxSession for the stand-in sign-in).
 */
public class BoxAuthentication {
    private static final BoxAuthentication INSTANCE = new BoxAuthentication();
    /**
     * Stays null until setAuthStorage is called, and until then getLastAuthenticatedUserId reports
     * nobody signed in. The SDK's BoxAuthentication instead falls back to its own AuthStorage kept
     * in SharedPreferences.
     */
    private AuthStorage mStorage;

    public static BoxAuthentication getInstance() {
        return INSTANCE;
    }

    public void setAuthStorage(AuthStorage storage) {
        mStorage = storage;
    }

    public String getLastAuthenticatedUserId(Context context) {
        return mStorage == null ? null : mStorage.getLastAuthentictedUserId(context);
    }

    /**
     * Only stores the info. The SDK's BoxAuthentication also tells its registered AuthListeners
     * through onAuthCreated; this stub leaves that call to BoxSession.authenticate.
     */
    public void onAuthenticated(BoxAuthenticationInfo info, Context context) {
        Map<String, BoxAuthenticationInfo> map = mStorage.loadAuthInfoMap(context);
        map.put(info.getUserId(), info);
        mStorage.storeAuthInfoMap(map, context);
        mStorage.storeLastAuthenticatedUserId(info.getUserId(), context);
    }

    public void onLoggedOut(Context context) {
        mStorage.clearAuthInfoMap(context);
        mStorage.storeLastAuthenticatedUserId(null, context);
    }

    public interface AuthListener {
        void onRefreshed(BoxAuthenticationInfo info);

        void onAuthCreated(BoxAuthenticationInfo info);

        void onAuthFailure(BoxAuthenticationInfo info, Exception error);

        void onLoggedOut(BoxAuthenticationInfo info, Exception error);
    }

    /** Where the app keeps the accounts' sign-in data. */
    public static abstract class AuthStorage {
        protected abstract void storeAuthInfoMap(Map<String, BoxAuthenticationInfo> map, Context context);

        protected abstract void clearAuthInfoMap(Context context);

        protected abstract void storeLastAuthenticatedUserId(String userId, Context context);

        protected abstract String getLastAuthentictedUserId(Context context);

        protected abstract ConcurrentHashMap<String, BoxAuthenticationInfo> loadAuthInfoMap(Context context);
    }

    /** One account's sign-in data: its user id and access token. */
    public static class BoxAuthenticationInfo extends BoxJsonObject {
        public String getUserId() {
            return getString("user_id");
        }

        public void setUser(String userId, String accessToken) {
            mJson.set("user_id", userId).set("access_token", accessToken);
        }
    }
}
