package com.epson.iprint.util;

/**
 * The credentials of the licence document servers other than production. The app keeps them
 * hidden; here they are given by the settings standin.license.userId and
 * standin.license.password, and are null when those are not set.
 */
public class EpsonKeyProvider {

    public static final EpsonKeyProvider INSTANCE = new EpsonKeyProvider();

    private EpsonKeyProvider() {
    }

    public String getLicenseUserId() {
        return System.getProperty("standin.license.userId");
    }

    public String getLicensePassword() {
        return System.getProperty("standin.license.password");
    }
}
