package com.epson.mobilephone.common.escpr;

/**
 * The printer's ReadyPrint (ink subscription) state, filled by EscprLib.epsGetReadyPrintStatus.
 * subscriptionStatus is an EPS_SUBSSTATE_* value of ReadyPrintSubscription (0: not subscribed);
 * subscriptionError is 1 for a network error, 2 for a network warning, and
 * subscriptionErrorCode carries the printer's code for any other error.
 */
public class EPS_READYPRINTINFO {
    public int subscriptionStatus;
    public int subscriptionError;
    public int subscriptionErrorCode;
}
