package com.onedrive.sdk.authentication;

/** Stand-in for the OneDrive SDK (not served): the signed-in account. */
public interface IAccountInfo {
    String getAccessToken();

    boolean isExpired();
}
