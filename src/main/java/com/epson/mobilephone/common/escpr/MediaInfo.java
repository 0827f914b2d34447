package com.epson.mobilephone.common.escpr;

import epson.print.R;

/**
 * The driver's code tables under the name the newer callers use: every table of
 * epson.print.widgets.MediaInfo, the colour table with the description column these callers
 * read, and the two ink subscription tables that only they read.
 */
public interface MediaInfo extends epson.print.widgets.MediaInfo {

    /**
     * Ink colours as {colour, name, description}: the entries of the widgets table, which has no
     * descriptions (0).
     */
    class ColorTable {
        public static Integer[] getColorName(int code) {
            Integer[] entry = epson.print.widgets.MediaInfo.ColorTable.getColorName(code);
            return entry == null ? null : new Integer[]{entry[0], entry[1], 0};
        }
    }

    /**
     * ReadyPrint plan names (EPS_READYPRINTINFO.subscriptionStatus).
     */
    class ISubsPlanCode extends AbstractInfo {
        public ISubsPlanCode() {
            sCodeTable.put(0, R.string.EPS_SUBSPLAN_NONE);
            sCodeTable.put(3, R.string.EPS_SUBSPLAN_UNLIMITED_PURCHASED);
        }
    }

    /**
     * Subscription states (EscprLib.epsISubsGetStatus), the EPS_SUBSSTATE_* values of
     * ReadyPrintSubscription.
     */
    class ISubsStatusCode extends AbstractInfo {
        public ISubsStatusCode() {
            sCodeTable.put(0, R.string.EPS_SUBSSTATE_NONE);
            sCodeTable.put(3, R.string.EPS_SUBSSTATE_UNLIMITED_PURCHASED);
            sCodeTable.put(950140, R.string.EPS_SUBSSTATE_UNLIMITED_ERRNETWORK);
            sCodeTable.put(950141, R.string.EPS_SUBSSTATE_UNLIMITED_NOAGREEMENT);
            sCodeTable.put(950142, R.string.EPS_SUBSSTATE_UNLIMITED_UNPAID);
            sCodeTable.put(950143, R.string.EPS_SUBSSTATE_UNLIMITED_UNREGISTERD);
            sCodeTable.put(950144, R.string.EPS_SUBSSTATE_UNLIMITED_INCOMM);
            sCodeTable.put(950145, R.string.EPS_SUBSSTATE_UNLIMITED_WAITING_TO_NONSUBS);
            sCodeTable.put(951000, R.string.EPS_SUBSSTATE_UNLIMITED_GRANCEPERIOD);
            sCodeTable.put(951001, R.string.EPS_SUBSSTATE_UNLIMITED_PURCHASED_ERRNETWORK);
            sCodeTable.put(951002, R.string.EPS_SUBSSTATE_UNLIMITED_PURCHASED_NOAGREEMENT);
            sCodeTable.put(951003, R.string.EPS_SUBSSTATE_UNLIMITED_PURCHASED_UNREGISTERD);
            sCodeTable.put(951004, R.string.EPS_SUBSSTATE_UNLIMITED_PURCHASED_UNPAID);
            sCodeTable.put(951005, R.string.EPS_SUBSSTATE_NOSUBS_WAITING_TO_UNLIMITED_PURCHASED);
        }
    }
}
