package com.onedrive.sdk.core;

/** Stand-in for the OneDrive SDK (not served): a request that failed. */
public class ClientException extends RuntimeException {
    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
