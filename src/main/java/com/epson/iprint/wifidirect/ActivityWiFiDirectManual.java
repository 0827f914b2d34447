/*
 * Screen for joining the printer's network by hand. Tapping the WiFi settings row opens
 * ActivityControlWiFi with both the progress and settings extras. When that returns, the device is
 * checked for a local-printer connection to a simple AP. If the check passes, a non-cancelable
 * progress dialog stays up while FindPrinterTask searches and reports back through mHandler with
 * ID_FOUND or ID_NOT_FOUND. A found printer's bundle becomes this activity's RESULT_OK extras,
 * which the base class passes up the chain.
 */
package com.epson.iprint.wifidirect;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import epson.print.R;

public class ActivityWiFiDirectManual extends ActivityWiFiDirectBase {
    private static final int IDD_WIFI_WATING = 0;

    private static final int ID_WIFI_SETTINGS = 0;

    // handle message
    private static final int ID_FOUND = 1;
    private static final int ID_NOT_FOUND = 2;


    /**
     * Passed to FindPrinterTask as its timeout; its unit is set by that class.
     */
    private static final int TIMEOUT_CONNECTING = 30;

    View viewWiFiSettings;

    WifiManager mWifiManager = null;
    /**
     * Set when a search starts, cleared by interruptFindingPrinter on a successful find or in
     * onPause.
     */
    FindPrinterTask taskFindPrinter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);

        ViewGroup parent = (ViewGroup)getLayoutInflater().inflate(R.layout.wifidirect_manual, null);
        setContentView(parent);

        setupCommonHeaderControl(true, true);

        viewWiFiSettings = parent.findViewById(R.id.rlWifiSettings);
        viewWiFiSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityWiFiDirectManual.this, ActivityControlWiFi.class);
                intent.putExtra(ActivityControlWiFi.SHOWPROGRESS, true);
                intent.putExtra(ActivityControlWiFi.SHOWWIFISETTINGS, true);
                startActivityForResult(intent, ID_WIFI_SETTINGS);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The progress dialog is shown only together with starting the task, so a non-null task
        // means there may be a dialog to take down before the search stops.
        if(taskFindPrinter != null) {
            dismissDialog(IDD_WIFI_WATING);
        }
        interruptFindingPrinter();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
        case ID_WIFI_SETTINGS:
            // The child's resultCode is ignored; the decision rests on the connection state after
            // the user returns from settings, and if the check fails nothing is shown and the user
            // stays here.
            if(WiFiUtils.canConnectLocalPrinter(this) && WiFiDirectManager.isSimpleAP(this)) {
                showDialog(IDD_WIFI_WATING);

                // go next if printer is found
                taskFindPrinter = new FindPrinterTask(mHandler, TIMEOUT_CONNECTING, ID_FOUND, ID_NOT_FOUND);
                taskFindPrinter.execute();
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);
        switch(id) {
        case IDD_WIFI_WATING:
            ProgressDialog pDialog = new ProgressDialog(this);
            pDialog.setMessage(getResources().getString(R.string.str_connecting_printer));
            // Not cancelable: the dialog stays up until the handler gets ID_FOUND or ID_NOT_FOUND,
            // or onPause stops the search.
            pDialog.setCancelable(false);
            dialog = pDialog;
            break;
        }
        return dialog;
    }


    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
            case ID_FOUND:
                // All three of name, ip and id must be present; otherwise the message is ignored
                // and the dialog keeps waiting.
                Bundle bundle = msg.getData();
                if(bundle != null) {
                    String name = bundle.getString("name");
                    String ipaddress = bundle.getString("ip");
                    String id = bundle.getString("id");
                    if(name != null && ipaddress != null && id != null) {
                        interruptFindingPrinter();

                        Intent intent = new Intent();
                        // The whole bundle, not just the three checked keys, becomes the result
                        // extras.
                        intent.putExtras(bundle);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
                break;

            case ID_NOT_FOUND:
                // The user stays here and can open the settings again; taskFindPrinter is left
                // set, so the next onPause still dismisses and cancels it.
                dismissDialog(IDD_WIFI_WATING);
                Toast.makeText(ActivityWiFiDirectManual.this, getString(R.string.str_error_connecting_printer_short), Toast.LENGTH_LONG).show();
                break;
            default:
                break;
            }
        }
    };

    void interruptFindingPrinter() {
        if(taskFindPrinter != null) {
            taskFindPrinter.cancel();
            taskFindPrinter = null;
        }
    }
}
