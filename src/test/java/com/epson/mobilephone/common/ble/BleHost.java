package com.epson.mobilephone.common.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.epson.mobilephone.common.ble.util.BLEUuid;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.PrinterMib;
import standin.PrinterWlan;
import standin.StandInPrinter;

/**
 * The phone's Bluetooth LE in the tests (the host's, set by the test, never by the app): Bluetooth
 * on, and the stand-in printer beside the phone advertising its Wi-Fi setup service (BLEUuid's,
 * version 1) while it is on no network. Its GATT server checks the password derived from its
 * advertised hardware type, reads out its version, carries MIB requests to the printer's MIB agent
 * (standin.PrinterMib) and signals each answer, and tells the security type of a network name the
 * phone writes (standin.PrinterWlan). As on a device, scan results come on the main thread and GATT
 * callbacks on a thread of the Bluetooth stack, a moment after the call.
 */
public final class BleHost {
    /** The printer's hardware type in its advertisement (the maker's company id 0x0040). */
    private static final byte[] HARDWARE_TYPE = {0x01, 0x10, 0x00};
    private static final int COMPANY_ID = 0x0040;
    private static final int RSSI = -50;
    private static final long LATENCY_MS = 20;

    private static final Set<ScanCallback> heard = new HashSet<>();
    private static ExecutorService stack;
    private static volatile long late;

    private BleHost() {
    }

    /** The printer's Bluetooth address, made from its MAC address. */
    static String printerAddress() {
        return StandInPrinter.mac().replaceAll("(..)(?!$)", "$1:");
    }

    static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** Bluetooth LE on, its permissions given, the printer within reach. */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter()).setEnabled(true);
        stack = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "bluetooth stack");
            t.setDaemon(true);
            return t;
        });
        heard.clear();
        late = 0;
        BluetoothDevice printer = adapter().getRemoteDevice(printerAddress());
        shadowOf(printer).setGattConnectionInterceptor(gatt -> new PrinterLink(gatt).open());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                advertise(printer);
                new Handler(Looper.getMainLooper()).postDelayed(this, 50);
            }
        });
    }

    /** The printer's next answer comes this much later than usual. */
    static void answerNextLate(long ms) {
        late = ms;
    }

    /** Each scan of the phone that looks for the printer's service hears it once, while it waits for its setup. */
    private static void advertise(BluetoothDevice printer) {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner == null || PrinterWlan.onNetwork()) {
            return;
        }
        ScanResult result = new ScanResult(printer, ScanRecord.parseFromBytes(advertisement()), RSSI, System.nanoTime());
        try {
            for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
                ScanCallback callback = scan.scanCallback();
                if (callback != null && !heard.contains(callback)
                        && scan.scanFilters().stream().anyMatch(f -> f.matches(result))) {
                    heard.add(callback);
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        } catch (ConcurrentModificationException e) {
            // the phone started or stopped a scan meanwhile: heard on the next round
        }
    }

    /** Flags, the service's 128-bit UUID, the printer's name and its hardware type. */
    private static byte[] advertisement() {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        field(ad, 0x01, new byte[]{0x06});
        UUID service = UUID.fromString(BLEUuid.SERVICE_SNMP);
        field(ad, 0x07, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array());
        field(ad, 0x09, StandInPrinter.name().getBytes(StandardCharsets.UTF_8));
        byte[] maker = new byte[2 + HARDWARE_TYPE.length];
        maker[0] = (byte) COMPANY_ID;
        maker[1] = (byte) (COMPANY_ID >> 8);
        System.arraycopy(HARDWARE_TYPE, 0, maker, 2, HARDWARE_TYPE.length);
        field(ad, 0xFF, maker);
        return ad.toByteArray();
    }

    private static void field(ByteArrayOutputStream ad, int type, byte[] data) {
        ad.write(data.length + 1);
        ad.write(type);
        ad.write(data, 0, data.length);
    }

    /** The printer's end of one GATT connection. */
    private static final class PrinterLink extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final ShadowBluetoothGatt shadow;
        private final BluetoothGattCallback app;
        private final BluetoothGattService service = new BluetoothGattService(UUID.fromString(BLEUuid.SERVICE_SNMP),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();
        private volatile boolean up;

        PrinterLink(BluetoothGatt gatt) {
            this.gatt = gatt;
            shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
        }

        void open() {
            int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
            characteristic(BLEUuid.CHAR_PASSWORD_STRING, rw, false);
            characteristic(BLEUuid.CHAR_VERSION_STRING, BluetoothGattCharacteristic.PROPERTY_READ, false)
                    .setValue(new byte[]{BLEUuid.VERSION_1, 0});
            characteristic(BLEUuid.CHAR_SNMP_REQUEST_STRING, BluetoothGattCharacteristic.PROPERTY_WRITE, false);
            characteristic(BLEUuid.CHAR_SNMP_STATUS_STRING, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
            characteristic(BLEUuid.CHAR_SNMP_RESPONSE_STRING, BluetoothGattCharacteristic.PROPERTY_READ, false);
            characteristic(BLEUuid.CHAR_SSID_STRING, BluetoothGattCharacteristic.PROPERTY_WRITE, false);
            characteristic(BLEUuid.CHAR_SECURITY_TYPE_STRING,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
            shadow.addDiscoverableService(service);
            shadow.setGattCallback(this);
            // the link comes up a moment after the phone asked for it
            deliver(() -> {
                if (!up) {
                    shadow.notifyConnection(printerAddress());
                }
            });
        }

        private BluetoothGattCharacteristic characteristic(String uuid, int properties, boolean notifies) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if (notifies) {
                c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BLEUuid.CLIENT_CHARACTERISTIC_CONFIG),
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                shadow.allowCharacteristicNotification(c);
            }
            service.addCharacteristic(c);
            return c;
        }

        private BluetoothGattCharacteristic get(String uuid) {
            return service.getCharacteristic(UUID.fromString(uuid));
        }

        /** Hands a callback to the phone's app from the Bluetooth stack, unless it closed the connection. */
        private void deliver(Runnable callback) {
            long wait = LATENCY_MS + late;
            late = 0;
            stack.execute(() -> {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
                if (!shadow.isClosed()) {
                    callback.run();
                }
            });
        }

        private void signal(String uuid, byte[] value) {
            BluetoothGattCharacteristic c = get(uuid);
            if (!notifying.contains(c.getUuid())) {
                return;
            }
            deliver(() -> {
                c.setValue(value);
                app.onCharacteristicChanged(gatt, c, value);
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (up) {
                    return;
                }
                up = true;
            } else {
                up = false;
            }
            deliver(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(d.getCharacteristic().getUuid());
            } else {
                notifying.remove(d.getCharacteristic().getUuid());
            }
            deliver(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            deliver(() -> app.onCharacteristicRead(g, c, value, status));
        }

        /** What the printer does with what the phone writes. */
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] written = c.getValue();
            deliver(() -> app.onCharacteristicWrite(g, c, status));
            switch (c.getUuid().toString()) {
                case BLEUuid.CHAR_PASSWORD_STRING:
                    c.setValue(checkPassword(written));
                    break;
                case BLEUuid.CHAR_SNMP_REQUEST_STRING:
                    get(BLEUuid.CHAR_SNMP_RESPONSE_STRING).setValue(PrinterMib.answer(written));
                    signal(BLEUuid.CHAR_SNMP_STATUS_STRING, new byte[]{1});
                    break;
                case BLEUuid.CHAR_SSID_STRING:
                    int type = PrinterWlan.securityType(new String(written, StandardCharsets.UTF_8));
                    signal(BLEUuid.CHAR_SECURITY_TYPE_STRING, new byte[]{(byte) type});
                    break;
                default:
                    break;
            }
        }

        /** The password is 4096 less the hardware type's number; the printer answers it back, or 0xFFFF. */
        private static byte[] checkPassword(byte[] written) {
            int expected = 4096 - ((HARDWARE_TYPE[1] & 0xFF) | (HARDWARE_TYPE[2] & 0xFF) << 8);
            int got = written.length == 2 ? (written[0] & 0xFF) | (written[1] & 0xFF) << 8 : -1;
            return got == expected ? written.clone() : new byte[]{(byte) 0xFF, (byte) 0xFF};
        }
    }
}
