/*
 * Guides the user through connecting to a printer over Wi-Fi Direct by hand, showing either a web
 * guide for printers without a panel or a built-in layout otherwise, chosen by the NO_LCD extra
 * that getStartIntent sets. Tapping the settings row opens ActivityControlWiFi. When it returns
 * and the phone is on a simple AP, a FindPrinterTask is started and reports ID_FOUND or
 * ID_NOT_FOUND to mHandler. The wait dialog is shown and closed only through
 * DialogProgressViewModel requests, which the observer in onCreate turns into fragment calls. A
 * complete result is returned to the caller and ends the activity, and onPause cancels any running
 * search.
 */
package com.epson.mobilephone.common.wifidirect;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import epson.common.DialogProgress;
import epson.common.DialogProgressViewModel;
import epson.common.Utils;
import epson.print.R;
import epson.print.Util.ViewUtils;

public class ActivityWiFiDirectManual extends ActivityWiFiDirectBase
{
    // Request code
    private static final int ID_WIFI_SETTINGS       = 0;
    private static final int ID_REQUEST_PERMISSION  = 1;

    // Result from taskFindPrinter
    private static final int ID_FOUND               = 1;
    private static final int ID_NOT_FOUND           = 2;
    private static final int TIMEOUT_CONNECTING     = 30;

    WifiManager mWifiManager = null;
    /**
     * Non-null only while a search is running: it is set in onActivityResult and cleared by
     * interruptFindingPrinter, and onPause uses it to decide whether the wait dialog is up.
     */
    FindPrinterTask taskFindPrinter = null;

    public static final String EXTRA_WIFI_DIRECT_MANUAL = "EXTRA_WIFI_DIRECT_MANUAL";
    private static final String PARAM_NO_LCD = "NO_LCD";

    View viewWiFiSettings;
    WebView mNoLcdGuidanceWebView;
    ViewGroup mWithLcdGuidanceView;
    private DialogProgressViewModel mModelDialog;
    private final static String IDD_WIFI_WAITING = "idd_wifi_waiting";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mModelDialog = new ViewModelProvider(this).get(DialogProgressViewModel.class);
        // Each change to the dialog job takes one queued entry, where kind[0] is the fragment tag
        // and kind[1] is "do_show" or "do_dismiss"; a null result means nothing is pending and the
        // change is ignored.
        mModelDialog.getDialogJob().observe(this, (action) -> {
            String kind[] = mModelDialog.checkQueue();
            if (kind != null) {
                String tag = kind[0];
                String todo = kind[1];
                if (todo.equals("do_show")) {
                    showDialog(tag);
                }
                if (todo.equals("do_dismiss")) {
                    dismissDialog(tag);
                }
            }
        });
        mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        ViewGroup mainView = (ViewGroup)getLayoutInflater().inflate(R.layout.wifidirect_manual, null);
        setContentView(mainView);
        setupCommonHeaderControl(true, true); //Setup HELP button
        ViewUtils.setWindowInsets(this);

        viewWiFiSettings = mainView.findViewById(R.id.rlWifiSettings);
        viewWiFiSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent it = new Intent(ActivityWiFiDirectManual.this, ActivityControlWiFi.class);
                it.putExtra("com.epson.iprint.wifidirect.progress", true);
                it.putExtra("com.epson.iprint.wifidirect.wifisettings", true);
                startActivityForResult(it, ID_WIFI_SETTINGS);
            }
        });

        mNoLcdGuidanceWebView = (WebView)findViewById(R.id.guidance_webview);
        mWithLcdGuidanceView = (ViewGroup)findViewById(R.id.guidance_with_lcd);
        // A missing intent or a missing extra falls back to false, so the with-LCD layout is
        // shown.
        boolean noLcd = getNoLcdValueFromIntent(getIntent());
        updateGuidance(noLcd);

        //Request a permission. This is required for * SSID * acquisition.
        if(!ActivityRequestLocationPermission.canAccessWiFiInfo(this, ID_REQUEST_PERMISSION)) {
            ActivityRequestLocationPermission.requestLocationPermissionForce(this, ID_REQUEST_PERMISSION);
        }
    }

    private void updateGuidance(boolean noLcd) {
        if (noLcd) {
            mWithLcdGuidanceView.setVisibility(View.GONE);
            mNoLcdGuidanceWebView.setVisibility(View.VISIBLE);
            String path = this.getString(R.string.path_wifidirect_guide_panelless);
            // Without a guide path there is nothing to show for a panel-less printer, so the
            // screen closes instead of showing an empty web view.
            if (path == null) {
                finish();
                return;
            }
            mNoLcdGuidanceWebView.loadUrl(path);
        } else {
            mNoLcdGuidanceWebView.setVisibility(View.GONE);
            mWithLcdGuidanceView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The dismiss must come before interruptFindingPrinter, which nulls taskFindPrinter; in
        // the other order this check would always fail and the dialog would stay up.
        if (taskFindPrinter != null) {
            mModelDialog.doDismiss(IDD_WIFI_WAITING);
        }
        interruptFindingPrinter();
    }

    /********************************************************************************************
    // onActivityResult
    ********************************************************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case ID_WIFI_SETTINGS: {
                // A search only starts when the phone is on a simple AP after returning from Wi-Fi
                // settings, with the default network pointed at it first; otherwise the user stays
                // on the guidance and can try again.
                if( WiFiDirectManager.isSimpleAP(this) ) {
                    ManageDefaultNetwork.getInstance(this).setDefaultNetworkSimpleAp();

                    // This dialog cannot be cancelled. It is closed on ID_NOT_FOUND or in onPause;
                    // on success the activity finishes instead.
                    mModelDialog.doShow(IDD_WIFI_WAITING);
                    taskFindPrinter = new FindPrinterTask(
                            mHandler, TIMEOUT_CONNECTING, ID_FOUND, ID_NOT_FOUND);
                    taskFindPrinter.execute();
                }
            } break;

            case ID_REQUEST_PERMISSION: {
                if (resultCode != RESULT_OK) {
                    getOnBackPressedDispatcher().onBackPressed();
                }
            } break;
        }
    }

    /********************************************************************************************
    // Handler
    ********************************************************************************************/
    Handler mHandler = new Handler(Utils.getAppropriateLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch(msg.what) {
                case ID_FOUND: {
                    Bundle bundle = msg.getData();
                    // A message without data is ignored, leaving the search and dialog as they
                    // are.
                    if( bundle==null ) break;

                    String strName = bundle.getString("name");
                    String strIP   = bundle.getString("ip");
                    String strID   = bundle.getString("id");
                    // The flag travels in the returned extras together with name, ip and id.
                    bundle.putBoolean(EXTRA_WIFI_DIRECT_MANUAL, true);
                    // If any of the three values is missing the message is dropped, and the wait
                    // dialog stays until ID_NOT_FOUND or onPause closes it.
                    if( strName != null && strIP != null && strID != null ) {
                        // WiFiDirect printer was found.
                        interruptFindingPrinter();

                        // Return the result to the caller
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } break;

                // After the toast the user is back on the guidance and can open Wi-Fi settings
                // again to start a new search.
                case ID_NOT_FOUND: {
                    // Dismiss the wait dialog
                    mModelDialog.doDismiss(IDD_WIFI_WAITING);
                    Toast.makeText(ActivityWiFiDirectManual.this,
                            getString( R.string.str_error_connecting_printer_short ),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /********************************************************************************************
    // interruptFindingPrinter
    ********************************************************************************************/
    void interruptFindingPrinter()
    {
        if (taskFindPrinter != null) {
            // Clearing the field after cancelling makes later calls, such as onPause after a
            // successful find, do nothing.
            taskFindPrinter.cancel();
            taskFindPrinter = null;
        }
    }

    private static boolean getNoLcdValueFromIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        boolean noLcd = intent.getBooleanExtra(PARAM_NO_LCD, false);
        return noLcd;
    }

    /**
     * The only shown place that sets PARAM_NO_LCD; ActivityWiFiDirectStart uses it for both of its
     * manual buttons.
     */
    public static Intent getStartIntent(Context context, boolean noLcd) {
        Intent intent = new Intent(context, ActivityWiFiDirectManual.class);
        intent.putExtra(PARAM_NO_LCD, noLcd);
        return intent;
    }

    private void showDialog(String tag) {
        final String message = getResources().getString(R.string.str_connecting_printer);
        DialogProgress dp = DialogProgress.newInstance(tag, 0, message);
        // Non-cancelable, so it cannot be closed by Back or by tapping outside; it goes away only
        // through a view-model dismiss request.
        dp.setCancelable(false);
        dp.show(getSupportFragmentManager(), tag);
    }

    private void dismissDialog(String tag) {
        // A tag with no fragment, for example one already dismissed, is silently ignored.
        DialogFragment dialogFragment = (DialogFragment)getSupportFragmentManager().findFragmentByTag(tag);
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }
}
