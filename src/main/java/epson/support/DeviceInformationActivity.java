/*
 * Builds a diagnostics screen that reports the phone's OS version, Bluetooth and Wi-Fi state and
 * IP address, plus the name, reachability and IP address of the currently selected printer. On
 * creation it first secures location permission (and, from API 33, nearby Wi-Fi devices
 * permission), then init fills the phone, printer and Wi-Fi sections in turn. The printer status
 * comes either straight from the printer's location and connectivity, or from a background
 * ProbePrinter task that initialises the driver, probes, selects and queries the printer. Every
 * outcome reaches the UI as a message to mHandler, whose callback picks the status text, writes it
 * and hides the progress indicator.
 */
package epson.support;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.maintain2.MaintainPrinter2;
import com.epson.mobilephone.common.wifidirect.ActivityRequestLocationPermission;
import com.epson.mobilephone.common.wifidirect.MacAddrUtils;
import com.epson.mobilephone.common.wifidirect.ManageDefaultNetwork;
import com.epson.mobilephone.common.wifidirect.WiFiControl;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;
import com.epson.mobilephone.common.wifidirect.WifiP2pUtils;
import com.epson.mobilephone.common.wifidirect.permission.NearbyPermissionManagerActivity;

import epson.common.IPAddressUtils;
import epson.common.RxAsynctask;
import epson.common.Utils;
import epson.print.ActivityIACommon;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

public class DeviceInformationActivity extends ActivityIACommon {

    private String TAG = "Device Information";
    /**
     * Shared driver wrapper obtained once in the constructor and handed to ProbePrinter, so the
     * probe and the handler read status from the same object.
     */
    private MaintainPrinter2 mPrinter;
    /**
     * Running probe, or null when none; stopProbePrinter relies on the null check so repeated
     * cancels do nothing.
     */
    private ProbePrinter task;

    TextView TextBluetoothStatus;
    TextView TextOSVersion;
    TextView TextPrinterName;
    TextView TextPrinterStatus;

    TextView TextWiFiState;
    TextView TextWiFiName;
    TextView TextIPAddress;
    TextView TextPrinterIP;
    TextView PrinterStatusInfo;
    TextView PrinterIPInfo;

    ProgressBar PrinterProbeProgress;

    /**
     * Message codes read by mHandler: a plain status refresh, a failure in any probe step, and a
     * nonzero status value reported by the printer.
     */
    private static final int UPDATE_PRINTER_STATUS = 0;
    private static final int PROBE_ERROR = 1;
    private static final int STATUS_ERROR = 2;

    private static final int EPS_COMM_BID = 2;
    /**
     * Second status value that, when the first value is 4, turns the text into a communication
     * error instead of the general error text.
     */
    private static final int EPS_PRNERR_COMM  = 102;
    private static final int EPS_ERR_PRINTER_NOT_FOUND   = -1300;

    private static final int REQUEST_CODE_LOCATION_PERMISSION = 2;
    private static final int REQUEST_CODE_NEARBY_PERMISSION = 3;

    public DeviceInformationActivity(){

        mPrinter = MaintainPrinter2.getInstance();
    }

    /**
     * Receives every printer result, from ProbePrinter and from sendUpdatePrinterStatus, and each
     * message carries PRINTER_LOCATION in its data bundle. Each branch ends in setPrinterInfo and
     * then hideLoadProgressBar, so showLoadProgressBar must already have run to bind the progress
     * and label views.
     */
    Handler mHandler = new Handler(Utils.getAppropriateLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            EPLog.i("IprintHome", "HandlerCallback");
            int printerLocation = msg.getData().getInt("PRINTER_LOCATION");
            EpLog.d("printerLocation " + printerLocation);
            String PrinterStatus = getString(R.string.printer_not_select);
            boolean showIPInfo = false;

            switch (msg.what) {
                case UPDATE_PRINTER_STATUS:
                    EPLog.i(TAG, "UPDATE_PRINTER_STATUS");
                    EpLog.d("status " + mPrinter.getMPrinterInfor().getMStatus()[0]);
                    // Order matters: a location 1 printer with a stored Wi-Fi Direct connection
                    // gets the Wi-Fi Direct text before the generic ready test below can match it.
                    if (printerLocation == 1 &&
                            WiFiDirectManager.getConnectInfo(getApplicationContext(), "printer") != null) {
                        PrinterStatus = getString(R.string.wifi_direct_status);
                        showIPInfo = true;
                    } else if(printerLocation == 1 ||
                            (printerLocation == 3 && Utils.isConnectedWifi(getApplicationContext()))){
                        PrinterStatus = getString(R.string.printer_ready);
                        showIPInfo = true;
                    }else if(printerLocation == 2 ||
                            (printerLocation == 3 && !Utils.isConnectedWifi(getApplicationContext())))
                    {
                        // Location 2, or location 3 without Wi-Fi, reports whether a remote
                        // connection is possible from the general online state, and the IP stays
                        // hidden; for example location 3 on mobile data without Wi-Fi gives
                        // remote_can_connect.
                        if(Utils.isOnline(getApplicationContext())){
                            PrinterStatus = getString(R.string.remote_can_connect);
                        }else{
                            PrinterStatus = getString(R.string.cannot_connect);
                        }

                    }else {
                        // Any other location, including the 0 that ProbePrinter sets when the
                        // printer has no id, shows not_select_status.
                        PrinterStatus = getString(R.string.not_select_status);
                    }
                    setPrinterInfo(PrinterStatus, showIPInfo);
                    EPLog.i(TAG, "Stt title: " + PrinterStatus);
                    break;
                case PROBE_ERROR:
                    EPLog.i(TAG, "PROBE_ERROR");
                    // Probe failures show a communication error without the IP, except for a
                    // location 1 printer with a Wi-Fi Direct connection, which still shows the
                    // Wi-Fi Direct text.
                    PrinterStatus = getString(R.string.comm_error);
                    if (printerLocation == 1 &&
                            WiFiDirectManager.getConnectInfo(getApplicationContext(), "printer") != null) PrinterStatus = getString(R.string.wifi_direct_status);
                    setPrinterInfo(PrinterStatus, false);
                    EPLog.i(TAG, "Stt title: " + PrinterStatus);
                    break;
                case STATUS_ERROR:
                    EPLog.i(TAG, "STATUS_ERROR");
                    int[] statusError = msg.getData().getIntArray("STATUS_ERROR");
                    if (printerLocation == 1 &&
                            WiFiDirectManager.getConnectInfo(getApplicationContext(), "printer") != null) {
                        PrinterStatus = getString(R.string.wifi_direct_status);
                        setPrinterInfo(PrinterStatus,true);
                        EPLog.i(TAG, "Stt title: " + PrinterStatus);
                    } else {
                        if(null != statusError){
                            EPLog.i(TAG, "statusError[0] : " + statusError[0]);
                            EPLog.i(TAG, "statusError[1] : " + statusError[1]);
                            // Classifies on the first value: 1 to 3 count as ready and the IP is
                            // shown.
                            switch (statusError[0]) {
                                case 2:
                                case 1:
                                case 3:
                                    PrinterStatus = getString(R.string.printer_ready);
                                    setPrinterInfo(PrinterStatus,true);
                                    EPLog.i(TAG, "Stt title: " + PrinterStatus);
                                    break;
                                // A first value of 4 paired with EPS_PRNERR_COMM or
                                // EPS_ERR_PRINTER_NOT_FOUND stops here as a communication error;
                                // any other second value falls through to default and shows
                                // upon_error with the IP.
                                case 4:
                                    if ((statusError[1] == EPS_PRNERR_COMM) || (statusError[1] == EPS_ERR_PRINTER_NOT_FOUND)) {
                                        PrinterStatus = getString(R.string.comm_error);
                                        setPrinterInfo(PrinterStatus,false);
                                        EPLog.i(TAG, "Stt title: " + PrinterStatus);
                                        break;
                                    }
                                default:
                                    PrinterStatus = getString(R.string.upon_error);
                                    setPrinterInfo(PrinterStatus,true);
                                    EPLog.i(TAG, "Stt title: " + PrinterStatus);
                            }
                        }else {
                            // With no status array at all the general error text is shown together
                            // with the IP.
                            PrinterStatus = getString(R.string.upon_error);
                            setPrinterInfo(PrinterStatus,true);
                            EPLog.i(TAG, "Stt titlef: " + PrinterStatus);
                        }
                    }
                    break;
                default:
                    // Unknown message codes reset the status to printer_not_select without the IP.
                    EPLog.i("IprintHome", "default");
                    setPrinterInfo(getString(R.string.printer_not_select), false);
            }
            hideLoadProgressBar();
            return true;
        }
    });

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_information);
        setActionBar(R.string.str_deviceInformation_Info, true);
        ViewUtils.setWindowInsets(this);
        // Everything else on the screen waits for the permission flow; init runs from
        // requestLocationPermission or later from onActivityResult.
        requestLocationPermission();
    }

    @Override
    public void onBack(OnBackPressedCallback callback) {
        // Cancels any running probe before handing back handling to the base class.
        stopProbePrinter();
        super.onBack(callback);
    }


    @Override
    public void onDestroy() {
        stopProbePrinter();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Location result: on API 33+ the nearby Wi-Fi devices permission is checked next, and if
        // it is missing init waits for that request's result; below 33 init uses resultCode
        // directly.
        switch (requestCode) {
            case REQUEST_CODE_LOCATION_PERMISSION:
                if (Build.VERSION.SDK_INT >= 33) {
                    if (!hasNearbyDevicesPermission(this)) {
                        NearbyPermissionManagerActivity.requestPermissionForce(this, NearbyPermissionManagerActivity.PermissionRequest.NEARBY_WIFI_DEVICES, REQUEST_CODE_NEARBY_PERMISSION);
                        break;
                    } else {
                        init(hasLocationPermission(this));
                    }
                } else {
                    init(resultCode == RESULT_OK);
                }
                break;
            case REQUEST_CODE_NEARBY_PERMISSION:
                // Nearby result: init uses the current location grant whether or not nearby was
                // granted.
                init(hasLocationPermission(this));
                break;
        }
    }


    private void stopProbePrinter(){
        if (task != null) {
            EPLog.i(TAG, "stopProbePrinter");
            // Asks the driver to abort its search first, then cancels the task and clears it so a
            // later call does nothing.
            mPrinter.doCancelFindPrinter();
            task.cancel(true);
            task=null;
        }
    }

    /**
     * Shows the selected printer's name and starts resolving its status; if the name is null
     * nothing is shown, no progress bar appears and no message is posted.
     */
    private void checkPrinterInfo()
    {
        TextPrinterName = (TextView) findViewById(R.id.tv_devicePrinterName);
        MyPrinter myPrinter = MyPrinter.getCurPrinter(getApplicationContext());
        int printerLocation = myPrinter.getLocation();
        if(myPrinter.getName() != null){
            TextPrinterName.setText(myPrinter.getName());
            showLoadProgressBar();
            // Only location 1, or location 3 while on Wi-Fi, is probed, after
            // setDefaultNetworkSimpleAp switches the default network; other cases post
            // UPDATE_PRINTER_STATUS at once, so location 2 goes straight to the handler's online
            // check.
            if (printerLocation == 1 || (printerLocation == 3 && Utils.isConnectedWifi(getApplicationContext()))) {
                ManageDefaultNetwork manageDefaultNetwork = ManageDefaultNetwork.getInstance(this);
                manageDefaultNetwork.setDefaultNetworkSimpleAp();
                EpLog.d("IprintHome", "Update printer status after execute Probing");
                task = new ProbePrinter(myPrinter, mPrinter, mHandler);
                task.execute(this);
            } else {
                EpLog.d("IprintHome", "Update printer status without execute Probing ");
                sendUpdatePrinterStatus(mHandler, printerLocation);
            }
        }
    }

    /**
     * Writes the status text and, only when showIP is true, the printer's stored IP; with false
     * the IP field keeps whatever it showed before.
     */
    private void setPrinterInfo(String PrinterStatus, boolean showIP) {
        TextPrinterStatus = (TextView) findViewById(R.id.tv_devicePrinterStatus);
        TextPrinterIP = (TextView) findViewById(R.id.tv_devicePrinterIPAddress);
        TextPrinterStatus.setText(PrinterStatus);
        if (showIP) {
            MyPrinter myPrinter = MyPrinter.getCurPrinter(getApplicationContext());
            String ip = myPrinter.getIp();
            TextPrinterIP.setText(ip);
        }
    }

    private void checkSmartPhoneInfo() {
        TextBluetoothStatus = (TextView) findViewById(R.id.tv_deviceBluetoothStatus);
        TextOSVersion = (TextView) findViewById(R.id.tv_deviceOSVersion);

        String release = Build.VERSION.RELEASE;
        TextOSVersion.setText("Android " + release);

        // getDefaultAdapter returns null on devices without Bluetooth, which is shown the same as
        // Bluetooth being off.
        BluetoothAdapter mBlutoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBlutoothAdapter == null){
            TextBluetoothStatus.setText(R.string.str_deviceInformation_BluetoothOFF);
        }else{
            if(!mBlutoothAdapter.isEnabled()) {
                TextBluetoothStatus.setText(R.string.str_deviceInformation_BluetoothOFF);
            }else{
                TextBluetoothStatus.setText(R.string.str_deviceInformation_BluetoothON);
            }

        }

    }

    /**
     * Without permission the network name is replaced by a denial message, while the phone's IP is
     * still written when Wi-Fi is on.
     */
    private void checkWiFiInfo(boolean isPermissionOK) {
        MyPrinter myPrinter = MyPrinter.getCurPrinter(getApplicationContext());
        String printerId = myPrinter.getPrinterId();

        TextWiFiState = (TextView) findViewById(R.id.tv_deviceWifiState);
        TextWiFiName = (TextView) findViewById(R.id.tv_deviceSSIDName);
        TextIPAddress = (TextView)findViewById(R.id.tv_deviceIPAddress);

        String curPrinterP2PInfo = null;
        String curSSID = null;
        String curIP = null;

        curPrinterP2PInfo = WiFiDirectManager.getConnectInfo(getApplicationContext(), "printer");
        // A Wi-Fi Direct connection is used only when connection info exists and the stored
        // printer connection equals the one recorded for this printer's MAC; the SSID is then
        // estimated from the peer address and the IP comes from the P2P interface.
        switch (WiFiDirectManager.getConnectType(getApplicationContext(), curPrinterP2PInfo)) {
            case WiFiP2P:
                WifiP2pUtils.ConnectionInfo connectionInfo = WifiP2pUtils.getInstance(getApplicationContext()).getConnectionInfo();
                String selfMacAddress = WiFiDirectManager.getCurConnectInfo(getApplicationContext(), MacAddrUtils.getMacAddressFromPrinterId(printerId));
                if ((connectionInfo != null) &&
                        (curPrinterP2PInfo != null) &&
                        (curPrinterP2PInfo.equals(selfMacAddress))) {
                    String peerMacAddress = WiFiControl.getInstance(getApplicationContext()).getEstimateSSID(curPrinterP2PInfo, MacAddrUtils.p2pAddr2MacAddrStr(connectionInfo.p2PMacAdder));
                    if (peerMacAddress != null) {
                        curSSID = peerMacAddress;
                    }
                    curIP = getIpAddressFromP2P(getApplicationContext());
                    break;
                }
            // Also reached by fall-through when the WiFiP2P checks fail, so the ordinary SSID and
            // Wi-Fi IP are used instead.
            default:
                curSSID = WiFiDirectManager.getCurSSID(getApplicationContext());
                curIP = getIpAddressFromWiFi();
                break;
        }

        boolean isWiFiEnabled = WiFiDirectManager.isWifiEnabled(getApplicationContext());

        if(isWiFiEnabled){
            TextWiFiState.setText(R.string.str_deviceInformation_WifiON);
            // The permission message takes priority; a null SSID leaves the field as laid out.
            if(!isPermissionOK){
                TextWiFiName.setText(R.string.location_permission_denied_message);
            } else if (curSSID != null) {
                TextWiFiName.setText(curSSID);
            }
            if(curIP !=null) {
                TextIPAddress.setText(curIP);
            }
        }
        else{
            // With Wi-Fi off the SSID and IP are never written.
            TextWiFiState.setText(R.string.str_deviceInformation_WifiOFF);
            if(!isPermissionOK){
                TextWiFiName.setText(R.string.location_permission_denied_message);
            }
        }
    }

    /**
     * Converts the integer IPv4 address from WifiInfo into dotted text, or returns null if
     * InetAddress rejects the bytes.
     */
    private String getIpAddressFromWiFi() {
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        ipAddress = ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? Integer.reverseBytes(ipAddress) : ipAddress;
        // toByteArray gives the shortest two's-complement form, so 0xC0A80105 (negative as an int)
        // yields the four bytes C0 A8 01 05; an address of 0 yields a single byte, which
        // getByAddress rejects, and null is returned.
        byte[] ipAddressByte = BigInteger.valueOf(ipAddress).toByteArray();
        try {
            return InetAddress.getByAddress(ipAddressByte).getHostAddress();
        } catch (UnknownHostException e) {
            EpLog.e(TAG, "Unable to get host address.");
        }
        return null;
    }

    /**
     * Returns the first non-loopback IPv4 address of the Wi-Fi Direct interface, or null when
     * there is no interface, no such address, or any exception.
     */
    public static String getIpAddressFromP2P(Context context) {
        try {
            NetworkInterface NI = WifiP2pUtils.getInstance(context).getP2PInterfaceInfo();
            if (NI == null) return null;
            List<InetAddress> inetAddresses = Collections.list(NI.getInetAddresses());
            for (InetAddress inetAddress : inetAddresses) {
                if (!inetAddress.isLoopbackAddress()) {
                    // Upper-casing only changes hex letters in IPv6 text; IPv4 strings reach the
                    // check unchanged.
                    String ipAddress = inetAddress.getHostAddress().toUpperCase();
                    if (IPAddressUtils.isIPv4Address(ipAddress)) {
                        return ipAddress;
                    }
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Background probe of the selected printer: each failed step posts a message itself and
     * returns false, while full success returns true so onPostExecute posts UPDATE_PRINTER_STATUS.
     */
    private static class ProbePrinter extends RxAsynctask<Context, Void, Boolean> {
        /**
         * Weak so the task does not keep the handler alive; once it is cleared, every message from
         * this task is dropped.
         */
        private final WeakReference<Handler> mHandlerReference;
        private MaintainPrinter2 mPrinter;
        private final MyPrinter mMyPrinter;
        /**
         * Location attached to every message; copied from mMyPrinter in doInBackground and
         * rewritten to 0 when the printer has no id.
         */
        private int mPrinterLocation;


        public ProbePrinter(MyPrinter myPrinter, MaintainPrinter2 printer, Handler handler){
            mHandlerReference = new WeakReference<>(handler);
            mPrinter = printer;
            mMyPrinter = myPrinter;
        }

        @Override
        protected Boolean doInBackground(Context... params){
            Boolean mExecuted = false;
            EpLog.i("ProbePrinter doInBackground");
            // The driver is initialised before the switch, so this runs for every location.
            mPrinter.doInitDriver(params[0], 2);

            int result = 0;
            int[] statusError  = null;
            mPrinterLocation = mMyPrinter.getLocation();
            switch (mPrinterLocation){
                case 1:
                case 3:
                    // Without a printer id nothing is probed: location becomes 0 and the method
                    // returns true, so the handler shows not_select_status.
                    if (mMyPrinter.getPrinterId() == null) {
                        mPrinterLocation = 0;
                        break;
                    }

                    // Probe, select and status query run strictly in this order, each only after
                    // the previous returned 0; the first nonzero result posts PROBE_ERROR and ends
                    // the task with false.
                    result = mPrinter.doProbePrinter(60, mMyPrinter.getPrinterId(), mMyPrinter.getIp(), mPrinterLocation);
                    if(result != 0){
                        localSendMessage(PROBE_ERROR);
                        return mExecuted;
                    }

                    result = mPrinter.doSetPrinter();
                    EpLog.i("Set Printer result: " + result);
                    if(result != 0){
                        localSendMessage(PROBE_ERROR);
                        return mExecuted;
                    }

                    result = mPrinter.doGetStatus();
                    EpLog.i("Printer Status result: " + result);
                    if(result != 0){
                        localSendMessage(PROBE_ERROR);
                        return mExecuted;
                    }
                    statusError = mPrinter.getMPrinterInfor().getMStatus();
                    // A query that succeeds but reports a nonzero first status value is sent as
                    // STATUS_ERROR with the whole array for the handler to classify.
                    if(statusError[0] != 0){
                        sendStatusError(statusError);
                        return mExecuted;
                    }
                    break;
            }
            // Locations other than 1 and 3 skip the probe entirely and still report success.
            return true;
        }

        /**
         * Posts the status array together with the location; does nothing if the handler is gone.
         */
        private void sendStatusError(int[] statusError){
            Handler handler = mHandlerReference.get();
            if (handler == null) return;
            Message message = handler.obtainMessage();
            message.what = STATUS_ERROR;
            Bundle data= new Bundle();
            data.putIntArray("STATUS_ERROR", statusError);
            data.putInt("PRINTER_LOCATION", mPrinterLocation);
            message.setData(data);
            handler.sendMessage(message);
        }

        /**
         * Posts a message with the given code and the location only, without a status array.
         */
        private void localSendMessage(int msg_id){
            Handler handler = mHandlerReference.get();
            if (handler == null) return;
            Message message = handler.obtainMessage();
            message.what = msg_id;
            Bundle data= new Bundle();
            data.putInt("PRINTER_LOCATION", mPrinterLocation);
            message.setData(data);
            handler.sendMessage(message);
        }

        @Override
        protected void onCancelled () {
            EpLog.i("ProbePrinter onCancelled");

        }
        @Override
        protected void onPreExecute(){
        }

        @Override
        protected void onPostExecute(Boolean result){
            EpLog.i("ProbePrinter onPostExecute");
            // On false the error message was already posted, so nothing more is sent; a cleared
            // handler reference arrives as null and is ignored by sendUpdatePrinterStatus.
            if(result)
            sendUpdatePrinterStatus(mHandlerReference.get(), mPrinterLocation);
        }
    }

    /**
     * Static so both the activity and the static task can post a status refresh for a given
     * location; a null handler is ignored.
     */
    private static void sendUpdatePrinterStatus(Handler handler, int printerLocation){
        if (handler == null) return;
        Message message = handler.obtainMessage();
        message.what = UPDATE_PRINTER_STATUS;
        Bundle data= new Bundle();
        data.putInt("PRINTER_LOCATION", printerLocation);
        message.setData(data);
        handler.sendMessage(message);
    }


    /**
     * When location is granted, init runs at once with true, and from API 33 the nearby request is
     * also launched if missing, whose result calls init again in onActivityResult; otherwise the
     * location request's result drives init.
     */
    private void requestLocationPermission() {
       if (!hasLocationPermission(this)) {
            ActivityRequestLocationPermission.requestLocationPermissionForce(this, REQUEST_CODE_LOCATION_PERMISSION);
        } else {
            if (Build.VERSION.SDK_INT >= 33 && !hasNearbyDevicesPermission(this)) {
              NearbyPermissionManagerActivity.requestPermissionForce(this, NearbyPermissionManagerActivity.PermissionRequest.NEARBY_WIFI_DEVICES, REQUEST_CODE_NEARBY_PERMISSION);
            }
            init(true);
        }
    }

    private boolean hasLocationPermission(Context context) {
        return context.checkSelfPermission(getNeededPermissionString(context)) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasNearbyDevicesPermission(Context context) {
        if (Build.VERSION.SDK_INT >= 33) {
            return context.checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED;
        } else {
            // Before API 33 this permission does not exist, so it counts as granted.
            return true;
        }
    }

    /**
     * Fine location above API 28 (P), coarse at or below it; hasLocationPermission checks
     * whichever this returns.
     */
    private String getNeededPermissionString(Context context) {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P) {
            return Manifest.permission.ACCESS_FINE_LOCATION;
        } else {
            return Manifest.permission.ACCESS_COARSE_LOCATION;
        }
    }

    private void init(boolean isPermissionOK) {
        checkSmartPhoneInfo();
        checkPrinterInfo();
        checkWiFiInfo(isPermissionOK);
    }

    /**
     * Binds the progress bar and two label views into fields that hideLoadProgressBar relies on,
     * and greys the labels while the status is pending.
     */
    private void showLoadProgressBar() {
        PrinterProbeProgress = (ProgressBar) findViewById(R.id.progress_status);
        PrinterStatusInfo = (TextView) findViewById((R.id.tv_devicePrinterStatusInfo));
        PrinterIPInfo = (TextView) findViewById((R.id.tv_devicePrinterIPAddressInfo));

        PrinterProbeProgress.setVisibility(View.VISIBLE);
        PrinterStatusInfo.setTextColor(getApplicationContext().getResources().getColor(R.color.light_gray));
        PrinterIPInfo.setTextColor(getApplicationContext().getResources().getColor(R.color.light_gray));

    }

    /**
     * Restores black labels; mHandler calls this after every message.
     */
    private void hideLoadProgressBar() {
        PrinterProbeProgress.setVisibility(View.GONE);
        PrinterStatusInfo.setTextColor(getApplicationContext().getResources().getColor(R.color.black));
        PrinterIPInfo.setTextColor(getApplicationContext().getResources().getColor(R.color.black));

    }

}
