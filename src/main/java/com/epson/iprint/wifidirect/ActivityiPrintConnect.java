/*
 * Runs a two-stage network setup with a printer. First it joins a temporary access point, then
 * asks the printer over it for the credentials of a second access point. It then waits until a
 * Wi-Fi scan sees that network, joins it, and returns the join's result Intent to the caller. The
 * Status field tracks the stage, and onResume either starts the flow from IDLE or redraws the
 * screen for one of the three final states. Both joins are handed to ActivityConnectSimpleAP
 * through startActivityForResult. The credential fetch runs on an AsyncTask whose background
 * thread blocks on waitRealAp until the main-thread scan receiver notifies it or the wait times
 * out.
 */
package com.epson.iprint.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import epson.print.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ActivityiPrintConnect extends ActivityWiFiDirectBase{
	public static final String FINISH_EAYSETUP = "easysetup";
	private static final String TAG = "ActivityiPrintConnect";

	/**
	 * Passed as the timeout extra to ActivityConnectSimpleAP for the first and second joins
	 * respectively.
	 */
	private static final int TIMEOUT_CONNECTING_TESTAP = 60;
	private static final int TIMEOUT_CONNECTING_REALAP = 60;
	/**
	 * Multiplied by 1000 for Object.wait, so the background task waits at most 120000 ms for the
	 * second access point to show up in a scan.
	 */
	private static final int WAIT_CONNECTREALAP = 120; /* sec */
	
	/**
	 * The engine id is RUNDOM_SIZE random bytes followed by MACADRESS_SIZE MAC bytes, 4 + 6 = 10
	 * bytes when the MAC parses.
	 */
	private static final int MACADRESS_SIZE = 6;
	private static final int RUNDOM_SIZE = 4;
	/**
	 * A failing fetch sleeps WAIT_RETRY seconds after every attempt, so five failures in a row
	 * spend about 5 × 2 = 10 s asleep before giving up.
	 */
	private static final int MAX_RETRY=5;
	private static final int WAIT_RETRY = 2; /* sec */

	/**
	 * Request codes for the two startActivityForResult calls, told apart again in
	 * onActivityResult.
	 */
	private final int CONNECT_TESTAP = 1;
	private final int CONNECT_REALAP= 2;

    /**
     * onResume acts only on IDLE and the three final states; resuming during CONNECTING_TEMPAP,
     * GETTING_GONNECTSTRINGS or CONNECTING_REALAP changes nothing on screen.
     */
    enum Status{
        IDLE,
        CONNECTING_TEMPAP,
        GETTING_GONNECTSTRINGS,
        CONNECTING_REALAP,
        CONNECTED,
        CONNECTED_OTHERAP,
        CONNECT_ERROR,
    }

	private Status status = Status.IDLE;
	
	WifiManager mWifiManager = null;

	escprLib mEscprLib = new escprLib();
	/**
	 * settingsTempAp is filled in onCreate; settingsRealAp is filled by the background fetch and
	 * its ssid later identifies the network to remove or match.
	 */
	escprLib.ConnectStrings settingsTempAp = new escprLib.ConnectStrings();
	escprLib.ConnectStrings settingsRealAp = new escprLib.ConnectStrings();
	
	ViewGroup toolbar;
	Button btnFinish;
	TextView textView1;
	TextView textView2;
	TextView textView3;
	ProgressBar progress;
	
	/**
	 * Non-null only after the second join reports the expected SSID; onFinishPressed uses it to
	 * choose RESULT_OK over RESULT_CANCELED.
	 */
	Intent intentResult = null;
	
	/**
	 * When true, onPause leaves the second access point configured; it is set only when finishing
	 * with a result and is reset on every resume.
	 */
	boolean isKeepSimpleAPConnection = false;
	
	String lastErrorStrings = "";

    AsyncTask<Void,Void,Boolean> taskGetConnectStrings = null;

    /**
     * Static, so it is computed once per process and every later instance sends the same id to
     * epsWrapperGetConnectStrings.
     */
    private static byte[] engineId = null;
    
    /**
     * Monitor shared by the background task, which waits on it, and onScanResultAvailable, which
     * notifies it when the target SSID is seen.
     */
    Object waitRealAp = new Object();
    
    NetworkStateChangeReciever networkStateChangeReciever = null; 


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);

        if(engineId == null) {
            engineId = getEngineId();
        }

        ViewGroup layout = (ViewGroup)getLayoutInflater().inflate(R.layout.iprintconnect, null );
        setContentView(layout);
        setupCommonHeaderControl(false, false);

        toolbar = (ViewGroup)layout.findViewById(R.id.toolbar);
        btnFinish = (Button)layout.findViewById(R.id.btn_finish);
        textView1 = (TextView)layout.findViewById(R.id.textView1);
        textView2 = (TextView)layout.findViewById(R.id.textView2);
        textView3 = (TextView)layout.findViewById(R.id.textView3);
        progress = (ProgressBar)layout.findViewById(R.id.progressBarGetConnectStrings);

        btnFinish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onFinishPressed();
            }
        });

        // Must run before onResume, because startConnectTempAp reads settingsTempAp.ssid and
        // password.
        mEscprLib.epsWrapperGetSetupConnectStrings(settingsTempAp);
	}
	
	/**
	 * Returns the join's result Intent to the caller and flags the connection to be kept, so the
	 * onPause that follows finish does not remove the second access point.
	 */
	public void onFinishPressed(){
		if(intentResult != null){
			setResult(RESULT_OK, intentResult );
			isKeepSimpleAPConnection = true;
		}
		else{
			setResult(RESULT_CANCELED);
		}
		finish();
	}

    @Override
    public void onCancelPressed() {
        super.onCancelPressed();
        disconnectRealAp();
    }


    /**
     * Marks the flow as failed and removes the saved network whose SSID matches
     * settingsRealAp.ssid.
     */
    void disconnectRealAp(){
        status = Status.CONNECT_ERROR;
        int networkId = WiFiUtils.getNetworkId(mWifiManager, settingsRealAp.ssid);
        WiFiUtils.removeSimpleAP(this, mWifiManager, networkId);
    }

	@Override
    protected void onResume() {
        super.onResume();
        // Reset here so that any pause not caused by pressing Finish tears down the second access
        // point.
        isKeepSimpleAPConnection = false;
        switch(status){
        case IDLE:
            setDisplayMenu(false);
    	    toolbar.setVisibility(View.GONE);
            // The status moves off IDLE before the child activity starts, so returning to this
            // screen never starts the first join a second time.
            status = Status.CONNECTING_TEMPAP;
            startConnectTempAp();
            break;
        case CONNECTED:
            onConnectSimpleAP();
            break;
        case CONNECTED_OTHERAP:
            onConnectOtherAP();
            break;
        case CONNECT_ERROR:
        	onConnectError();
        	break;
        default:
        	break;
        }
    }
	
	
    @Override
    protected void onPause() {
        EPLog.d(TAG, "onPause()");
        super.onPause();
        // cancel(true) interrupts the background thread, so a pending sleep or wait throws
        // InterruptedException and onCancelled runs instead of onPostExecute.
        if(status == Status.GETTING_GONNECTSTRINGS){
            EPLog.d(TAG, "interruputGetConnectSttings()");
            status = Status.CONNECT_ERROR;
            if(taskGetConnectStrings != null){
                taskGetConnectStrings.cancel(true);
                taskGetConnectStrings = null;
            }
        }
        // The temporary access point is removed on every pause, whatever the stage.
        WiFiUtils.removeSimpleAP(this, mWifiManager, WiFiUtils.getNetworkId(mWifiManager, settingsTempAp.ssid));
        if(!isKeepSimpleAPConnection && settingsRealAp.ssid != null){
            disconnectRealAp();
        }
    }

    
    void registBroadcastReciever(){
    	// Guards against registering twice; the matching unregister runs at the end of
    	// doInBackground.
    	if(networkStateChangeReciever == null){
    		networkStateChangeReciever = new NetworkStateChangeReciever();
    		registerReceiver(networkStateChangeReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    	}
    }
    
    void unRegistBroadcastReciever(){
    	if(networkStateChangeReciever != null){
    		unregisterReceiver(networkStateChangeReciever);
    		networkStateChangeReciever = null;
    	}
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Android calls onActivityResult just before onResume, so these branches only set status
        // and the following onResume draws the screen.
        int curNetworkId = WiFiUtils.getCurNetworkId(mWifiManager);
        String curSSID = WiFiUtils.getSSID(mWifiManager, curNetworkId);
        
        switch(requestCode){
        case CONNECT_TESTAP:
            if(resultCode == RESULT_OK){
                // Example: the join reports RESULT_OK but the device is on another network, so the
                // SSID differs and the status becomes CONNECTED_OTHERAP; with no current SSID it
                // becomes CONNECT_ERROR.
                if(settingsTempAp.ssid.equals(curSSID)){
                    // The credential fetch starts while the temporary access point is the active
                    // network.
                    startConnectRealAp();
                }else if(curSSID != null){
                    status = Status.CONNECTED_OTHERAP;
                }else{
                    status = Status.CONNECT_ERROR;
                }
            }else{
                status = Status.CONNECT_ERROR;
            }
            break;
        case CONNECT_REALAP:
            if(resultCode == RESULT_OK){
                if(settingsRealAp.ssid.equals(curSSID)){
                    // This Intent comes from the join that asked for info, and onConnectSimpleAP
                    // later reads its name extra.
                    intentResult = data;
                    intentResult.putExtra(FINISH_EAYSETUP, true);
                    status = Status.CONNECTED;
                }else if(curSSID != null){
                    status = Status.CONNECTED_OTHERAP;
                }else{
                    status = Status.CONNECT_ERROR;
                }
            }else{
                status = Status.CONNECT_ERROR;
            }
            break;
        default :
            break;
        }
    }

    /**
     * Only the success screen shows the toolbar holding the Finish button; it names the printer
     * from intentResult and the SSID currently joined.
     */
    void onConnectSimpleAP(){
        EPLog.d(TAG,"onConnectSimpleAP()");
        toolbar.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        setDisplayMenu(true);
        textView1.setText(getResources().getString(R.string.str_connected_printer1));
        textView2.setText(getResources().getString(R.string.str_connected_printer2, intentResult.getStringExtra("name"),  WiFiUtils.getSSID(mWifiManager,WiFiUtils.getCurNetworkId(mWifiManager))));
        textView3.setText(getResources().getString(R.string.str_connected_printer3));
    }

    void onConnectOtherAP(){
    	EPLog.d(TAG,"onConnectOtherAP()");
        toolbar.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        setDisplayMenu(true);
        textView1.setText(getResources().getString(R.string.str_connected_otherAP1));
        textView2.setText(getResources().getString(R.string.str_connected_otherAP2));
        textView3.setText(getResources().getString(R.string.str_connected_otherAP3));
    }

    void onConnectError(){
    	EPLog.d(TAG,"onConnectError()");
        toolbar.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        setDisplayMenu(true);
        textView1.setText(getResources().getString(R.string.str_connect_error1));
        textView2.setText(getResources().getString(R.string.str_connect_error2));
        textView3.setText(getResources().getString(R.string.str_connect_error3));
    }

    
	/**
	 * Opens ActivityConnectSimpleAP for the temporary access point, with error display, connect
	 * tip and info request all off.
	 */
	void startConnectTempAp(){
		EPLog.d(TAG,"startConnectTempAp()");
            Intent intent = new Intent(this, ActivityConnectSimpleAP.class);
            intent.putExtra("com.epson.iprint.wifidirect.apname",settingsTempAp.ssid);
            intent.putExtra("com.epson.iprint.wifidirect.appass",settingsTempAp.password);
            intent.putExtra("com.epson.iprint.wifidirect.create",true);
            intent.putExtra("com.epson.iprint.wifidirect.showerror",false);
            intent.putExtra("com.epson.iprint.wifidirect.showconnecttip",false);
            intent.putExtra("com.epson.iprint.wifidirect.timeout",TIMEOUT_CONNECTING_TESTAP);
            intent.putExtra("com.epson.iprint.wifidirect.needinfo",false);
            startActivityForResult(intent,CONNECT_TESTAP);
    }

	void startConnectRealAp(){
        EPLog.d(TAG,"startConnectRealAp()");
        // The task lives in taskGetConnectStrings so that onPause can cancel it while credentials
        // are being fetched.
        taskGetConnectStrings = new AsyncTask<Void,Void,Boolean>(){

            @Override
            protected void onPreExecute() {
                // The screen is kept on during the fetch and scan wait, and the flag is cleared in
                // both onPostExecute and onCancelled.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                status = Status.GETTING_GONNECTSTRINGS;
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                int ret = -1;
                WiFiUtils.pingWiFiDirectPrinter(mWifiManager);
                // The driver is initialised before any fetch and released after the try block,
                // whether the fetch finished or was interrupted.
                mEscprLib.epsWrapperInitDriver(192);
                try {
                    // A return of 0 sets listCount to MAX_RETRY to leave the loop without
                    // sleeping. Example: two failures and then a success give two sleeps of 2 s
                    // each, and ret stays 0.
                    for(int listCount = 0; listCount < MAX_RETRY;listCount++){
                        // Cancellation is checked on both sides of the driver call, because that
                        // call itself is not interrupted by cancel(true).
                        if(isCancelled()){
                            throw new InterruptedException();
                        }
                        ret = mEscprLib.epsWrapperGetConnectStrings(engineId,settingsRealAp);
                        if(isCancelled()){
                            throw new InterruptedException();
                        }

                        switch(ret){
                            case 0:
                                listCount = MAX_RETRY;
                                break;
                            default:
                            {
                                EPLog.i(TAG,"epsWrapperGetConnectStrings ret = "+ret +" retry = "+ (listCount+1));
                                Thread.sleep(WAIT_RETRY*1000);
                            }
                            break;
                        }
                    }

                    if(ret == 0){
                        EPLog.d(TAG,"epsWrapperGetConnectStrings ssid = "+settingsRealAp.ssid+" printerId = "+settingsRealAp.printerId);
                        mEscprLib.epsWrapperStartWifiDirect(settingsRealAp.printerIp.toCharArray());
                        // The receiver is registered and the scan started while holding the lock,
                        // so onScanResultAvailable cannot notify until wait has released it, and
                        // no notify is lost before the wait.
                        synchronized(waitRealAp){
                            registBroadcastReciever();
                            mWifiManager.startScan();
                            long start = System.currentTimeMillis();
                            waitRealAp.wait(WAIT_CONNECTREALAP*1000);
                            // wait returns the same way on a notify and on a timeout, so the
                            // elapsed time decides. Reaching 120000 ms counts as not found and
                            // sets ret to -1.
                            if(System.currentTimeMillis()- start >= WAIT_CONNECTREALAP*1000){
                                EPLog.e(TAG,"Find RealAp Timepout");
                                ret = -1;
                            }
                        }
                    }else{
                        EPLog.e(TAG,"epsWrapperGetConnectStrings ret = "+ret);
                        lastErrorStrings = "epsWrapperGetConnectStrings ret = "+ret;
                    }

                    // The temporary access point is removed after a successful or failed fetch,
                    // but not when interrupted; onPause and onCancelled cover that case.
                    WiFiUtils.removeSimpleAP(ActivityiPrintConnect.this, mWifiManager, WiFiUtils.getNetworkId(mWifiManager, settingsTempAp.ssid));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    ret = -1;
                }
                unRegistBroadcastReciever();
                mEscprLib.epsWrapperReleaseDriver();
                // The result is true only when the fetch returned 0 and the second access point
                // appeared in time.
                return (ret == 0);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // On success the second join is started with needinfo true; on failure the error
                // screen is drawn here directly, because no onResume follows.
                if(result){
                    status = Status.CONNECTING_REALAP;
                    Intent intent = new Intent(ActivityiPrintConnect.this, ActivityConnectSimpleAP.class);
                    intent.putExtra("com.epson.iprint.wifidirect.apname",settingsRealAp.ssid);
                    intent.putExtra("com.epson.iprint.wifidirect.appass",settingsRealAp.password);
                    intent.putExtra("com.epson.iprint.wifidirect.create",true);
                    intent.putExtra("com.epson.iprint.wifidirect.showerror",false);
                    intent.putExtra("com.epson.iprint.wifidirect.showconnecttip",false);
                    intent.putExtra("com.epson.iprint.wifidirect.timeout",TIMEOUT_CONNECTING_REALAP);
                    intent.putExtra("com.epson.iprint.wifidirect.needinfo",true);
                    startActivityForResult(intent, CONNECT_REALAP);
                }else{
                    status = Status.CONNECT_ERROR;
                    onConnectError();
                }
            }

            @Override
            protected void onCancelled() {
                EPLog.d(TAG,"taskGetConnectStrings Canceled");
                status = Status.CONNECT_ERROR;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                WiFiUtils.removeSimpleAP(ActivityiPrintConnect.this, mWifiManager, WiFiUtils.getNetworkId(mWifiManager, settingsTempAp.ssid));
                super.onCancelled();
            }
        }.execute();
    }

    // Random bytes followed by the MAC address (zeros when unknown)
    byte[] getEngineId(){
        // write(int) keeps only the low 8 bits of each random int. Each MAC part is parsed as hex,
        // so "aa" becomes 170 and is written as byte 0xAA. If a non-null MAC does not split into
        // exactly six parts, nothing is appended and the id is 4 bytes long.
        ByteArrayOutputStream engineId = new ByteArrayOutputStream(MACADRESS_SIZE+RUNDOM_SIZE);
        Random rnd = new Random();
        for(int i=0;i<RUNDOM_SIZE;i++){ engineId.write(rnd.nextInt());}
        String macAdress = mWifiManager.getConnectionInfo().getMacAddress();
        if(macAdress != null){
            EPLog.d(TAG,"getEngineId macAdress = "+macAdress);
            String[] macAdressArray = macAdress.split(":", MACADRESS_SIZE);
            if(macAdressArray.length == MACADRESS_SIZE){
                for(String mac : macAdressArray){
                    engineId.write((byte)Integer.parseInt(mac,16));
                }
            }
        }else{
            byte[] empty = new byte[MACADRESS_SIZE];
            engineId.write(empty,0,MACADRESS_SIZE);
        }
        return engineId.toByteArray();
    }
    
    /**
     * Registered only during the scan wait, and calls onScanResultAvailable on the main thread.
     */
    class NetworkStateChangeReciever extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
				EPLog.d(TAG,"Scan Results Available");
				onScanResultAvailable();
			}
		}    	
    }
    
    
    /**
     * A SecurityException leaves the list empty. Each batch without the target SSID starts a new
     * scan, so scanning repeats until the SSID is found or the receiver is unregistered.
     */
    void onScanResultAvailable(){
    	List<ScanResult> result_list = new ArrayList<>();
    	try{
    		result_list = mWifiManager.getScanResults();
    	}catch (SecurityException e){
    		e.printStackTrace();
    	}

        if(result_list.size() != 0){
            for(ScanResult result : result_list){
                String ssid = WiFiUtils.removeQuotationsInSSID(result.SSID);
                if(settingsRealAp.ssid.equals(ssid)){
                    EPLog.d(TAG,"Found AP");
                    // Notifying under the same lock wakes the background thread blocked in
                    // waitRealAp.wait. No new scan is started after a match.
                    synchronized(waitRealAp){
                        waitRealAp.notify();
                        return;
                    }
                }
            }
            mWifiManager.startScan();
        }else{
            mWifiManager.startScan();
        }
    }    
}
