package com.epson.iprint.storage.gdrivev3;

import android.content.Context;

import java.util.function.Consumer;

/**
 * Stand-in for the app's Google sign-in (Google's sign-in service can't be had here): one local account, named by
 * the setting standin.google.account (default "user@localhost"), is signed in at once. An empty setting means
 * the device has no account, and sign-in fails.
 */
public class GoogleSignIn {
    private static final String PREFS = "standin_google_sign_in";

    /** Calls onSuccess with the account name, or onError with the reason. */
    public static void signIn(Context context, Consumer<String> onSuccess, Consumer<String> onError) {
        String account = System.getProperty("standin.google.account", "user@localhost");
        if (account.isEmpty()) {
            onError.accept("no account");
            return;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("account", account).apply();
        onSuccess.accept(account);
    }

    /** The signed-in account, or null. */
    static String getAccount(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("account", null);
    }

    /** Signs out: forgets the account and the Drive access granted to it. */
    public static void clearCredentialPrefs(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        GoogleDriveAccess.revoke();
    }
}
