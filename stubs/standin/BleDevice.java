package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import com.dormerex.standalone.Util;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in: the radio side of a Bluetooth LE peripheral with the Transparent UART GATT service,
 * on Robolectric's Bluetooth shadows. It turns the phone's Bluetooth on, advertises its name to
 * the LE scanner (a scan result for every scan whose name filter matches), and on connectGatt
 * offers the service with its write and notify characteristics. Every GATT callback reaches the
 * app on the device's own thread, as on a phone, since the stock shadow would call back at once
 * inside the app's request. Bytes the app writes go to {@link #onBytes}; {@link #send} sends
 * notifications of at most mtu-3 bytes. Subclasses speak the device dialects.
 */
public abstract class BleDevice {
    static final UUID SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    static final UUID TO_DEVICE = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    static final UUID FROM_DEVICE = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final BluetoothDevice device;
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "standin-ble");
        t.setDaemon(true);
        return t;
    });
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyChr;
    private int mtu = 23;

    protected BleDevice(String address, String name) {
        this.name = name;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::connect);
        // Advertising data: flags, then the complete local name (AD type 9).
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] adv = new byte[3 + 2 + n.length];
        adv[0] = 2; adv[1] = 1; adv[2] = 6;
        adv[3] = (byte) (n.length + 1); adv[4] = 9;
        System.arraycopy(n, 0, adv, 5, n.length);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(adv), -55,
                SystemClock.elapsedRealtimeNanos()));
    }

    /** Bytes the phone wrote, one write at a time, on the device thread. */
    protected abstract void onBytes(byte[] data);

    /** Called on the device thread when the phone connects; subclasses drop half-read input. */
    protected void onConnect() {
    }

    /** Notifies the phone; call on the device thread (from onBytes). */
    protected void send(byte[] data) {
        for (int off = 0; off < data.length; off += mtu - 3) {
            notifyChr.setValue(Arrays.copyOfRange(data, off, Math.min(data.length, off + mtu - 3)));
            app.onCharacteristicChanged(gatt, notifyChr);
        }
    }

    /**
     * An 8-byte device id: product, firmware major and minor, the serial big-endian, and the low
     * byte of the CRC16 of those 7 bytes as its check byte.
     */
    static byte[] longId(int product, int major, int minor, int serial) {
        byte[] id = {(byte) product, (byte) major, (byte) minor,
                (byte) (serial >> 24), (byte) (serial >> 16), (byte) (serial >> 8), (byte) serial, 0};
        id[7] = (byte) Util.Crc16(id, 0, 7);
        return id;
    }

    private void connect(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = Shadow.extract(g);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(TO_DEVICE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(FROM_DEVICE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        radio.execute(() -> {
            gatt = g;
            app = appCallback;
            notifyChr = notify;
            mtu = 23;
            onConnect();
            shadow.notifyConnection(device.getAddress());
        });
    }

    private void run(Runnable r) {
        radio.execute(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    /** Sits between the shadow and the app: every callback is handed on from the device thread. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            run(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            run(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            run(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int granted, int status) {
            run(() -> {
                mtu = granted;
                app.onMtuChanged(g, granted, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] written = c.getValue().clone();
            run(() -> {
                app.onCharacteristicWrite(g, c, status);
                onBytes(written);
            });
        }
    }
}
