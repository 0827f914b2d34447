/*
 * Wraps Android checks for Bluetooth Low Energy support and for the Bluetooth system service, and
 * finds running threads by name. isThreadAlive builds on getThread so callers can test whether a
 * named worker thread is still running.
 */
package com.epson.mobilephone.common.ble.util;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.epson.mobilephone.common.EpLog;

public class BLEUtility {

    public static final String TYPE = "BluetoothScanDevice";

    private BLEUtility() {

    }
    /**
     * 本マシンがBLE対応しているかを確認する
     *
     * @param context
     * @return  対応している：true、　非対応：false
     */
    public static boolean isBLESupported(Context context) {
        return context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * BluetoothManagerのインスタンスを取得する。
     *
     * @param context
     * @return BluetoothManager
     */
    public static BluetoothManager getManager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * スレッドの名称からスレッドオブジェクトを取得する
     *
     * @param threadName
     * @return 見つかったスレッド、見つからない場合はnull
     */
    public static Thread getThread(String threadName) {
        if (threadName == null) {
            return null;
        }

        Thread nowThread = Thread.currentThread();
        int nThreadNum = Thread.activeCount();

        // The array is sized from activeCount, which is only an estimate, so enumerate may leave
        // trailing slots null (skipped below) or drop threads started in between.
        Thread[] threads = new Thread[nThreadNum];
        Thread.enumerate(threads);
        // 現在動いているスレッドのなかから、名前からスレッドを特定する
        for (int i = 0; i < nThreadNum; i++) {
            if (threads[i] == null) {
                continue;
            }
            // Names are compared exactly and the first match in enumeration order wins, so when
            // several threads share a name only one of them is returned.
            if (threads[i].getName().equals(threadName)) {
                EpLog.i("find thread : " + threadName);
                return threads[i];
            }
        }
        return null;
    }

    /**
     * スレッドが存在し、かつ、まだ生きてるかを調べる
     * スレッドの生き死に確認には、スレッドオブジェクトのisAlive()を使う。
     * （生きている ：スレッドが開始されてまだ終了してない　isAlive()はtrue）
     *
     * @param threadName
     * @return boolean (true:スレッドが存在する、かつまだ生きてる 、false:スレッドが死んでる、または見つからない)
     */
    public static boolean isThreadAlive(String threadName) {
        // スレッド名からスレッドを特定
        Thread thread = getThread(threadName);
        // A null name or a name that matches no thread yields false, the same answer as for a
        // thread that has finished.
        if (thread != null) {
            // スレッドが生きているか確認する。
            return thread.isAlive();
        }
        return false;
    }

    /**
     * Single-method callback whose argument is untyped, so caller and callee must agree on the
     * object passed.
     */
    public interface BleWorkCallback {
        void call(Object callArg);
    }
}
