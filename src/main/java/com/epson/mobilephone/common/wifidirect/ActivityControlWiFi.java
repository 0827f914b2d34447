/*
 * Finishes with RESULT_OK or RESULT_CANCELED depending on whether Wi-Fi becomes usable. On create
 * it opens the OS Wi-Fi settings when asked by an extra, asks the user to turn Wi-Fi on when it is
 * off, or finishes OK at once. After the dialog's OK button or the return from settings, a Wi-Fi
 * network callback is registered: an available network finishes OK, a lost one cancels, and
 * capability changes feed the supplicant state into onSupplicantState. ScanningObserver is a
 * 10-second timer that finishes OK when it runs out unless interrupted first.
 */
package com.epson.mobilephone.common.wifidirect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

/**
 * Activity to enable Wi-Fi and wait for a Wi-Fi network connection.
 */
public class ActivityControlWiFi extends Activity {
	public static final String TAG = "ActivityControlWiFi";
	
	/**
	 * Dialog id given to showDialog and matched in onCreateDialog; it is not a request code, even
	 * though it shares the value 0 with ID_SHOWWIFISETTINGS.
	 */
	final int IDD_NO_WIFI = 0;

	WifiManager mWifiManager = null;
	/**
	 * Stays null until registerReciever runs; the null checks elsewhere use it to register the
	 * callback only once and to unregister only what was registered.
	 */
	private ConnectivityManager connectivityManager;

	ScanningObserver scannigObserver = new ScanningObserver();
	
	/**
	 * In milliseconds; the observer sleeps in 100 ms steps, so a full run is 100 sleeps.
	 */
	public final static int SCANNING_TIMEOUT = 10 * 1000;
	/**
	 * Counts SCANNING states across the activity's life and is never reset; once it exceeds
	 * MAX_RETRY_SCANNING, the activity finishes OK.
	 */
	int scancount = 0;
	final int MAX_RETRY_SCANNING = 5;
	
	boolean showWifiSettings = false;
	final int ID_SHOWWIFISETTINGS = 0;
	
	boolean showProgress = false;
	

	public final static String SHOWWIFISETTINGS = "com.epson.iprint.wifidirect.wifisettings";
	public final static String SHOWPROGRESS = "com.epson.iprint.wifidirect.progress";

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		EPLog.d(TAG, "onCreate()");

		super.onCreate(savedInstanceState);

		mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		
		// Hide the title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
        	// A missing extra reads as false, so with no extras the activity goes straight to the
        	// Wi-Fi check.
        	showProgress = bundle.getBoolean(SHOWPROGRESS, false);
        	showWifiSettings = bundle.getBoolean(SHOWWIFISETTINGS, false);
        }

        // The progress layout is set only on request; otherwise no content view is set apart from
        // any dialog.
        if (showProgress) {
            setContentView(R.layout.progress);
        }
        
        // Returns before the Wi-Fi check; the outcome arrives later in onActivityResult with this
        // request code.
        if (showWifiSettings) {
        	// Connect wifi
        	WiFiUtils.showOsWifiSettings(this, ID_SHOWWIFISETTINGS);
        	return;
        }

		if (mWifiManager.isWifiEnabled() == false) {
			showDialog(IDD_NO_WIFI);
			return;
		}

		EPLog.d(TAG, "Already WiFi Enabled");
		onOK();
		return;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		EPLog.d(TAG, "onResume()");
		
		super.onResume();
		NfcDispatchUtils.enableForegroundDispatch(this, null, null);

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		NfcDispatchUtils.disableForegroundDispatch(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		EPLog.d(TAG, "onActivityResult()");
		
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ID_SHOWWIFISETTINGS:

			int wifiState = mWifiManager.getWifiState();
			boolean bCancel = false;
			// The do-while(false) lets break skip setting bCancel; only a state other than enabled
			// or enabling reaches the cancel flag.
			do {

				if (wifiState == WifiManager.WIFI_STATE_ENABLED
				 || wifiState == WifiManager.WIFI_STATE_ENABLING) {
					if (WiFiUtils.getInstance(this).getCurSSID() == null) {
						scannigObserver.interrunpt();
						onCancel();
					}
					break;
				}
				
				bCancel = true;
			} while (false);
			
			if (bCancel) onCancel();
			else {
				// Registers only when no callback has been registered yet, because this path can
				// follow the dialog's OK button, which already registered one.
				if (connectivityManager == null) registerReciever();
				mWifiManager.startScan();
			}

			break;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		EPLog.d(TAG, "onDestroy()");
		
		super.onDestroy();

		if (connectivityManager != null) {
			connectivityManager.unregisterNetworkCallback(networkCallback);
		}
		// Cancelling the timer means its onPostExecute, and so onOK, does not run after the
		// activity is gone.
		scannigObserver.interrunpt();
	}

	private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

		@Override
		public void onAvailable(Network network) {
			super.onAvailable(network);

			EPLog.d(TAG, "Supplicant State Changed: State = " + network);
			// The timer is stopped before onOK so it cannot finish the activity a second time.
			scannigObserver.interrunpt();
			onOK();
		}

		@Override
		public void onLost(Network network) {
			super.onLost(network);
			onCancel();
		}

		@Override
		public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
			super.onCapabilitiesChanged(network, networkCapabilities);

			// getTransportInfo exists only from Android Q; the cast relies on the request being
			// limited to Wi-Fi transport.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				WifiInfo wifiInfo = (WifiInfo) networkCapabilities.getTransportInfo();
				callSupplicantStateFromWiFiInfo(wifiInfo);
			}
		}
	};

	/**
	 * Wi-Fi ON Dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs other than IDD_NO_WIFI are left to the superclass.
		Dialog dialog = super.onCreateDialog(id);
		
		switch (id) {
		case IDD_NO_WIFI:

			dialog = new AlertDialog.Builder(this).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The callback is registered before Wi-Fi is turned on so that state changes
					// during enabling are not missed.
					registerReciever();
					boolean bRet = mWifiManager.setWifiEnabled(true);
					EPLog.d(TAG, "setWifiEnabled return " + bRet);
					if (bRet) {
						WifiInfo wifiInfo = null;
						// The current state is checked at once, since the callback may not report
						// a state that was reached before registration.
						wifiInfo = mWifiManager.getConnectionInfo();
						callSupplicantStateFromWiFiInfo(wifiInfo);
					}
					else {
						// When setWifiEnabled returns false, the user is sent to the OS settings
						// instead and the result comes back through onActivityResult.
						WiFiUtils.showOsWifiSettings(ActivityControlWiFi.this, ID_SHOWWIFISETTINGS);
					}
				}
			}).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Wi-Fi OFF to cancel. 
					onCancel();
					return;
				}

			}).setMessage(getString(R.string.str_no_wifi)).setCancelable(false).create();
			break;
		}
		return dialog;
	}


	
	/**
	 * Process successful. 
	 */
	void onOK() {
		EPLog.d(TAG, "finish():RESULT_OK");
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Cancel a process.
	 */
	void onCancel() {
		EPLog.d(TAG, "finish():RESULT_CANCELED");
		setResult(RESULT_CANCELED);
		finish();
	}
	
	
	/**
	 * Register a network callback so we can receive Wi-Fi state information.
	 */
	void registerReciever() {

		NetworkRequest networkRequest = new NetworkRequest.Builder()
				.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
				.build();

		connectivityManager = getSystemService(ConnectivityManager.class);

		connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
	}


	/**
	 * Calls {@link #onSupplicantState(SupplicantState)} with the result
	 * from {@link WifiInfo#getSupplicantState()} if the specified
	 * {@link WifiInfo} object is not null.
	 *
	 * @param wifiInfo
	 */
	private void callSupplicantStateFromWiFiInfo(WifiInfo wifiInfo) {
		if (wifiInfo != null) {
			onSupplicantState(wifiInfo.getSupplicantState());
		}
	}
	
	/**
	 * Handles a change of the supplicant state.
	 * 
	 * @param supplicantState
	 */
	private void onSupplicantState(SupplicantState supplicantState) {
		EPLog.d(TAG, "Supplicant State Changed: State = " + supplicantState.toString());

		// COMPLETED needs no action here because onAvailable finishes OK. For example, the sixth
		// SCANNING event makes scancount 6, which is more than 5, so onOK runs instead of
		// restarting the timer.
		switch (supplicantState) {
			case COMPLETED:
				// complete
				break;

			case INACTIVE:
			case DORMANT:
				onOK();
				break;
			case UNINITIALIZED:
			case INVALID:
				// invalid
				break;
			case DISCONNECTED:
				// disconnect(idle)
				scannigObserver.start();
				break;
			case ASSOCIATING:
				scannigObserver.interrunpt();
				break;
			case SCANNING:
				// scan
				scancount++;
				if (scancount > MAX_RETRY_SCANNING) {
					onOK();
				}
				else {
					scannigObserver.start();
				}
				break;
			default:
				// Others
				break;
		}
	}

	class ScanningObserver {
		AsyncTask<Void, Void, Void> observerTask = null;
	
		void start() {
			// A running earlier timer is cancelled first, so each start begins a fresh 10-second
			// window.
			interrunpt();
			EPLog.d(TAG, "Start ScanningObserver");
			observerTask = new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... args) {
					int i = 0;
					// cancel(false) does not interrupt the sleep, so the isCancelled check after
					// each step is what ends the loop within 100 ms. A cancelled task skips
					// onPostExecute, but an InterruptedException returns normally and does reach
					// onOK.
					while (i < SCANNING_TIMEOUT) {
						try {
							Thread.sleep(100);
							i+=100;
							if (isCancelled()) {
								break;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
						
					}
					return null;
				}
				protected void onPostExecute(Void results) {
		        	EPLog.i(TAG, "Timeout ScanningObserver");
		    		onOK();
		        }
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR );
		}

		void interrunpt() {
			// Cancels only a task that is running and not yet cancelled; calling this when nothing
			// has started does nothing.
			if (observerTask != null
			 && observerTask.getStatus() == AsyncTask.Status.RUNNING
			 && observerTask.isCancelled()!=true ) {
				EPLog.d(TAG, "Stop ScanningObserver");
				observerTask.cancel(false);
			}
		}
		
	}
	
	
}
