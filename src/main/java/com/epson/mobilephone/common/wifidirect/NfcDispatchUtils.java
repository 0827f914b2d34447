/*
 * Turns NFC foreground dispatch on and off for an activity, so that tag intents come back to that
 * same activity while it is in front. Both calls first look up the default adapter. They do
 * nothing when there is no adapter or when the NFC permission check fails. Any exception thrown
 * inside is caught and dropped, so a failure is silent.
 */
package com.epson.mobilephone.common.wifidirect;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

public class NfcDispatchUtils {
    /**
     * Passing this value as the flags argument builds the relaunch intent with no flags added.
     */
    public static final int NFC_DISPATCH = 0;

    /**
     * Defaults to single-top, so a scan goes to the running instance instead of stacking another
     * copy.
     */
    public static void enableForegroundDispatch(Activity activity, IntentFilter[] pFilters, String[][] pTechLists) {
        enableForegroundDispatch(activity, Intent.FLAG_ACTIVITY_SINGLE_TOP, pFilters, pTechLists);
    }

    public static void enableForegroundDispatch(Activity activity, int pFlags, IntentFilter[] pFilters, String[][] pTechLists) {
        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
            if (adapter != null) {
                EPLog.i("NULL NFC adapter", "NFC adapter OK.");

                Intent intent;
                if (NFC_DISPATCH == pFlags) {
                    intent = new Intent(activity, activity.getClass());
                } else {
                    intent = new Intent(activity, activity.getClass())
                            .addFlags(pFlags);
                }

                // Must be mutable because the system fills the tag extras into this intent when it
                // fires.
                PendingIntent pending = PendingIntent.getActivity(activity, 0, intent,
                        PendingIntent.FLAG_MUTABLE);

                if (activity.checkSelfPermission(Manifest.permission.NFC) == PackageManager.PERMISSION_GRANTED) {
                    adapter.enableForegroundDispatch(activity,
                            pending,
                            pFilters,
                            pTechLists);
                }
            }
        }catch (Exception e) {
        }
    }

    public static void disableForegroundDispatch(Activity activity) {
        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
            if (adapter != null && activity.checkSelfPermission(Manifest.permission.NFC) == PackageManager.PERMISSION_GRANTED) {
                adapter.disableForegroundDispatch(activity);
            }
        }catch (Exception e) {
        }
    }
}
