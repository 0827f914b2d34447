/*
 * Ties the user's logging consent to the Google Analytics opt-out flag. setAnswer records the
 * answer and sets the opt-out to match, and stopLoggerIfNotAgreed forces opt-out whenever the
 * shared logger state reports logging as disabled.
 */
package com.epson.iprint.prtlogger.ga360.impl;

import com.epson.iprint.prtlogger.NewLoggerControllerInterface;
import com.epson.iprint.prtlogger.helper.LoggerRecord;
import com.epson.iprint.prtlogger.impl.NewLoggerController;
import com.epson.mobilephone.common.EpLog;
import com.google.android.gms.analytics.GoogleAnalytics;

import epson.print.IprintApplication;

public class NewLoggerController360 implements NewLoggerControllerInterface {

    @Override
    public void setAnswer(boolean answer) {
        LoggerRecord.setAnswer(answer);
        // Stores the fixed value 60300 as the invitation version together with the answer.
        LoggerRecord.setInvitationVersion(60300);
        // Opt-out is the inverse of consent: true enables collection, and false disables it.
        GoogleAnalytics.getInstance(IprintApplication.getInstance()).setAppOptOut(!answer);
        EpLog.i("GA360 setAnswer called... value: " + answer);
    }

    @Override
    public void stopLoggerIfNotAgreed() {
        // When logging is enabled nothing changes, so any earlier opt-out stays in place.
        if (!NewLoggerController.isLoggerEnabled()) {
            GoogleAnalytics.getInstance(IprintApplication.getInstance()).setAppOptOut(true);
            EpLog.i("GA360 stopLoggerIfNotAgreed called...");
        }
    }
}
