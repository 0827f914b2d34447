/*
 * newInstance stores a string resource id in the fragment's arguments, and onCreateDialog reads it
 * back to build an AlertDialog with that message.
 */
package epson.print;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Shows one message with an OK button that closes the dialog.
 */
public class SimpleMessageDialogFragment extends DialogFragment {
    private static final String PARAM_MESSAGE_ID = "message_id";

    public static SimpleMessageDialogFragment newInstance(int messageId) {
        SimpleMessageDialogFragment fragment = new SimpleMessageDialogFragment();
        Bundle args = new Bundle();
        // The id goes in the arguments rather than a field because the framework rebuilds a
        // destroyed fragment from its arguments.
        args.putInt(PARAM_MESSAGE_ID, messageId);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setMessage(requireArguments().getInt(PARAM_MESSAGE_ID))
                .setPositiveButton(R.string.str_ok, null)
                .create();
    }
}
