package epson.maintain.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import epson.print.R;

/**
 * Shown after a nozzle check: tells the user how to read the printed pattern, and opens the
 * printer's nozzle check guidance (MaintainActivity.startBrowseNozzleCheckGuidance) on request.
 */
public class NozzleGuidanceDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.nozzle_guidance_title)
                .setMessage(R.string.nozzle_guidance_message)
                .setPositiveButton(R.string.nozzle_guidance_show, (dialog, which) ->
                        ((MaintainActivity) getActivity()).startBrowseNozzleCheckGuidance())
                .setNegativeButton(R.string.str_cancel, null)
                .create();
    }
}
