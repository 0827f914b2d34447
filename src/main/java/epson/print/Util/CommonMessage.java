/*
 * Shows a long toast saying NFC-touch printing is invalid, but only for an NDEF-discovered intent
 * whose tag NfcTagUtils.parseNECTag parses to a non-null result; null intents and other actions
 * show nothing.
 */
package epson.print.Util;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.widget.Toast;

import com.epson.mobilephone.common.wifidirect.NfcTagUtils;

import epson.print.R;

public class CommonMessage {
    public static void showInvalidPrintMessageIfEpsonNfcPrinter(Context context, Intent intent) {
        if (intent != null) {
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
                if (NfcTagUtils.parseNECTag(context, intent) != null) {
                    Toast.makeText(context, R.string.invalid_nfc_touch_print, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


}
