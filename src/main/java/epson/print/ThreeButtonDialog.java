/*
 * newInstance keeps the layout id in the arguments, and onCreateDialog inflates that layout and
 * wires its three buttons. Each button dismisses the dialog and then reports its number. onCancel
 * reports 0. report() forwards the number to the hosting activity only when that activity
 * implements DialogCallback.
 */
package epson.print;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Shows a layout that holds three buttons (@android:id/button1, button2, button3). A click closes
 * the dialog and reports the button's number (1, 2 or 3) to the activity's DialogCallback; back
 * reports 0.
 */
public class ThreeButtonDialog extends DialogFragment {
    private static final String PARAM_LAYOUT_ID = "layout_id";
    /**
     * Index i in this array is reported as number i + 1.
     */
    private static final int[] BUTTON_IDS = {android.R.id.button1, android.R.id.button2, android.R.id.button3};

    public interface DialogCallback {
        void callback(int button);
    }

    public static ThreeButtonDialog newInstance(int layoutId) {
        ThreeButtonDialog dialog = new ThreeButtonDialog();
        Bundle args = new Bundle();
        args.putInt(PARAM_LAYOUT_ID, layoutId);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater()
                .inflate(requireArguments().getInt(PARAM_LAYOUT_ID), null);
        for (int i = 0; i < BUTTON_IDS.length; i++) {
            // Each click listener needs its own final copy of the number: for example, i = 1 is
            // button2, which reports 2.
            final int button = i + 1;
            // The layout must hold all three ids, because a missing one makes findViewById return
            // null and this line throw.
            view.findViewById(BUTTON_IDS[i]).setOnClickListener(v -> {
                // dismiss() does not go through onCancel, so a click reports only its button's
                // number and never a 0 as well.
                dismiss();
                report(button);
            });
        }
        return new AlertDialog.Builder(requireActivity()).setView(view).create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        report(0);
    }

    private void report(int button) {
        // A null activity (fragment detached) or one without DialogCallback receives nothing.
        if (getActivity() instanceof DialogCallback) {
            ((DialogCallback) getActivity()).callback(button);
        }
    }
}
