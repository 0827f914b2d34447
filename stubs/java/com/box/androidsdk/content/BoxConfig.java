package com.box.androidsdk.content;

/**
 * Stand-in for the Box Android SDK (not served): the app's client settings. The stand-in service
 * (BoxSession) needs none of them.
 */
public class BoxConfig {
    public static String CLIENT_ID;
    public static String CLIENT_SECRET;
    public static String REDIRECT_URL;
}
