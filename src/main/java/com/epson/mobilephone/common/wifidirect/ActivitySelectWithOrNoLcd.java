/*
 * Shows a screen with two choices, each opening the manual Wi-Fi setup screen for result; the
 * printer-with-display option passes false and the no-display option passes true to the shared
 * launcher.
 */
package com.epson.mobilephone.common.wifidirect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import epson.print.R;

public class ActivitySelectWithOrNoLcd extends  ActivityWiFiDirectBase{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_or_no_lcd);
        setActionBar(R.string.str_wifidirect_settings, true);
        View linear = findViewById(R.id.width_lcd);
        linear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startWifiManualSetupWithLcd(false);
            }
        });
        linear = findViewById(R.id.no_lcd);
        linear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startWifiManualSetupWithLcd(true);
            }
        });
    }

    /**
     * Builds the manual setup intent with the chosen display flag and starts it with request code
     * 10, so the result returns to this activity's result handling.
     */
    private void startWifiManualSetupWithLcd(boolean noLcd) {
        Intent intent = ActivityWiFiDirectManual.getStartIntent(this, noLcd);
        startActivityForResult(intent, 10);
    }
}
