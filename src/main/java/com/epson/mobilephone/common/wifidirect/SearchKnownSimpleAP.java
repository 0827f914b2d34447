/*
 * Finds printers broadcasting a Simple AP network for which the device already holds a saved Wi-Fi
 * profile, reporting each through a caller-supplied Handler. The start call registers a
 * scan-result receiver, arms a timeout task and checks current results at once; every check then
 * requests a new scan, until five checks have run or the timeout fires. Each found printer is
 * posted as a message carrying SSID, printer name and network id, while the end of the search is
 * posted as an empty message with the same what code. Both end paths call interruput, which
 * cancels the timer and unregisters the receiver.
 */
package com.epson.mobilephone.common.wifidirect;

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
    public static final int SCANNING_TIMEOUT = 15;

	public final static String TAG="SearchKnownSimpleAP";
	public  final static String PRINTER_SSID ="ssid";
	public  final static String PRINTER_NAME ="name";
    public final static String NETWORK_ID ="id";

	Context context=null;
	WifiManager mWifiManager =null;
	ScanningObserver scannigObserver =new ScanningObserver();
	NetworkStateChangeReciever networkStateChangeReciever =null;
	Handler mHandler=null;
	int idResult=0;
    int timeout =SCANNING_TIMEOUT;

    /**
     * Static, so one instance's last check time also gates the next instance's first check below
     * API 17.
     */
    protected static long lastScan =0;
    private static final int MAX_SCANRESULT_TIME =30000; 
    private static final int MAX_RETRY_SCANING_CHECKINGTIME =3;
    private static final int MAX_RETRY_SCANING =5;
    int retryScaning =0;
 
    ArrayList<String> listFoundSSID  =new ArrayList<String>();
    
	/**
	 * Returns false without registering anything when Wi-Fi is off; otherwise resets the per-run
	 * duplicate list and retry count before anything can report. The timeout is in seconds and is
	 * converted to milliseconds for the observer.
	 */
	boolean  start(Context context, Handler handler, int idResult ,int timeout ){
		EPLog.d(TAG,"start()");
    	
		this.context=context;
    	this.mHandler=handler;
    	this.idResult =idResult;
        this.timeout =timeout;
    	
    	mWifiManager =(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	if( !mWifiManager.isWifiEnabled()){
    		return false;
    	} else {
    		listFoundSSID.clear();
    		retryScaning =0;
    		
    		// スキャン状況監視をします ＆ タイムアップを監視をします
   			networkStateChangeReciever =new NetworkStateChangeReciever();
   	        context.registerReceiver(networkStateChangeReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
   	        scannigObserver.start( timeout * 1000);
   	        
   	        // (APIのバージョンにより)最新のスキャン結果が出ている可能性があり
   	        // まず現在の結果を確認します。
   	        onScanResultAvailable();
   	    	return true;
    	}
    }
    
    void interruput(){
		EPLog.d(TAG,"interruput()");
    	scannigObserver.interrunpt();
    	unRegisterReciever();
    }
    
    /**
     * The null check and reset make repeated calls harmless, which matters because both the retry
     * limit and the timer can end the same run.
     */
    void unRegisterReciever(){
		if( networkStateChangeReciever!=null){
	        context.unregisterReceiver(networkStateChangeReciever);
	        networkStateChangeReciever=null;
	     }
    }
    
    /**
     * Below API 17 results are used only if the previous check was under 30 s ago or this is not
     * the first check, so a first call with an old lastScan does nothing but request a fresh scan.
     * Example: lastScan 0 on a first call is ignored; the retry below then starts a scan whose
     * broadcast arrives with retryScaning 1 and is used.
     */
    void onScanResultAvailable(){
        long cur_time = SystemClock.elapsedRealtime();
        boolean bCheckResult = false;

        if (Build.VERSION.SDK_INT >= 17) {
            bCheckResult = true;
        } else {
            if ((lastScan != 0) && (cur_time - lastScan < MAX_SCANRESULT_TIME)) {
                bCheckResult = true;
                EPLog.i(TAG, "onScanResultAvailable, use this Result");
            } else if (retryScaning > 0) {
                bCheckResult = true;
                EPLog.i(TAG, "onScanResultAvailable, use this Retry Result");
            } else {
                EPLog.w(TAG, "onScanResultAvailable, ignore this Result");
            }
        }
        if (bCheckResult) {
            List<ScanResult> result_list = new ArrayList<ScanResult>();

            try {
                // On SecurityException the empty list stays in place, so the check just waits for
                // the next scan.
                result_list = mWifiManager.getScanResults();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            if (result_list.size() == 0) {
                // nothing, wait.
            } else {
    		for( ScanResult result : result_list)
    		{
                    /**
                     * スキャンによっては、過去のスキャン結果も渡されてしまうため
                     * onScanResultAvailable()までの時間とスキャンの時間の差分を求め、
                     * 設定以上に差があるものは除外する。
                     * 4度目以降の呼び出しでは除外は行わない。
                     * API 17未満は時間を持ち合わせていないので除外は行わない。
                     */
                    if ((retryScaning < MAX_RETRY_SCANING_CHECKINGTIME) && (Build.VERSION.SDK_INT >= 17)) {
                        // SDK 17 以降は時間管理できる
                        long span = cur_time - (result.timestamp / 1000);
                        EPLog.i(TAG, "onScanResultAvailable, ScanResult SSID = " + result.SSID + " past " + span + " msec");
                        if (span >= MAX_SCANRESULT_TIME) {
                            EPLog.w(TAG, "onScanResultAvailable, ignore this");
                            continue;    // 次のresultへ
                        }
                    }

                    String ssid = WiFiUtils.removeQuotationsInSSID(result.SSID);
                    if (WiFiUtils.isSimpleAP(ssid)) {
                        // A found network id is reported directly; only when none is found and the
                        // API level is below 23 is a disabled Simple AP profile looked up instead.
                        int id = WiFiUtils.getNetworkId(mWifiManager, ssid);
                        if (id != -1) {
                            // プロファイルとして既に1件あった場合
                            EPLog.i(TAG, "Normal Simple AP Profile =" + ssid);
                            onFindPrinterResult(id, ssid);
                        } else {
                            if (Build.VERSION.SDK_INT < 23) {
                                // Marshmallow以降は無効
                                id = WiFiUtils.getExistSimpleApDisabled(mWifiManager, ssid);
                                if (id != -1) {
                                    EPLog.i(TAG, "Disabled Simple AP Profile =" + ssid);
                                    onFindPrinterResult(id, ssid);
                                }
                            }

                        }
                    }
                }
            }
        }
        lastScan = cur_time;

        // 永久ループ対策
        retryScaning ++;
        if( retryScaning<MAX_RETRY_SCANING){
            EPLog.i(TAG, "Retry startScan()");
    		mWifiManager.startScan();
    	}else{
    		// Maxループに到達しているためTimeUpeみたいなものを通知
	        EPLog.i(TAG, "MAX_RETRY_SCANING");
    		mHandler.sendEmptyMessage( idResult );
    		interruput();
    	}
		return;
    }
    

    
	/**
	 * Each SSID is reported once per run, since listFoundSSID is cleared only in start. When the
	 * stored info database has no entry, a record is built from the SSID alone.
	 */
	void onFindPrinterResult(int networkId, String ssid){

		if( listFoundSSID.contains(ssid)){
	        EPLog.i(TAG, "Notice already");
			return;
		}else {
			listFoundSSID.add(ssid);
            WiFiUtils.SimpleAPInfo simpleApInfo = WiFiUtils.getSimpleAPInfoDB(context, ssid);
            if( simpleApInfo==null){
				simpleApInfo=new WiFiUtils.SimpleAPInfo();
				simpleApInfo.ssid=ssid;
                simpleApInfo.printerName = WiFiUtils.getPrinterNetoworkName(ssid);
				}
			Message mesg =Message.obtain();
			mesg.what =idResult;
			Bundle data =new Bundle();
			data.putString(PRINTER_SSID, simpleApInfo.ssid);
			data.putString(PRINTER_NAME, simpleApInfo.printerName);
            data.putInt(NETWORK_ID, networkId);
			mesg.setData(data);
			mHandler.sendMessage( mesg);
		}
		return;
	}
    
    // タイムアップを監視するクラス
    class ScanningObserver{

        AsyncTask<Void, Void, Void> observerTask=null;
        /**
         * Cancels any earlier timer first so only one counts down. The loop sleeps in 100 ms steps
         * and checks for cancellation each step; a timeout of 15,000 ms means 150 steps.
         */
        void start(final int timeout){
            this.interrunpt();
	        EPLog.d(TAG,"Start ScanningObserver");
            observerTask= new AsyncTask<Void, Void, Void>(){
    			 @Override
    		     protected Void doInBackground(Void... arg0){
                    try {
                        for(int count = 0 ; count < timeout; count+=100 ){
							Thread.sleep(100);

							// キャンセルされたら終了
							if (isCancelled()) {
								return null;
							}
						}
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                return null;
                }
                 @Override
                 protected void onPostExecute(Void arg){
    	             EPLog.i(TAG,"Timeout ScanningObserver");
    		         mHandler.sendEmptyMessage( idResult );
    		         interruput();
                 }
    		}.execute();
    		return ;
    	}
        
        void interrunpt(){
    		// cancel(false) does not interrupt the sleeping thread; the loop notices cancellation
    		// within one 100 ms step.
    		if(observerTask !=null && observerTask.getStatus() == AsyncTask.Status.RUNNING && 
    				observerTask.isCancelled()==false ){
		        EPLog.d(TAG,"Stop ScanningObserver");
    			observerTask.cancel(false);
    		}
    	}
    }
    
    class NetworkStateChangeReciever extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
        	
            String action=intent.getAction();
            if( action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
                EPLog.d(TAG,"Scan Results Available");
                onScanResultAvailable();
            }
        }
    }
}
