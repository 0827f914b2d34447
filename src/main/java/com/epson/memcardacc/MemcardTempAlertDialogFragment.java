/*
 * Builds an alert dialog fragment with a single OK button whose message comes in through the
 * arguments bundle. Because the message is stored in the arguments, it is available again when the
 * fragment is recreated.
 */
package com.epson.memcardacc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import epson.print.R;

public class MemcardTempAlertDialogFragment extends DialogFragment {

    private static final String KEY_MESSAGE = "message";
    /**
     * Use this factory instead of the constructor: onCreateDialog reads getArguments() without a
     * null check.
     */
    public static MemcardTempAlertDialogFragment newInstance(String message){
        MemcardTempAlertDialogFragment myFragment = new MemcardTempAlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_MESSAGE, message);
        myFragment.setArguments(bundle);
        return myFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String msg = getArguments().getString(KEY_MESSAGE);
        // A missing message yields an empty dialog body instead of a null message.
        if (msg == null) {
            msg = "";
        }
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setMessage(msg)
                .setPositiveButton(getActivity().getString(R.string.str_ok), new DialogInterface.OnClickListener() {

                    // The OK handler does nothing extra, so a tap simply closes the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog ad = adb.create();
        // Touches outside do not close it; the OK button and back remain.
        ad.setCanceledOnTouchOutside(false);
        return ad;
    }

    public interface DialogCallback{
        void onPositiveCallback();
    }
}
