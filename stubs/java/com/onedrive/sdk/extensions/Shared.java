package com.onedrive.sdk.extensions;

/** Stand-in for the OneDrive SDK (not served): how an item is shared (the stand-in shares nothing). */
public class Shared {
}
