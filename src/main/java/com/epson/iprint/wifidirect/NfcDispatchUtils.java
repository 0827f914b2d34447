/*
 * Turns NFC foreground dispatch on and off for an activity. While the activity is in the
 * foreground, tags that match its filters are delivered back to that same activity rather than to
 * other apps. enableForegroundDispatch is meant to be paired with disableForegroundDispatch. Both
 * methods do nothing on devices without an NFC adapter or below Ice Cream Sandwich, and both print
 * any exception instead of throwing it.
 */
package com.epson.iprint.wifidirect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Build;

public class NfcDispatchUtils {

    /**
     * Set foreground dispatch.
     */
    @SuppressLint("NewApi")
    public static void enableForegroundDispatch(final Activity activity,
                                                final IntentFilter[] filters,
                                                final String[][] techLists) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
                if (nfcAdapter != null) {
                    // The intent names the activity's own class with FLAG_ACTIVITY_SINGLE_TOP, so
                    // a tag read while the activity is on top reaches that instance rather than
                    // starting a new one.
                    final Intent intent = new Intent(activity, activity.getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    final PendingIntent pendingIntent = PendingIntent.getActivity(
                            activity, 0, intent, 0);
                    // filters and techLists are passed through unchanged, and the adapter uses
                    // them to decide which tags are dispatched.
                    nfcAdapter.enableForegroundDispatch(activity,
                            pendingIntent, filters, techLists);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Release foreground dispatch.
     */
    @SuppressLint("NewApi")
    public static void disableForegroundDispatch(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
                if (nfcAdapter != null) {
                    nfcAdapter.disableForegroundDispatch(activity);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
