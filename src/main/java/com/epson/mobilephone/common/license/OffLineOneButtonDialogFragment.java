/*
 * Shows a one-button alert whose message is looked up from the fragment's tag when the dialog is
 * created, so a caller chooses the message only through the tag it passes to show. OK only
 * dismisses, and getMessage is shared with OffLineTwoButtonDialogFragment.
 */
package com.epson.mobilephone.common.license;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Tells that a function needs the network. The tag names the message: the string resource of
 * the same name (e.g. "unable_get_legal_version").
 */
public class OffLineOneButtonDialogFragment extends DialogFragment {

    public static void show(FragmentActivity activity, String tag) {
        new OffLineOneButtonDialogFragment().show(activity.getSupportFragmentManager(), tag);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setMessage(getMessage(this))
                .setPositiveButton(R.string.str_ok, null)
                .create();
    }

    static String getMessage(DialogFragment dialog) {
        // getIdentifier returns 0 when the app's package has no string resource of that name, so
        // an unknown tag gives a null message rather than an exception.
        int id = dialog.getResources().getIdentifier(dialog.getTag(), "string", dialog.requireContext().getPackageName());
        return id == 0 ? null : dialog.getString(id);
    }
}
