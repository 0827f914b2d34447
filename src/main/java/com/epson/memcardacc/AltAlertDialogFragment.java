/*
 * Shows a non-cancelable alert with an optional title, a message and one close button, built from
 * values stored in the fragment's argument Bundle so they survive re-creation. newInstance writes
 * the keys and onCreateDialog reads them back. Tapping the button calls onPositiveCallback on the
 * hosting activity.
 */
package com.epson.memcardacc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import epson.print.R;

public class AltAlertDialogFragment extends DialogFragment {

    private static final String ARG_TITLE         = "title";
    private static final String ARG_MESSAGE       = "message";
    private static final String ARG_MESSAGE_STR   = "message_string";
    /**
     * The hosting activity must implement this, because the button listener casts getActivity() to
     * it and would throw ClassCastException otherwise.
     */
    public interface DialogCallback {
        public void onPositiveCallback();
    }

    public static AltAlertDialogFragment newInstance(String title, String params) {
        AltAlertDialogFragment fragment = new AltAlertDialogFragment();
        Bundle args = new Bundle();
        // A null title stores no key, so getString later returns null and no title is set.
        if(title != null) {
            args.putString(ARG_TITLE, title);
        }
        args.putString(ARG_MESSAGE_STR, params);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString(ARG_TITLE);
        String message = args.getString(ARG_MESSAGE_STR);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.str_btn_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((DialogCallback) getActivity()).onPositiveCallback();
                    }
                }).create();

        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setCanceledOnTouchOutside(false); // Block tapping gray area
        // DialogFragment applies its own cancelable flag to the dialog after onCreateDialog
        // returns, so without this the back key could still dismiss it despite the builder
        // setting.
        setCancelable(false);
        return dialog;
    }
}
