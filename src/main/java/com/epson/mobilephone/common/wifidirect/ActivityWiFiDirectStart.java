/*
 * Entry screen that offers three ways to reach a printer over Wi-Fi Direct. The iPrint Connect
 * option shows a not-supported dialog on Android 10 and later. On older versions it runs
 * ActivityControlWiFi and, on RESULT_OK, moves on to ActivityiPrintConnectStart. The with-LCD and
 * no-LCD buttons open ActivityWiFiDirectManual through getStartIntent with the matching flag.
 */
package com.epson.mobilephone.common.wifidirect;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import epson.print.R;
import epson.print.SimpleMessageDialogFragment;
import epson.print.Util.ViewUtils;

public class ActivityWiFiDirectStart extends ActivityWiFiDirectBase
{
    private static final int ID_ENABLEWIFI          = 1;

    private static final String WIFI_DIRECT_SETUP_NOT_AVAILABLE = "wifi-direct-setup-unavailable";

    View viewiPrintConnect;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wifidirect_start);
        setupCommonHeaderControl(false, true); //Setup HELP button
        ViewUtils.setWindowInsets(this);

        ViewGroup mainView = (ViewGroup) this.findViewById(R.id.linear_layout);
        viewiPrintConnect = mainView.findViewById(R.id.iprint_connect);
        viewiPrintConnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Q is Android 10, the first version for which the not-supported message is shown
                // in place of starting the setup.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    wifiDirectNotSupportDialog();
                } else {
                    Intent it = new Intent(ActivityWiFiDirectStart.this, ActivityControlWiFi.class);
                    it.putExtra("com.epson.iprint.wifidirect.progress", true);
                    startActivityForResult(it, ID_ENABLEWIFI);
                }
            }
        });

        findViewById(R.id.width_lcd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean noLcd = false;
                startWifiManualSetup(noLcd);
            }
        });
        findViewById(R.id.no_lcd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean noLcd = true;
                startWifiManualSetup(noLcd);
            }
        });
    }

    private void startWifiManualSetup(boolean noLcd) {
        // Code 10 is also used for ActivityiPrintConnectStart; onActivityResult reacts only to
        // ID_ENABLEWIFI, so results from either of these screens are not examined here.
        int reqCode = 10;
        startActivityForResult(ActivityWiFiDirectManual.getStartIntent(this, noLcd), reqCode);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /********************************************************************************************
    // onActivityResult
     ********************************************************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed Wi-Fi enable leaves the user on this screen to pick another
        // option.
        if( requestCode==ID_ENABLEWIFI && resultCode==RESULT_OK ) {
            // WiFi on and connected to DirectSetup
            Intent intent = new Intent(this, ActivityiPrintConnectStart.class );
            final int reqCode = 10;
            startActivityForResult(intent, reqCode);
        }
    }

    private void wifiDirectNotSupportDialog() {
        // The constant serves as the fragment tag for the dialog.
        SimpleMessageDialogFragment dialog = SimpleMessageDialogFragment.newInstance(R.string.str_wifiDirect_android_10_not_support);
        dialog.show(getSupportFragmentManager(), WIFI_DIRECT_SETUP_NOT_AVAILABLE);
    }
}
