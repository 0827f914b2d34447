/*
 * Keeps the message and an int id in the arguments Bundle, so both survive recreation, and builds
 * an OK-only alert from them. When OK is tapped, the id goes to the host activity if it implements
 * DialogCallback, so one activity can tell several of these dialogs apart by their ids.
 */
package com.epson.mobilephone.common.license;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A message with an OK button; OK reports the dialog's id to the activity's DialogCallback.
 */
public class SimpleMessageDialogFragment extends DialogFragment {
    private static final String PARAM_MESSAGE = "message";
    private static final String PARAM_DIALOG_ID = "dialog_id";

    public interface DialogCallback {
        void onButtonClicked(int dialogId);
    }

    public static SimpleMessageDialogFragment newInstance(String message, int dialogId) {
        SimpleMessageDialogFragment fragment = new SimpleMessageDialogFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_MESSAGE, message);
        args.putInt(PARAM_DIALOG_ID, dialogId);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The id is read once, when the dialog is built, and the click handler captures that
        // value.
        final int dialogId = requireArguments().getInt(PARAM_DIALOG_ID);
        return new AlertDialog.Builder(requireActivity())
                .setMessage(requireArguments().getString(PARAM_MESSAGE))
                .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                    // The activity is checked when OK is clicked, not when the dialog is created.
                    // A host without DialogCallback just sees the dialog dismissed and gets no
                    // callback.
                    if (getActivity() instanceof DialogCallback) {
                        ((DialogCallback) getActivity()).onButtonClicked(dialogId);
                    }
                })
                .create();
    }
}
