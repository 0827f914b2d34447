package com.epson.mobilephone.common.escpr;

/**
 * Receives the end of a subscription status update (epsISubsUpdateStatusSyncTask) on the main
 * thread: ret[0] is the library's return code, result[0] the update result.
 */
public interface epsISubsUpdateStatusCallback {
    void onISubsTaskFinished(int[] ret, int[] result);
}
