/*
 * Searches Wi-Fi scan results for Simple AP networks that already have a saved profile and reports
 * each one to the caller's Handler. start registers a receiver for scan results, starts a timeout
 * task and checks any results already present. Each check calls startScan again until five rounds
 * have run. Each new SSID is sent once as a Message whose what is idResult, with the SSID, printer
 * name and network ID in its Bundle. The end of the search is signalled by an empty message with
 * the same what, sent either after the last round or at the timeout, and then interruput tears the
 * search down.
 */
package com.epson.iprint.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class SearchKnownSimpleAP {
    public static final String TAG = "SearchKnownSimpleAP";

    public static final String PRINTER_NAME = "name";
    public static final String PRINTER_SSID = "ssid";
    public static final String NETWORK_ID = "id";

    /**
     * In seconds; start multiplies it by 1000 before passing it to ScanningObserver.
     */
    public static final int SCANNING_TIMEOUT = 15;
    private static final int MAX_RETRY_SCANING = 5; // 最大5回までスキャン結果を処理する
    // ScanResultの履歴に残っているscan hitから、MAX_SCANRESULT_TIME以内は有効と判定する
    private static final int MAX_SCANRESULT_TIME = 30 * 1000;       // 30sec
    /**
     * While retryScaning is below this (rounds 0, 1 and 2), results older than MAX_SCANRESULT_TIME
     * are skipped on API 17 and later; later rounds accept them whatever their age.
     */
    private static final int MAX_RETRY_SCANING_CHECKINGTIME = 3;    // 初回&リトライ後2回まで

    Context context = null;
    WifiManager mWifiManager = null;
    ScanningObserver scannigObserver = new ScanningObserver();
    NetworkStateChangeReciever networkStateChangeReciever = null;
    Handler mHandler = null;
    int idResult = 0;
    int timeout = SCANNING_TIMEOUT;

    // 前回のスキャン時間
    protected static long lastScan = 0;

    // スキャンの試探回数
    int retryScaning = 0;

    /**
     * SSIDs already reported in this search; start clears it so each SSID is sent at most once per
     * search.
     */
    ArrayList<String> listFoundSSID = new ArrayList<String>();

    boolean start(Context context, Handler handler, int idResult, int timeout) {
        EPLog.d(TAG, "start()");

        this.context = context;
        mHandler = handler;
        this.idResult = idResult;
        this.timeout = timeout;

        mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        // With Wi-Fi off, nothing is registered and false is returned, so no end message will
        // follow.
        if(!mWifiManager.isWifiEnabled()) {
            return false;
        }
        listFoundSSID.clear();
        retryScaning = 0;

        networkStateChangeReciever = new NetworkStateChangeReciever();
        // The receiver is registered before the immediate check, so results from the startScan
        // that check issues reach onScanResultAvailable.
        context.registerReceiver(networkStateChangeReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // スキャン開始
        scannigObserver.start(timeout * 1000);

        // ScanResultが既に存在する時には即座に結果を受けとる
        onScanResultAvailable();

        return true;
    }

	/**
	 * Stops the timeout task and unregisters the receiver; a second call finds the receiver null
	 * and skips unregistering.
	 */
	void interruput(){
        EPLog.d(TAG, "interruput()");
        scannigObserver.interrunpt();
        unRegisterReciever();
    }

    void unRegisterReciever() {
        if (networkStateChangeReciever != null) {
            context.unregisterReceiver(networkStateChangeReciever);
            networkStateChangeReciever = null;
        }
    }

	class ScanningObserver
	{
		AsyncTask<Void, Void, Void> observerTask = null;
		
		void start(final int timeout)
		{
			// Cancels any earlier task first, so each instance runs only one timeout at a time.
			interrunpt();
			EPLog.d(TAG, "Start ScanningObserver");
			observerTask = new AsyncTask<Void, Void, Void>()
			{
				protected Void doInBackground(Void... params)
				{
					try {
						// Sleeps in 100 ms steps; 15000 ms gives 150 steps. Checking isCancelled
						// after each step ends the task within about 100 ms of a cancel.
						for (int i = 0; i < timeout; i += 100) {
							Thread.sleep(100);
							if (isCancelled()){
								return null;
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						return null;
					}
					return null;
				}
				// A cancelled AsyncTask skips onPostExecute, so this runs only on a real timeout.
				// It also runs after an InterruptedException, because that path returns normally.
				protected void onPostExecute(Void result) {
					EPLog.i(TAG, "Timeout ScanningObserver");
					mHandler.sendEmptyMessage(idResult);
					interruput();
				}
			}.execute();
    	}
		
		void interrunpt()
		{
			// Only a task that is running and not yet cancelled is cancelled; cancel(false) lets
			// the current sleep finish before the loop sees isCancelled.
			if (observerTask != null && 
				observerTask.getStatus() == AsyncTask.Status.RUNNING &&
				!observerTask.isCancelled()) {
				EPLog.d(TAG, "Stop ScanningObserver");
				observerTask.cancel(false);
			}
		}
	}
	
	class NetworkStateChangeReciever extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                EPLog.d(TAG, "Scan Results Available");
                onScanResultAvailable();
			}
		}
	};
	void onScanResultAvailable() {

		long cur_time = SystemClock.elapsedRealtime();
		boolean bCheckResult = false;
		// API 17 and later filter each result by its own timestamp, so every round is checked;
		// older APIs rely on lastScan instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			bCheckResult = true;
		} else {
			// API 16以下用
			if (lastScan != 0 && (cur_time - lastScan) < MAX_SCANRESULT_TIME) {
				bCheckResult = true;
				EPLog.i(TAG, "onScanResultAvailable, use this Result");
			} else if (retryScaning > 0) {
				// 前回のスキャン時間以降に変化があるはずなので、
				// リトライ時は強制的に起動する
				bCheckResult = true;
				EPLog.i(TAG, "onScanResultAvailable, use this Retry Result");
			} else {
				EPLog.w(TAG, "onScanResultAvailable, ignore this Result");
			}
		}

		if (bCheckResult) {
			// Starts empty, so a SecurityException from getScanResults leaves nothing to process.
			List<ScanResult> result_list = new ArrayList<ScanResult>();
			try
			{
				result_list = mWifiManager.getScanResults();
			}
			catch(SecurityException se)
			{
                se.printStackTrace();
			}

			if(result_list.size()!=0) {
				for (ScanResult result : result_list) {

                    if (retryScaning < MAX_RETRY_SCANING_CHECKINGTIME) {
						// スキャン時間からMAX_SCANRESULT_TIME以上経過した結果は無視する
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							// Android Module timestamp micro sec. (usec)
							long result_timestamp_msec = result.timestamp / 1000;
							// ScanResult.timestamp is in microseconds since boot, so the division
							// puts it on the elapsedRealtime clock. A result 40 s old gives 40000,
							// which is at least 30000, so it is skipped.
							long check_timeout = cur_time - result_timestamp_msec;
							EPLog.i(TAG, "onScanResultAvailable, ScanResult SSID = " + result.SSID + " past " + check_timeout + " msec");
							if (check_timeout >= MAX_SCANRESULT_TIME) {
								// 無視する
								EPLog.w(TAG, "onScanResultAvailable, ignore this");
								continue;
							}
						}
					}

					String ssid = WiFiUtils.removeQuotationsInSSID(result.SSID);
					if (WiFiUtils.isSimpleAP(ssid)) {

						// A saved profile with a valid network ID is reported at once and skips
						// the disabled-profile lookup.
						int network_id = WiFiUtils.getNetworkId(mWifiManager, ssid);
						if (network_id != -1) {
                            EPLog.i(TAG, "Normal Simple AP Profile =" + ssid);
							onFindPrinterResult(network_id, ssid);
                            continue;

						}

						// Only below API 23 is a disabled profile also looked up.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
							// プロファイルが存在するがenableでない場合
							network_id = WiFiUtils.getExistSimpleApDisabled(mWifiManager, ssid);
							if ( network_id != -1) {
                                EPLog.i(TAG, "Disabled Simple AP Profile =" + ssid);
								onFindPrinterResult(network_id, ssid);
                            }
                        }
					}
				}
			}
		}

		// Every call counts as a round, even when its results were ignored; the fifth round sends
		// the end message instead of scanning again.
		lastScan = cur_time;
		retryScaning++;
		if (retryScaning < MAX_RETRY_SCANING) {
			EPLog.i(TAG, "Retry startScan()");
			mWifiManager.startScan();
		} else {
			EPLog.i(TAG, "MAX_RETRY_SCANING");
			mHandler.sendEmptyMessage(idResult);
			interruput();
		}
	}

	void onFindPrinterResult(int network_id, String ssid) {
		// A repeated SSID within one search is only logged, not sent again.
		if(listFoundSSID.contains(ssid)) {
			EPLog.i(TAG, "Notice already");
		}
		else {
			listFoundSSID.add(ssid);

			// The printer name comes from stored Simple AP info when present; otherwise it is
			// derived from the SSID.
			WiFiUtils.SimpleAPInfo info = WiFiUtils.getSimpleAPInfoDB(context, ssid);
			if (info == null) {
				info = new WiFiUtils.SimpleAPInfo();
				info.ssid = ssid;
				info.printerName = WiFiUtils.getPrinterNetoworkName(ssid);
			}

			Message mesg = Message.obtain();
			mesg.what = idResult;
			Bundle data = new Bundle();
			data.putString(PRINTER_SSID, info.ssid);
            data.putString(PRINTER_NAME, info.printerName);
			data.putInt(NETWORK_ID, network_id);
			mesg.setData(data);
			mHandler.sendMessage(mesg);
		}
	}

}
