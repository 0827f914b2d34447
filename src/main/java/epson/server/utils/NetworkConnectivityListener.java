/*
 * Tracks network connectivity through a broadcast receiver registered on a given context, and
 * keeps the latest online state. When the network drops, it sends the owner's handler a message to
 * end the download and another to show a download error dialog, then unregisters itself.
 * startListening and stopListening are synchronized and guarded by mListening, so repeated calls
 * do nothing.
 */
package epson.server.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import epson.print.Util.EPLog;
import epson.print.Util.Utils;

public class NetworkConnectivityListener {

	/**
	 * Prevents registering or unregistering the receiver twice.
	 */
	private boolean mListening;
    /**
     * Saved so stopListening unregisters from the same context, and cleared afterwards.
     */
    private Context mContext;
    private ConnectivityBroadcastReceiver mReceiver;
    /**
     * Stays false until the first broadcast arrives.
     */
    private boolean isOnline;
    private Handler mActivityHandler;
    public static final int CREATE_DIALOG = 1;
    /**
     * What-code that the owning handler must recognise as an order to end the download.
     */
    private static final int DOWNLOAD_FINISH = 4;
    
    public NetworkConnectivityListener (Handler handler) {
    	mActivityHandler = handler;
    	mReceiver = new ConnectivityBroadcastReceiver();
    }
    
	public synchronized void startListening(Context c) {
        if ( !mListening ) {
        	mContext = c;	
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            c.registerReceiver(mReceiver, filter);
            mListening = true;
        }
	}
	
	public synchronized void stopListening() {
        if ( mListening ) {
            mContext.unregisterReceiver(mReceiver);
            mContext = null;           
            mListening = false;
        }	
	}
	
    public boolean getIsOnline() {
    	return isOnline;
    }

	/**
     * Broadcast receiver to detect the current state of connectivity.
     */
    private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// The state comes from a fresh availability check, not from the broadcast intent's
        	// extras.
        	if (Utils.getInstance().isNetworkAvailable(context)) {
            	isOnline = true;
            	EPLog.e ("ConnectivityBroadcastReceiver:  " , "===========OKKKKKKKKKKKKKKKKKKKK");
            } else {
            	isOnline = false;
            	cancelDownload();
            	EPLog.e ("ConnectivityBroadcastReceiver:  " , "============FALSEEEEEEEEEEEEEEEEE");
            }
        }

		private void cancelDownload() {
			// The end-download message is sent before the error dialog message. The listener then
			// stops, so further changes go unnoticed until startListening is called again.
			mActivityHandler.sendEmptyMessage(DOWNLOAD_FINISH);
			Message dialogMessage = new Message();
			dialogMessage.what = CREATE_DIALOG;
			dialogMessage.arg1 = Define.DOWNLOAD_ERROR;
			mActivityHandler.sendMessage(dialogMessage); 
			stopListening();
		}
    }
}
