/*
 * Entry screen of the WiFi Direct flow, with two paths. The automatic one first runs
 * ActivityControlWiFi to get WiFi on and, on RESULT_OK, opens ActivityiPrintConnectStart. The
 * manual one opens ActivityWiFiDirectManual directly. Both follow-on screens use request code
 * ID_NEXT, so the base class handles their results.
 */
package com.epson.iprint.wifidirect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import epson.print.R;

public class ActivityWiFiDirectStart extends ActivityWiFiDirectBase {

    /**
     * Distinct from ID_NEXT (10), so the WiFi check's result is told apart from the follow-on
     * screens' results.
     */
    private static final int ID_ENABLEWIFI = 1;


    View viewiPrintConnect;
    View viewManualConnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewGroup parent = (ViewGroup)getLayoutInflater().inflate(R.layout.wifidirect_start, null);
        setContentView(parent);

        // No back arrow and a cancel menu, so the system back key acts as cancel here.
        setupCommonHeaderControl(false, true);

        viewiPrintConnect = parent.findViewById(R.id.iprint_connect);
        viewiPrintConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityWiFiDirectStart.this, ActivityControlWiFi.class);
                intent.putExtra(ActivityControlWiFi.SHOWPROGRESS, true);
                startActivityForResult(intent, ID_ENABLEWIFI);
            }
        });

        viewManualConnect = parent.findViewById(R.id.manual_connect);
        viewManualConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ネットワーク設定をしてもらう
                Intent intent = new Intent(ActivityWiFiDirectStart.this, ActivityWiFiDirectManual.class);
                startActivityForResult(intent, ID_NEXT);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
        case ID_ENABLEWIFI:
            // A cancelled WiFi check leaves the user on this screen.
            if(resultCode == RESULT_OK) {
                Intent intent = new Intent(ActivityWiFiDirectStart.this, ActivityiPrintConnectStart.class);
                startActivityForResult(intent, ID_NEXT);
            }
            break;
        default:
            break;
        }

    }

}
