/*
 * Shows a non-cancelable progress dialog built from a custom layout, with an optional message
 * string resource passed through fragment arguments.
 */
package com.epson.memcardacc;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import epson.print.R;

public class LocalProgressDialogFragment extends DialogFragment {

    private static final String ARGUMENT_MESSAGE_TEXT_ID = "resource-id";

    public static LocalProgressDialogFragment newInstance(int messageTextId) {
        final LocalProgressDialogFragment fragment = new LocalProgressDialogFragment();
        // 引数を設定
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_MESSAGE_TEXT_ID, messageTextId);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Non-cancelable, so neither the back key nor an outside touch dismisses it; the host must
        // dismiss it when the work ends.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the dialog supplies its own frame.
        View content = inflater.inflate(R.layout.dialog_local_prgress, null);
        builder.setView(content);
        Bundle arguments = getArguments();
        if (arguments != null) {
            int textId = arguments.getInt(ARGUMENT_MESSAGE_TEXT_ID, 0 /*default*/);
            // With an id of 0 or no arguments, the layout keeps its own default text.
            if (textId != 0) {
                TextView messageText = (TextView) content.findViewById(R.id.messageText);
                messageText.setText(textId);
            }
        }

        return builder.create();
    }
}
