/*
 * Shows a non-cancellable message dialog with a single OK button. Pressing OK reports the dialog
 * id back to the host activity through DialogCallback. The message resource id and dialog id
 * travel in the fragment arguments and are read back in onCreate.
 */
package com.epson.iprint.storage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import epson.print.R;

public class OneButtonDialogFragment extends DialogFragment {

    private static final String PARAM_MESSAGE_RESOURCE_ID = "message_id";

    private static final String PARAM_DIALOG_ID = "dialog_id";

    private int mMessageId;

    private String mDialogId;

    /**
     * Puts both values in the arguments Bundle so they are restored when the system recreates the
     * fragment.
     */
    public static OneButtonDialogFragment newInstance(int messageResourceId, String dialogId) {
        OneButtonDialogFragment fragment = new OneButtonDialogFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_MESSAGE_RESOURCE_ID, messageResourceId);
        args.putSerializable(PARAM_DIALOG_ID, dialogId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        mMessageId = bundle.getInt(PARAM_MESSAGE_RESOURCE_ID);
        // The id was stored with putSerializable, and getString still returns it because the
        // stored object is a String.
        mDialogId = bundle.getString(PARAM_DIALOG_ID);
        // With this, back presses and outside taps do not dismiss the dialog, so OK is the only
        // way out.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        return new AlertDialog.Builder(getActivity())
                .setMessage(mMessageId)
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentActivity activity = getActivity();
                        // The fragment can be detached by the time the button is handled, and then
                        // there is no host to notify.
                        if (activity == null) {
                            return;
                        }
                        ((DialogCallback)activity).buttonPressed(mDialogId);
                    }
                })
                .setCancelable(false)
                .create();
    }

    public interface DialogCallback {
        void buttonPressed(String dialogId);
    }
}
