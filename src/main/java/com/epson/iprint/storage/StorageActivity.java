/*
 * Serves as a base activity for storage screens. It sets up the shared secure store on create and
 * offers helpers for modal error dialogs, clear buttons bound to text fields, connectivity checks
 * and input length limits. OverlayProgress drives a separate StorageWaitingActivity through an
 * intent and broadcasts, each tagged with a random request code. Cancel requests from that screen
 * come back as broadcasts that a registered receiver filters by the code before calling the
 * caller's CancelRequestCallback.
 */
package com.epson.iprint.storage;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import epson.print.ActivityIACommon;
import epson.print.R;

import java.util.Random;

class StorageActivity extends ActivityIACommon {

	public interface CancelRequestCallback {
		void onCancelRequest(Intent intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// Runs on every create, so the shared store is ready before subclass code that runs after
    	// super.onCreate.
    	StorageSecureStore.initSharedSecureStore(getApplicationContext());
	}

	protected void showErrorDialog(String message) {
		showErrorDialog(message, null);
	}

	void showErrorDialog(int resourceId) {
		showErrorDialog(getString(resourceId));
	}

	void showConnectionError() {
		String errorMessage = getString(R.string.network_error_mes);
		// Here OK opens the wireless settings screen and finishes this activity.
		showErrorDialog(errorMessage,
				new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}

	void showErrorDialog(String message,
			final Intent nextActivityStartIntent) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(message);
		// The dialog can only be closed with OK.
		b.setCancelable(false);
		b.setPositiveButton(getString(R.string.str_ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// With a null intent, OK just closes the dialog and the activity stays open.
				if (nextActivityStartIntent != null) {
					startActivity(nextActivityStartIntent);
					finish();
				}
			}
		});
		AlertDialog errorDialog = b.create();
		errorDialog.show();
	}

	/**
	 * Unlike showErrorDialog, OK always finishes the activity.
	 */
	void showErrorDialogAndFinish(String message) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(message);
		b.setCancelable(false);
		b.setPositiveButton(getString(R.string.str_ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finish();
			}
		});
		AlertDialog errorDialog = b.create();
		errorDialog.show();
	}

	void bindClearButton(int editId, int clearButtonId) {
		bindClearButton(editId, clearButtonId, null);
	}

	/**
	 * The clear button is visible exactly when the field has text. The listener, if given, is told
	 * the button's visibility after every text change, even when it did not change.
	 */
	void bindClearButton(int editId, int clearButtonId, OnVisibilityListener listener) {
		final EditText editText = (EditText)findViewById(editId);
		final Button clearButton = (Button)findViewById(clearButtonId);

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {

				if (editText.getText().toString().length() > 0){
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.GONE);
				}

				if (listener != null) {
					listener.onVisibilityChanged(clearButton.getVisibility());
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

		});

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editText.getText().clear();
			}
		});

		// Sets the initial state only when text is already present; for an empty field, the
		// visibility from the layout stands and the listener is not called.
		if (editText.getText().toString().length() > 0){
			clearButton.setVisibility(View.VISIBLE);
		}
	}

	abstract class OnVisibilityListener {
		public abstract void onVisibilityChanged(int visibility);
	}

	public boolean isConnected() {

		ConnectivityManager cm = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		// Below Android Q, a network that is still connecting counts as connected.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
				return true;
			} else {
				return false;
			}
		} else {

			// From Q on, the network needs a cellular or Wi-Fi transport plus the internet and
			// validated capabilities. For example, a Wi-Fi network not yet validated gives false,
			// as do null capabilities.
			NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
			if (
					networkCapabilities != null &&
							(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
									networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) &&
							networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
							networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
			) {
				return true;
			} else {
				return false;
			}

		}
	}

	/**
	 * Replaces any filters already on the field with this single length filter.
	 */
	void setInputMaxLength(EditText edittext, int length) {
		edittext.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(length) });
	}

	public class OverlayProgress {
		/**
		 * The cancel receiver currently registered, or null; setCancelReceiver unregisters the old
		 * one before storing a new one, so each OverlayProgress holds at most one.
		 */
		BroadcastReceiver mCancelReceiver;
		int mRequestCode;

		public OverlayProgress() {
			// A random code in [0, Integer.MAX_VALUE) that tags every intent and broadcast, so a
			// cancel broadcast carrying another overlay's code is ignored.
			mRequestCode = (new Random()).nextInt(Integer.MAX_VALUE);
			setCancelReceiver(null);
		}

		public void show() {
			show(null, null);
		}

		void show(String message) {
			show(message, null);
		}

		void show(String message, CancelRequestCallback callback){
			show(message, callback, true);
		}

		/**
		 * When wait is true, this blocks the calling thread, checking
		 * StorageWaitingActivity.bShowing every 200 ms, and returns once the flag is set.
		 */
		void show(String message, CancelRequestCallback callback, boolean wait){
			Intent intent = new Intent(StorageActivity.this, StorageWaitingActivity.class);
			intent.putExtra(StorageWaitingActivity.EXTRA_REQUEST_CODE, mRequestCode);
			if (message != null) {
				intent.putExtra(StorageWaitingActivity.EXTRA_MESSAGE, message);
			}
			if (callback != null) {
				intent.putExtra(StorageWaitingActivity.EXTRA_CANCEL_ENABLED, true);
				// The receiver is registered before the waiting activity starts, so it is in place
				// for any cancel request that activity sends.
				registerCancelRequestReceiver(callback);
			}
			startActivity(intent);
			while (wait && ! StorageWaitingActivity.bShowing){
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		void changeMessage(String message) {
			Intent intent = new Intent(StorageWaitingActivity.CHANGE_ACTION);
			// Carries the request code so receivers can tell which overlay the new message is for.
			intent.putExtra(StorageWaitingActivity.EXTRA_REQUEST_CODE, mRequestCode);
			intent.putExtra(StorageWaitingActivity.EXTRA_MESSAGE, message);
			sendBroadcast(intent);
		}

		void registerCancelCallback(CancelRequestCallback callback) {
			Intent intent = new Intent(StorageWaitingActivity.REGISTER_ACTION);
			intent.putExtra(StorageWaitingActivity.EXTRA_REQUEST_CODE, mRequestCode);
			intent.putExtra(StorageWaitingActivity.EXTRA_CANCEL_ENABLED, true);
			// Registers the receiver before broadcasting, so it exists by the time the waiting
			// screen enables cancel.
			registerCancelRequestReceiver(callback);
			sendBroadcast(intent);
		}

		public void dismiss() {
			Intent intent = new Intent(StorageWaitingActivity.DISMISS_ACTION);
			intent.putExtra(StorageWaitingActivity.EXTRA_REQUEST_CODE, mRequestCode);
			sendBroadcast(intent);
			// Also unregisters this overlay's cancel receiver; with none registered, the field
			// simply stays null.
			setCancelReceiver(null);
		}

		void setCancelReceiver(BroadcastReceiver receiver){
			if (mCancelReceiver != null){
				unregisterReceiver(mCancelReceiver);
			}
			mCancelReceiver = receiver;
		}

		void registerCancelRequestReceiver(final CancelRequestCallback callback) {
			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// A missing extra reads as 0.
					int requestCode = intent.getIntExtra(StorageWaitingActivity.EXTRA_REQUEST_CODE, 0);
					if (action.equals(StorageWaitingActivity.CANCEL_REQUEST_ACTION) &&
							mRequestCode == requestCode) {
						callback.onCancelRequest(intent);
					}
				}
			};
			registerReceiver(receiver, new IntentFilter(StorageWaitingActivity.CANCEL_REQUEST_ACTION));
			// Replaces any earlier receiver, which setCancelReceiver unregisters.
			setCancelReceiver(receiver);
		}

	}

	/**
	 * Passes the String to Activity.setTitle.
	 */
	void setTitle(String label) {
		super.setTitle(label);
	}

}
