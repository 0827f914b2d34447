/*
 * Shows a non-cancelable error alert with the no-SD-card message and a close button that hands
 * control to the caller's DialogCallback.
 */
package com.epson.memcardacc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import epson.print.R;

public class MemcardTempAlertDialog {

    public void showAlertDialog(Context context, final DialogCallback callback) {
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        // Because it is not cancelable, back does not dismiss it; closing goes through the
        // positive button and then the callback.
        adb.setMessage(context.getString(R.string.str_no_sdcard))
                .setTitle(R.string.error)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.str_btn_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onPositiveCallback();
                    }
                });

        AlertDialog ad = adb.create();
        ad.show();
    }

    public interface DialogCallback{
        void onPositiveCallback();
    }
}
