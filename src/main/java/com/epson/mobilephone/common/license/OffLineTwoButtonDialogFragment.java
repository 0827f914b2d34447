/*
 * Builds a two-button alert whose message is the tag's string resource, then a line break, then
 * the URL, and forwards each button press to the host activity. The URL is kept in the arguments
 * Bundle and the message key is kept in the fragment tag, so both are still there when the dialog
 * is recreated.
 */
package com.epson.mobilephone.common.license;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Tells that a document can't be shown offline and offers to copy its URL: OK (positive) closes,
 * the copy button (negative) copies. The tag names the message as in OffLineOneButtonDialogFragment.
 */
public class OffLineTwoButtonDialogFragment extends DialogFragment {
    private static final String PARAM_URL = "url";

    public interface OnClickDialogButtonListener {
        void onClickPositive(OffLineTwoButtonDialogFragment dialog, String tag);

        void onClickNegative(OffLineTwoButtonDialogFragment dialog, String tag);
    }

    public static void show(FragmentActivity activity, String tag, String url) {
        OffLineTwoButtonDialogFragment dialog = new OffLineTwoButtonDialogFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_URL, url);
        dialog.setArguments(args);
        // Back presses and taps outside the dialog don't close it, which leaves the two buttons as
        // the user's only way out.
        dialog.setCancelable(false);
        dialog.show(activity.getSupportFragmentManager(), tag);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity must implement OnClickDialogButtonListener, otherwise this cast throws
        // ClassCastException when the dialog is created.
        final OnClickDialogButtonListener listener = (OnClickDialogButtonListener) requireActivity();
        return new AlertDialog.Builder(requireActivity())
                .setMessage(OffLineOneButtonDialogFragment.getMessage(this) + "\n" + requireArguments().getString(PARAM_URL))
                .setPositiveButton(R.string.str_ok, (dialog, which) -> listener.onClickPositive(this, getTag()))
                .setNegativeButton(R.string.copy_url, (dialog, which) -> listener.onClickNegative(this, getTag()))
                .create();
    }
}
