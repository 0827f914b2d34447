/*
 * Shows a progress panel inflated from a layout, with an optional message and an optional cancel
 * button. newInstance stores the options in an argument bundle that onCreateView reads back.
 * Neither the back key nor taps close the panel, so it stays until code dismisses it. Pressing
 * cancel opens a ConfirmCancelDialog under the caller's tag, and the hosting activity's
 * DialogCancelListener handles a confirmed cancel.
 */
package com.epson.iprint.storage;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import epson.print.R;

public class LocalProgressDialog extends DialogFragment {

	private static final String LOG_TAG = "MyProgress";

	private static final String PARAM_CANCELABLE = "cancelable";
	private static final String PARAM_MESSAGE_ID = "message-id";
	private static final String PARAM_CANCEL_CONFIRM_DIALOG_TAG =
			"tag_confirm-cancel";

	/**
	 * Set in onCreateView from the arguments and read by showCancelConfirmDialog; it may be null
	 * only when the button is hidden.
	 */
	private String mCancelConfirmDialogTag;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// Removes the title bar, so the window shows only the inflated view.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Bundle bundle = getArguments();
		boolean cancelable = bundle.getBoolean(PARAM_CANCELABLE, false);
		// A message id of 0 means no message: the text view is hidden below instead of being given
		// text.
		int messageId = bundle.getInt(PARAM_MESSAGE_ID, 0);
		mCancelConfirmDialogTag = bundle.getString(PARAM_CANCEL_CONFIRM_DIALOG_TAG);

		View view = inflater.inflate(R.layout.my_progress, container, false);
		Button button = (Button) view.findViewById(R.id.cancelButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCancelConfirmDialog();
			}
		});
		button.setText(R.string.str_cancel);
		// GONE rather than INVISIBLE, so a hidden button takes no space in the layout.
		button.setVisibility(cancelable ? View.VISIBLE : View.GONE);

		TextView textView = (TextView) view.findViewById(R.id.messageText);
		if (messageId != 0) {
			textView.setText(messageId);
		}
		textView.setVisibility(messageId == 0 ? View.GONE : View.VISIBLE);

		((LinearLayout) view.findViewById(R.id.dialog_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				return; // ignore clicks behind the dialog
			}
		});

		// consume back key
		view.setFocusableInTouchMode(true);
		// The view needs focus for the key listener below to receive key events; returning true
		// for BACK consumes the key, so it is not handled further.
		view.requestFocus();
		view.setOnKeyListener( new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK ) {
					return true; // ignore
				}
				return false;
			}
		});

		// Also turns off dialog-level cancel, matching the consumed back key.
		setCancelable(false);

		return view;
	}

	public static LocalProgressDialog newInstance(
			boolean cancelable, int messageId,
			String cancelConfirmDialogTag) {
		// A cancel button needs a tag for the confirm dialog. For example, newInstance(true, id,
		// null) throws, while newInstance(false, id, null) is accepted.
		if (cancelable && cancelConfirmDialogTag == null) {
			throw new IllegalArgumentException();
		}
		LocalProgressDialog f = new LocalProgressDialog();

		Bundle args = new Bundle();
		args.putBoolean(PARAM_CANCELABLE, cancelable);
		args.putInt(PARAM_MESSAGE_ID, messageId);
		args.putString(PARAM_CANCEL_CONFIRM_DIALOG_TAG,
				cancelConfirmDialogTag);
		f.setArguments(args);

		return f;
	}

	private void showCancelConfirmDialog() {
		if (mCancelConfirmDialogTag == null) {
			throw new IllegalStateException();
		}
		// getFragmentManager returns null once the fragment is no longer attached, and then no
		// confirm dialog is shown.
		FragmentManager mgr = getFragmentManager();
		if (mgr == null) {
			// We are already in background!
			return;
		}
		ConfirmCancelDialog newFragment =
				ConfirmCancelDialog.newInstance(R.string.str_msg_scan_cancel);
		newFragment.show(mgr, mCancelConfirmDialogTag);
	}
}
