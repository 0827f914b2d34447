/*
 * Turns NFC foreground dispatch on in onResume and off in onPause, so while an activity built on
 * this class is in front, scanned tags are delivered back to it.
 */
package com.epson.mobilephone.util.imageselect.print;

import androidx.appcompat.app.AppCompatActivity;

import com.epson.mobilephone.util.imageselect.print.Util.NfcTagUtils;

public class ActivityIACommonBridge extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        NfcTagUtils.enableForegroundDispatch(this, null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NfcTagUtils.disableForegroundDispatch(this);
    }

}
