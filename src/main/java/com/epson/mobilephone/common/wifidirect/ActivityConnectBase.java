/*
 * Abstract base activity for connecting to a printer over Wi-Fi: it holds the Wi-Fi manager, the
 * Wi-Fi Direct search task, the printer-finding task and a timeout observer, and ties them to the
 * activity lifecycle. Subclasses supply onEnabledWifi, onError and closeWaitingDialog.
 * setupObserver starts a background countdown that calls onError on the UI thread unless interrupt
 * cancels it first. interrupt resets status to IDLE and stops all three pieces of work, and runs
 * on back press and in onDestroy. Outcomes go out through setResult and a static last detail
 * result.
 */
package com.epson.mobilephone.common.wifidirect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentActivity;

/**
 * Base class of connection process.
 *
 */
abstract public class ActivityConnectBase extends FragmentActivity {

    private static final String TAG = "ActivityConnectBase";

    public static final String SHOWTIP="com.epson.iprint.wifidirect.showconnecttip";
    public static final String SHOWERROR ="com.epson.iprint.wifidirect.showerror";

    public static final String CREATE ="com.epson.iprint.wifidirect.create";

    public static final String TIMEOUT ="com.epson.iprint.wifidirect.timeout";

    public static final String APNAME = "com.epson.iprint.wifidirect.apname";
    public static final String APPASS = "com.epson.iprint.wifidirect.appass";
    public static final String NEEDINFO = "com.epson.iprint.wifidirect.needinfo";

    /**
     * Request codes for activities started for a result; onActivityResult here handles only
     * ID_ENABLED_WIFI and ignores every other code.
     */
    protected static final int ID_ENABLED_LOCATIONSETTINGS = 2;
    protected static final int ID_ENABLED_WIFI = 1;
    protected static final int ID_ENABLED_NEARBYSETTINGS = 3;

    public static final int ID_SHOWWIFISETTINGS = 4;
    public static final int ID_SHOWWIFISETTINGS_PROFILEFAILED = 5;
    /**
     * Detail codes stored through setLastDetailResult alongside the standard activity result.
     */
    public static final int RESULT_USERCANCEL = 1;
    public static final int RESULT_ERROR = 2;
    /**
     * Default timeout in seconds; setupObserver converts it to milliseconds.
     */
    public static final int CONNECTING_TIMEOUT = 30;

    WifiManager mWifiManager = null;
    // ------------- ↓↓ Observer ↓↓ ---------------------------------------------------------------------
    ConnectingObserver connectingObserver = new ConnectingObserver();
    /**
     * 接続中の監視
     */
    class ConnectingObserver {

        /**
         * Observe Task.
         * timeout の時、当 Observer は後始末しない。 処理をあきらめるだけ。
         * リソースは他のActivity(など)が行う
         */
        AsyncTask<Void, Void, Void> observerTask = null;

        /**
         *
         * @param timeout timeout milli-second
         */
        void start(final int timeout) {
            interrupt();
            EPLog.d(TAG, "Start ConnectingObserver");
            // cancel(false) does not interrupt the sleeping thread, so the loop polls isCancelled
            // every 100 ms; with a timeout of 30000 ms it sleeps up to 300 times, about 30
            // seconds.
            observerTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        for (int i = 0; i < timeout; i += 100) {
                            Thread.sleep(100);
                            if (isCancelled()) {
                                break;
                            }
                        }
                    } catch (InterruptedException e) {
                        // The task still completes normally here, so onPostExecute runs and
                        // reports a timeout.
                        e.printStackTrace();
                    }
                    return null;
                }

                // AsyncTask skips onPostExecute for a cancelled task, so onError fires only when
                // the full timeout elapsed without interrupt.
                @Override
                protected void onPostExecute(Void aVoid) {

                    EPLog.i(TAG, "Timeout ConnectingObserver");
                    onError();
                }
            };
            observerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        void interrupt() {
            // Only a running, not yet cancelled task is cancelled; a finished task has already
            // called onError and is left alone.
            if (null != observerTask
                    && observerTask.getStatus() == AsyncTask.Status.RUNNING
                    && !observerTask.isCancelled()) {
                EPLog.d(TAG, "Stop ConnectingObserver");
                observerTask.cancel(false);
            }
        }
    }
    // ------------- ↑↑ Observer ↑↑ ---------------------------------------------------------------------

    //--------------
    //ここはいったんStatus管理されてない
    private static int sLastDetailResult = -1;
    /**
     * Static, so the value outlives this activity and is shared by every instance; it starts at -1
     * and is overwritten by each cancel or success.
     */
    public static int getLastDetailResult(){
        return  sLastDetailResult;
    }
    public static void setLastDetailResult(int resultCode){
        sLastDetailResult = resultCode;
    }
    //------------

    /**
     * 処理中のステータス
     */
    enum Status {
        /**
         * 停止 中
         */
        IDLE,
        /**
         * 周辺のWi-Fi Scan中
         */
        WIFI_SCANNING,
        /**
         * Wi-Fi 接続中
         */
        WIFI_CONNECTING,
        /**
         * Wi-Fi接続完了
         */
        WIFI_CONNECTED,
        /**
         * プリンター検索中
         */
        PRINTER_FINDING,
    }
    /**
     * 処理中のステータス
     */
    protected Status status = Status.IDLE;

    /**
     * Set to null by interrupt, so after an interrupt it stays null until onCreate runs again.
     */
    SearchWiFiDirectPrinterTask searchWiFiDirectPrinter = null;

    FindPrinterTask taskFindPrinter = null;

    /**
     * Set only through the subclasses; setupObserver reads timeout in seconds.
     */
    String targetSsid = "";
    boolean showErrorDlg = false;
    boolean needInfo = false;   // 収集した情報も含めるかどうか
    boolean showConnectedTip = true;    // 接続完了後にTips Dialogを表示するかどうか
    int timeout = CONNECTING_TIMEOUT;    // タイムアウト秒数。
    String expectedPrtMacAddr ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getApplicationContext().getApplicationContext();
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // Window features must be requested before content is added, so subclasses must set their
        // layout after calling super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        searchWiFiDirectPrinter = SearchWiFiDirectPrinterTask.getInstance(this);

        // Back key: pass on to the default handling, then stop all running work
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                EPLog.d(TAG, "onBackPressed()");
                // Disabling this callback first lets the dispatcher fall through to the default
                // back handling instead of re-entering this method; the running work is stopped
                // afterwards.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                interrupt();
            }
        });
    }

    @SuppressWarnings({"SuspiciousIndentAfterControlStatement", "EmptyMethod"})
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {

            //---
            case ID_ENABLED_WIFI:
                // Any result other than RESULT_OK from the Wi-Fi enabling screen is treated as a
                // user cancel: close the dialog, return RESULT_CANCELED with detail
                // RESULT_USERCANCEL and finish without calling onEnabledWifi.
                if(Activity.RESULT_OK != resultCode) {
                    closeWaitingDialog();
                    setResult(RESULT_CANCELED);
                    setLastDetailResult(RESULT_USERCANCEL);
                    finish();
                    return;
                }
                onEnabledWifi();
                break;
            //---
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        EPLog.d(TAG, "onResume()");
        super.onResume();

        // Foreground dispatch
        NfcDispatchUtils.enableForegroundDispatch(this, 0, null, null);
        EPLog.d(TAG, "addFlags : FLAG_KEEP_SCREEN_ON ");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        EPLog.d(TAG, "onPause()");
        super.onPause();
        // Foreground dispatch
        NfcDispatchUtils.disableForegroundDispatch(this);
        EPLog.e(TAG, "clearFlags : FLAG_KEEP_SCREEN_ON ");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    protected void onStop() {
        EPLog.d(TAG, "onStop()");
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        EPLog.d(TAG, "onDestroy()");
        super.onDestroy();

        interrupt();
    }

// -------------- ↓↓ 接続状態管理 ↓↓ --------------------------------------------------------------------

    void interrupt() {
        // Status is reset before the tasks are stopped, so code checking status sees IDLE even
        // while cancellation is still in progress.
        status = Status.IDLE;

        if(null != searchWiFiDirectPrinter){
            searchWiFiDirectPrinter.interrupt();
            searchWiFiDirectPrinter = null;
        }

        // Cancelling the observer here prevents a later timeout from calling onError after the
        // activity was stopped or already succeeded.
        interruptConnecting();

        interruptFindingPrinter();
    }

    void interruptFindingPrinter() {
        if(null != taskFindPrinter){
            taskFindPrinter.cancel();
            taskFindPrinter = null;
        }
    }

    protected void interruptConnecting() {
        connectingObserver.interrupt();
    }

    /**
     * Called after the user enabled Wi-Fi through the ID_ENABLED_WIFI request.
     */
    protected abstract void onEnabledWifi();

    /**
     * Success path: returns the given data with RESULT_OK; Activity.RESULT_OK is -1, the same
     * value sLastDetailResult starts with.
     */
    void onConnectedPrinter(Intent data) {


        EPLog.d(TAG, "finish():RESULT_OK");
        closeWaitingDialog();
        setResult(RESULT_OK, data);
        setLastDetailResult(RESULT_OK);
        finish();
    }

    /**
     * Called on the UI thread when the connecting observer times out.
     */
    abstract void onError();

    abstract void closeWaitingDialog();

    void setupObserver() {
        // Converts seconds to milliseconds; for example 30 gives 30000 ms. Any earlier observer is
        // cancelled by start before the new countdown begins.
        connectingObserver.start(timeout * 1000);
    }
}
