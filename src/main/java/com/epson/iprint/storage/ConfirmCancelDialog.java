/*
 * Shows a yes/no dialog whose message comes from a string resource passed through newInstance's
 * argument bundle. Choosing yes calls cancel() on the hosting activity, which must implement
 * DialogCancelListener. Choosing no only closes the dialog.
 */
package com.epson.iprint.storage;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import epson.print.R;

public class ConfirmCancelDialog extends DialogFragment {

	private static final String PARAM_MESSAGE_RESOURCE_ID = "message_id";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Relies on the bundle set by newInstance; a fragment built with the bare constructor has
		// no arguments, so this read would throw.
		int msgResourceId = args.getInt(PARAM_MESSAGE_RESOURCE_ID);
		
		// Back key and outside taps cannot dismiss the dialog, so the user has to choose yes or
		// no.
		setCancelable(false);

		return new AlertDialog.Builder(getActivity())
		.setMessage(msgResourceId)
		.setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doCancel();
			}
		})
		.setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// nop
			}
		})
		.create();
	}

	public static ConfirmCancelDialog newInstance(int msgResourceId) {
		ConfirmCancelDialog dialog = new ConfirmCancelDialog();
		Bundle args = new Bundle();
		args.putInt(PARAM_MESSAGE_RESOURCE_ID, msgResourceId);

		dialog.setArguments(args);
		return dialog;
	}

	private void doCancel() {
		FragmentActivity activity = getActivity();
		// A detached fragment has no activity, so the request is dropped; an activity that does
		// not implement DialogCancelListener makes the cast below throw ClassCastException.
		if (activity == null) {
			return;
		}

		((DialogCancelListener) (activity)).cancel();
	}


	public interface DialogCancelListener {
		void cancel();
	}

}
