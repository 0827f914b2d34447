/*
 * A waiting screen that shows a message and an optional cancel button, driven by broadcasts. The
 * launching Intent supplies a request code, a message and a cancel flag. Later CHANGE, REGISTER
 * and DISMISS broadcasts that carry the same request code update the message, set the cancel
 * button again or close the screen. When the user confirms cancel, the screen broadcasts
 * CANCEL_REQUEST_ACTION with that request code. The back key is ignored, and bShowing records
 * whether the screen is in the foreground.
 */
package com.epson.iprint.storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import epson.print.R;

public class StorageWaitingActivity extends Activity {
    /**
     * Action and extra keys shared with senders. A broadcast's EXTRA_REQUEST_CODE must equal the
     * code this screen was started with.
     */
    static String
        CHANGE_ACTION = "StorageProgressActivity.ChangeAction",
        DISMISS_ACTION = "StorageProgressActivity.DismissAction",
        REGISTER_ACTION = "StorageProgressActivity.RegisterAction",
        CANCEL_REQUEST_ACTION = "StorageProgressActivity.CancelRequestAction",
        EXTRA_MESSAGE = "StorageProgressActivity.ExtraMessage",
        EXTRA_CANCEL_ENABLED = "StorageProgressActivity.ExtraCancelEnabled",
        EXTRA_REQUEST_CODE = "StorageProgressActivity.ExtraRequestCode";
    /**
     * Static flag that is true only between onResume and onPause of an instance.
     */
    public static boolean bShowing = false;

    /**
     * Request code taken from the starting Intent, or 0 when absent. Broadcasts without the extra
     * also default to 0, so they match that case.
     */
    int mRequestCode;
    Button mCancelButton;
    TextView mMessageText;
    BroadcastReceiver mBroadcastReceiver;

    //=====================================
    //=====================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.storage_progress);
        Intent intent = getIntent();

        //Register event receiver
        registerBroadcastReceiver(intent);

        //Set message and cancel requirement
        setMessage(intent);
        setCancelRequest(intent);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration made in onCreate, so the receiver does not outlive the
        // activity.
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Disable back key
        return;
    }

    void registerBroadcastReceiver(Intent intent) {
        // Register parameters
        mRequestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0);

        // Register receiver
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                int requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0);

                // Check request code
                if (mRequestCode != requestCode) {
                    return;
                }

                // Execute by intent
                if (action.equals(DISMISS_ACTION)) {
                    finish();
                } else if (action.equals(CHANGE_ACTION)) {
                    // CHANGE re-reads EXTRA_MESSAGE, so a broadcast without a message hides the
                    // text.
                    setMessage(intent);
                } else if (action.equals(REGISTER_ACTION)) {
                    // REGISTER applies EXTRA_CANCEL_ENABLED again, so the cancel button can be
                    // shown or hidden after start.
                    setCancelRequest(intent);
                }
            }
        };

        // CANCEL_REQUEST_ACTION is not in the filter, so this screen does not receive its own
        // cancel broadcast.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DISMISS_ACTION);
        intentFilter.addAction(CHANGE_ACTION);
        intentFilter.addAction(REGISTER_ACTION);

        this.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    //-------------------------------------------
    //-------------------------------------------
    Dialog createCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.str_msg_scan_cancel));
        // Non-cancelable, so only Yes or No closes the dialog.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes blocks further taps, shows the cancelling text and broadcasts the request.
                // Closing the screen is left to a later DISMISS broadcast.
                mCancelButton.setEnabled(false);
                mMessageText.setText(getString(R.string.EPS_PRNST_CANCELLING_MSG));

                Intent intent = new Intent(CANCEL_REQUEST_ACTION);
                intent.putExtra(EXTRA_REQUEST_CODE, mRequestCode);
                sendBroadcast(intent);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No leaves the button usable so the user can ask again.
                mCancelButton.setEnabled(true);
                dialog.cancel();
            }
        });
        return builder.create();
    }

    //-------------------------------------------
    //-------------------------------------------
    void setCancelRequest(Intent intent) {
        mCancelButton = (Button)findViewById(R.id.cancelButton);
        mCancelButton.setText(getString(R.string.str_cancel));
        // A missing extra means no cancel button is shown.
        boolean enabled = intent.getBooleanExtra(EXTRA_CANCEL_ENABLED, false);
        if (enabled) {
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Dialog dialog = createCancelDialog();
                    dialog.show();
                }
            });
            mCancelButton.setVisibility(View.VISIBLE);
        } else {
            // GONE hides the button but keeps any listener set earlier; a later REGISTER broadcast
            // can show it again.
            mCancelButton.setVisibility(View.GONE);
        }
    }

    void setMessage(Intent intent) {
        mMessageText = (TextView)findViewById(R.id.messageText);
        String msg = intent.getStringExtra(EXTRA_MESSAGE);
        // A null message hides the text view rather than showing empty text.
        if (msg != null) {
            mMessageText.setText(msg);
            mMessageText.setVisibility(View.VISIBLE);
        } else {
            mMessageText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume () {
        super.onResume();
        bShowing = true;
    }
    @Override
    protected void onPause () {
        super.onPause();
        bShowing = false;
    }
}
