/*
 * Feeds a ListView with Bluetooth scan results. update merges each scan hit into the list by
 * device address and then asks the view to refresh. getView draws each row with the device name
 * and a signal icon, and adds the address and RSSI text only when
 * IprintApplication.isReleaseUnlimited() is true. The list given to the constructor is the same
 * list the ArrayAdapter displays, so update's direct changes to it are what appear on screen.
 */
package com.epson.mobilephone.common.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.bluetoothcore.BluetoothScanDevice;

import epson.print.IprintApplication;
import epson.print.R;

import java.util.List;

/**
 * Bluetoothデバイスを表示するためのアダプタクラス
 * DeviceAdapterはArrayAdapterを継承し、
 * mListに配列として持ち、
 * それをListViewに表示させる。
 */
public class DeviceAdapter extends ArrayAdapter<BluetoothScanDevice> {
    private static final String PREFIX_RSSI = "RSSI:";
    private int mResId;
    private LayoutInflater mInflater;
    /**
     * Same list object handed to the superclass; update adds to it directly instead of through
     * ArrayAdapter.add, so notifyDataSetChanged has to follow each change.
     */
    private List<BluetoothScanDevice> mList;

    public DeviceAdapter(Context context, int textViewResourceId,
                         List<BluetoothScanDevice> objects) {
        super(context, textViewResourceId, objects);

        mResId = textViewResourceId;
        mList = objects;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * ListViewに表示する項目とそのレイアウトを設定
     * @param position 現在のポジション
     * @param convertView 再利用可能なビュー
     * @param parent 親のビュー
     * @return ListViewの項目のViewを返す。
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BluetoothScanDevice device = getItem(position);

        View view;
        if (convertView == null) {
            // A new row is inflated only when the ListView has no recycled view to offer;
            // otherwise the old row is refilled.
            view = mInflater.inflate(mResId, null);
        } else {
            view = convertView;
        }

        TextView deviceName = (TextView) view.findViewById(R.id.device_name);
        deviceName.setText(device.getDeviceName());

        // isReleaseUnlimitedでない場合は、アドレスと電波強度を非表示
        if (IprintApplication.isReleaseUnlimited()) {
            TextView deviceAddress = (TextView) view.findViewById(R.id.device_address);
            deviceAddress.setText(device.getBluetoothDevice().getAddress());

            TextView deviceRssiView = (TextView) view.findViewById(R.id.device_rssi);
            String rssiText = PREFIX_RSSI + Integer.toString(device.getRssi());
            deviceRssiView.setText(rssiText);
            deviceRssiView.setTextColor(Color.LTGRAY);
        } else {
            view.findViewById(R.id.device_address).setVisibility(View.GONE);
            view.findViewById(R.id.device_rssi).setVisibility(View.GONE);
            // Padding is given in raw pixels, not dp, and adds space around the name once the
            // address and RSSI lines are removed.
            deviceName.setPadding(0, 20, 0, 20);
        }
        ImageView signalImageView = (ImageView) view.findViewById(R.id.signal);
        signalImageView.setImageDrawable(getThresholdIcon(device.getRssi()));

        return view;
    }

    /**
     * RSSI values of -60 and up give three bars, -70 to -61 give two, and anything lower gives
     * one; for example, -65 maps to signal_2 and -80 to signal_1. The -75 check only adds a log
     * line and does not change the icon.
     */
    Drawable getThresholdIcon(int rssi) {
        int drawableId;
        if (rssi >= -60) {
            EpLog.i("HIGH_SIGNAL");
            drawableId = R.drawable.signal_3;
        } else if (rssi >= -70) {
            EpLog.i("MID_SIGNAL");
            drawableId = R.drawable.signal_2;
        } else {
            if (rssi >= -75) {
                EpLog.i("LOW_SIGNAL");
            }
            drawableId = R.drawable.signal_1;
        }
        return getContext().getResources().getDrawable(drawableId);
    }

    /**
     * デバイス情報を更新する。
     * 新しいデバイスをリストに追加するか、リスト内ですでに存在するデバイス情報だった場合は、
     * RSSI（受信信号強度）だけを更新する。
     */
    public void update(BluetoothDevice newDevice, int rssi, String scanRecord, byte[] advData,String deviceName) {
        // Scan hits without a device or address are dropped, because the address is the key used
        // to merge entries.
        if (newDevice == null || newDevice.getAddress() == null) {
            return;
        }

        boolean deviceFound = false;
        // Linear search by address. On a match only the RSSI is refreshed, so the name, scan
        // record and advertising data from the first sighting are kept.
        for (BluetoothScanDevice listDev : mList) {
            if (newDevice.getAddress().equals(
                    listDev.getBluetoothDevice().getAddress())) {
                listDev.setRssi(rssi);
                deviceFound = true;
                break;
            }
        }

        if(!deviceFound) {
            mList.add(new BluetoothScanDevice(newDevice, rssi,scanRecord ,advData ,deviceName ));
        }

        // Runs in both cases, so a new row appears or an existing row redraws with its new signal
        // icon.
        notifyDataSetChanged();
    }
}
