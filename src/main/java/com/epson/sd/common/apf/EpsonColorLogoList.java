package com.epson.sd.common.apf;

/**
 * The effect-paper media types and the printer models for which apflib.isDspEpsonColorLogo puts
 * the colour logo on a print. The tree holds no such list, so both are empty and no print gets
 * the logo.
 */
public class EpsonColorLogoList {
    private static final Integer[] MEDIA_TYPE_IDS = {};
    private static final String[] DEVICE_IDS = {};

    public static Integer[] getMediatypeidlist() {
        return MEDIA_TYPE_IDS;
    }

    public static String[] getDeviceIDList() {
        return DEVICE_IDS;
    }
}
