package com.onedrive.sdk.extensions;

/** Stand-in for the OneDrive SDK (not served): the drive and its free space. */
public class Drive {
    public Quota quota;

    public static class Quota {
        public Long remaining;
    }
}
