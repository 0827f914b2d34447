package com.onedrive.sdk.authentication;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

import java.util.UUID;

/**
 * Stand-in for the OneDrive SDK's Microsoft account sign-in (Microsoft's sign-in service can't be
 * had here): the account named by the setting standin.onedrive.account (default "user@localhost")
 * is signed in at once, with a new access token that holds until sign-out; an empty setting means
 * sign-in fails. The app gives its client id and scopes, which the stand-in does not need.
 */
public abstract class MSAAuthenticator implements IAuthenticator {
    private static volatile Account sAccount;

    public abstract String getClientId();

    public abstract String[] getScopes();

    /** Signs the account in; a ClientException when there is none. */
    public IAccountInfo login() {
        String account = System.getProperty("standin.onedrive.account", "user@localhost");
        if (account.isEmpty()) {
            throw new ClientException("no account", null);
        }
        sAccount = new Account(UUID.randomUUID().toString());
        return sAccount;
    }

    @Override
    public IAccountInfo getAccountInfo() {
        return sAccount;
    }

    @Override
    public void logout(ICallback<Void> callback) {
        if (sAccount != null) {
            sAccount.mExpired = true;
        }
        sAccount = null;
        callback.success(null);
    }

    private static class Account implements IAccountInfo {
        private final String mToken;
        private volatile boolean mExpired;

        Account(String token) {
            mToken = token;
        }

        @Override
        public String getAccessToken() {
            return mToken;
        }

        @Override
        public boolean isExpired() {
            return mExpired;
        }
    }
}
