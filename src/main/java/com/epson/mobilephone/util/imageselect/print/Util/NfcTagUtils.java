/*
 * Routes NFC tag intents to the activity in front and checks whether a discovered NDEF message
 * carries a record with the expected ID and payload prefix. The two dispatch methods are meant to
 * bracket the foreground period, from resume to pause. showInvalidPrintMessageIfEpsonNfcPrinter is
 * the entry point for a received intent. It passes the intent to tagExist, which uses
 * findNdefMessage to pick the record and vibrates before reporting a match. Devices without an NFC
 * adapter skip dispatch without error.
 */
package com.epson.mobilephone.util.imageselect.print.Util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;

import com.epson.mobilephone.util.imageselect.R;
import epson.common.helper.ExtrasCompat;

import java.util.Arrays;

public class NfcTagUtils {

    private static final String TAG = "NfcTagUtils";

    private static final String ID_EPSON = "EPSON";
    private static final String PREFIX_FIXEDTAG = "EPS_V";
    private static final String PREFIX_TAGWITHNTERFACE = "EPS_I";

    private static final int VIBE_TIME = 100;

    public static void enableForegroundDispatch(Activity activity, IntentFilter[] filters, String[][] techLists) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (nfcAdapter != null) {
            // SINGLE_TOP sends the scan to the running instance of the same activity class instead
            // of stacking a new one, and FLAG_MUTABLE lets the system add the tag extras to the
            // intent.
            Intent pendingIntent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent intent = PendingIntent.getActivity(activity, 0, pendingIntent, PendingIntent.FLAG_MUTABLE);
            // When filters and techLists are both null they act as a wildcard, so every tag goes
            // to this activity while it is in front.
            nfcAdapter.enableForegroundDispatch(activity, intent, filters, techLists);
        }
    }

    public static void disableForegroundDispatch(Activity activity) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(activity);
        }
    }

    private static boolean tagExist(Context context, Intent intent) {
        // EPSON の ID を持ち、payload が EPS_V / EPS_I で始まるレコードがあればEPSONタグとみなす

        Parcelable[] rawMsgs = ExtrasCompat.getParcelableArrayExtraCompat(intent, NfcAdapter.EXTRA_NDEF_MESSAGES, Parcelable.class);
        if(rawMsgs==null) return false;

        // Only the first NDEF message is examined.
        NdefMessage msg = (NdefMessage) rawMsgs[0];
        // The match is made on each record's ID field, so the bytes of "EPSON" must be the record
        // ID.
        NdefRecord NdefRecord = findNdefMessage(ID_EPSON.getBytes(), msg);
        if (NdefRecord == null){
            return false;
        }
        String payloadText = new String(NdefRecord.getPayload());
        if (!(payloadText.startsWith(PREFIX_FIXEDTAG) || payloadText.startsWith(PREFIX_TAGWITHNTERFACE))){
            return false;
        }

        // バイブレーション
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        VibrationEffect vibrationEffect = VibrationEffect.createOneShot(VIBE_TIME, VibrationEffect.DEFAULT_AMPLITUDE);
        // The 100 ms one-shot vibration is a side effect of a positive check, and it runs only
        // when the device has a vibrator.
        if (vibrator != null && vibrator.hasVibrator()){
            vibrator.vibrate(vibrationEffect);
        }
        return true;
    }

    private static NdefRecord findNdefMessage(byte[] type, NdefMessage message) {
        NdefRecord[] records = message.getRecords();

        // Returns the first record whose ID equals the given bytes, or null when none does.
        for (NdefRecord record : records) {
            byte[] recordType = record.getId();
            if (Arrays.equals(type, recordType)) {
                return record;
            }
        }
        return null;
    }

    //NFCタッチされたタグがEPSON製か？
    //EPSONタグなら「NFC経由での印刷はできません」というメッセージを表示する。
    public static void showInvalidPrintMessageIfEpsonNfcPrinter(Context context, Intent intent) {
        // A null intent or any action other than NDEF_DISCOVERED ends the call here, before any
        // extras are read.
        if (intent == null || !NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) return;
        if (!tagExist(context, intent)) return;
        Toast.makeText(context, R.string.invalid_nfc_touch_print, Toast.LENGTH_LONG).show();
        return;
    }

}
