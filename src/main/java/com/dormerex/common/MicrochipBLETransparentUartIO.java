/*
 * Runs a byte stream over a BLE GATT link by writing to one characteristic and collecting
 * notifications from another. The constructor starts connectGatt, and the callbacks then chain
 * service discovery, a descriptor write that enables notifications, and an MTU request;
 * waitForConnect blocks until one of these steps sets connectStatus to "OK" or to a failure
 * message. sendData splits its data into chunks of sendChunkSize and sends one chunk per
 * onCharacteristicWrite callback while the caller waits on this object's monitor. Received
 * notifications queue up under receiveMutex, a second lock, and receiveData drains them; a
 * disconnect pushes a null entry that makes later reads throw BleDisconnectedEx.
 */
package com.dormerex.common;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.dormerex.common.ble.BleDisconnectedEx;
import com.dormerex.common.ble.BleIOException;
import com.dormerex.common.interfaces.CancelChecker;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class MicrochipBLETransparentUartIO extends BluetoothGattCallback {
    private static final String TRANSPARENT_UART_SERVICE_UUID = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic bluetoothGattSendCharacteristic;
    private final Object receiveMutex = new Object();
    private final CancelChecker cancelChecker;
    /**
     * Stays null until the connect sequence ends; "OK" means success, and any other text is the
     * failure reason that waitForConnect reports.
     */
    private String connectStatus;
    /**
     * Holds a nonzero GATT status from a failed write, or 0x101 when sendNextChunk is rejected
     * inside the write callback; waitSendComplete clears it when it throws.
     */
    private int sendErr;
    /**
     * sendOffset is the index in dataToSend of the next unsent byte; receivedHeaderOffset counts
     * the bytes of the first received chunk that were already read.
     */
    private int sendOffset, receivedHeaderOffset;
    private byte[] dataToSend = new byte[0];
    /**
     * This is the buffer handed to setValue; it is reused when the size matches, and its length is
     * what onCharacteristicWrite adds to sendOffset.
     */
    private byte[] lastChunk = new byte[0];
    /**
     * Holds descriptor writes until onDescriptorWrite issues them, one per callback.
     */
    private final LinkedList<BluetoothGattDescriptor> descriptorWriteQueue = new LinkedList<>();
    /**
     * Notification payloads in arrival order; a null entry marks a lost connection.
     */
    private final LinkedList<byte[]> receivedChunks = new LinkedList<>();
    /**
     * After onMtuChanged this becomes mtu minus 3, e.g. 157 for an MTU of 160.
     */
    private int sendChunkSize = 20; // MTU will be negotiated after connect

    // Returns data with possibly some padding at the end
    private byte[] sendPaddingHack(byte[] data) {
        int dataLens = data.length;
        if (dataLens <= 155)
            return data;

        // Inputs of 155 bytes or fewer pass through unchanged; longer ones get 2 percent extra
        // zero bytes, truncated to an int, so 500 bytes become 510.
        int paddingLen = (int) (dataLens * 0.02f);
        byte[] paddedData = new byte[dataLens + paddingLen];
        System.arraycopy(data, 0, paddedData, 0, dataLens);
        return paddedData;
    }

    public void sendData(byte[] data) throws BleIOException, IllegalStateException {
        if (data == null)
            throw new NullPointerException();

        // Padding is computed before the lock is taken, and the receiver gets the padded length,
        // not data.length.
        byte[] paddedData = sendPaddingHack(data);
        synchronized (this) {
            // These checks reject, in turn, a link that is not ready or was closed, an error left
            // by an earlier send, and a send still in progress.
            if (bluetoothGattSendCharacteristic == null)
                throw new BleDisconnectedEx();
            if (sendErr != 0)
                throw new IllegalStateException("sendData: illegal state, GATT 0x"
                        + Integer.toHexString(sendErr));
            if (sendOffset < dataToSend.length)
                throw new IllegalStateException("sendData: wrong offset");
            // sendOffset and dataToSend change together under the lock because
            // onCharacteristicWrite reads both.
            sendOffset = 0;
            dataToSend = paddedData;
            sendErr = 0;
            // Only the first chunk is written here; onCharacteristicWrite chains the rest, so with
            // sendChunkSize 157 a 510-byte buffer goes out as 157, 157, 157 and 39 bytes.
            boolean r = sendNextChunk();
            if (!r) { // Immediate Failed
                sendOffset = dataToSend.length;    // Mark send complete
                throw new BleIOException("Initial writeCharacteristic failed");
            }
            try {
                waitSendComplete();
            } finally {
                // A failed or cancelled send is finished too, so the next sendData passes the
                // offset check above.
                sendOffset = dataToSend.length;
            }
        }
    }

    /**
     * The caller must hold this object's monitor: wait releases it so the write callback can
     * advance sendOffset, and the 500 ms limit makes the loop recheck disconnect, sendErr and
     * cancellation even without a notify.
     */
    private void waitSendComplete() throws BleIOException {
        while (sendOffset < dataToSend.length) {
            if (bluetoothGattSendCharacteristic == null || mGatt == null)
                throw new BleDisconnectedEx();
            if (sendErr != 0) {
                int error = sendErr;
                sendErr = 0;
                throw new BleIOException("send failed (GATT 0x" + Integer.toHexString(error) + ")");
            }
            cancelChecker.CheckCancel();
            try {
                wait(500);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
    }

    // returns false if writeCharacteristic is immediately rejected
    private boolean sendNextChunk() {
        // Returns true without writing when no bytes remain, so the last write callback ends the
        // chain.
        int offset = sendOffset;
        int bytesRemaining = dataToSend.length - offset;
        int size;
        if (bytesRemaining > sendChunkSize)
            size = sendChunkSize;
        else if (bytesRemaining > 0)
            size = bytesRemaining;
        else
            return true; // No more data to send

        if (lastChunk.length != size)
            lastChunk = new byte[size];
        System.arraycopy(dataToSend, offset, lastChunk, 0, size);
        bluetoothGattSendCharacteristic.setValue(lastChunk);
        // The return value only says whether the write was queued; its outcome arrives later in
        // onCharacteristicWrite.
        return this.mGatt.writeCharacteristic(bluetoothGattSendCharacteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A failed write stores its status and wakes the sender, which then throws from
        // waitSendComplete; sendOffset is not advanced.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            synchronized (this) {
                sendErr = status;
                notify();
            }
            return;
        }
        // The echoed value is compared with lastChunk only to log a warning; the offset advances
        // either way.
        byte[] sent = characteristic.getValue();
        boolean mismatch = false;
        synchronized (this) {
            // A null send characteristic means close or a disconnect already ran, so nothing more
            // is written.
            if (bluetoothGattSendCharacteristic != null) {
                mismatch = !Arrays.equals(sent, lastChunk);
                sendOffset += lastChunk.length;
                if (!sendNextChunk())
                    sendErr = 0x101;
                this.notify();
            }
        }
        if (mismatch) {
            SupportLog.log("Warning: onCharacteristicWrite data mismatch");
        }
    }

    private static final String SEND_TO_KEY_CHARACTERISTIC_UUID = "49535343-8841-43f4-a8d4-ecbe34729bb3";
    private static final String RECEIVE_FROM_KEY_CHARACTERISTIC_UUID = "49535343-1e4d-4bd9-ba61-23c647249616";
    private static final String RECEIVE_NOTIFICATION_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb"; // CCCD

    // Returns number of bytes taken from the head chunk; throws if a null (disconnect) chunk is encountered
    private int takeHeadData(byte[] buffer, int offset, int len) {
        // Returning 0 on an empty queue makes receiveData wait.
        if (receivedChunks.isEmpty())
            return 0;
        byte[] chunk = receivedChunks.getFirst();
        // The null sentinel stays at the head, so every later read also throws until
        // purgeReceivedData clears it.
        if (chunk == null)
            throw new BleDisconnectedEx();
        int available = chunk.length - receivedHeaderOffset;
        if (available <= 0) return available; // always zero
        // At most len bytes are copied; a chunk larger than the request is consumed over several
        // calls through receivedHeaderOffset.
        if (available > len) available = len;

        System.arraycopy(chunk, receivedHeaderOffset, buffer, offset, available);

        receivedHeaderOffset += available;
        if (receivedHeaderOffset >= chunk.length) {
            receivedChunks.removeFirst();
            receivedHeaderOffset = 0;
        }
        return available;
    }

    /**
     * This also removes a disconnect sentinel, after which reads time out instead of throwing.
     */
    public void purgeReceivedData() {
        synchronized (receiveMutex) {
            receivedChunks.clear();
            receivedHeaderOffset = 0;
        }
    }

    public int getNumberOfBytesAvailableToReceive() {
        synchronized (receiveMutex) {
            int cb = 0;
            for (byte[] chunk : receivedChunks) {
                if (chunk == null)
                    break;
                // Only the head chunk is partly read, so its size is reduced by
                // receivedHeaderOffset: chunks of 10 and 5 bytes with offset 4 give 11. Counting
                // stops at a null sentinel.
                int available = (cb == 0) ? (chunk.length - receivedHeaderOffset) : chunk.length;
                cb += available;
            }
            return cb;
        }
    }

    /**
     * Blocks until length bytes are read and returns null once fewer than 5 ms of the budget
     * remain; bytes already taken in that call are not put back in the queue.
     */
    public byte[] receiveData(int length, int milliseconds) throws BleIOException {
        byte[] result = new byte[length];
        long start = System.currentTimeMillis();
        synchronized (receiveMutex) {
            for (int offset = 0; offset < length; ) {
                int cb = takeHeadData(result, offset, length - offset);
                if (cb > 0)
                    offset += cb;
                else {
                    long remainingMs = milliseconds - (System.currentTimeMillis() - start);
                    if (remainingMs < 5) return null;
                    cancelChecker.CheckCancel();
                    try {
                        final int poll = 500;   // Just in case
                        // Waits at most 500 ms at a time so cancellation is checked between
                        // notifications.
                        receiveMutex.wait((remainingMs > poll ? poll : remainingMs));
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }
            }
        }
        return result;
    }

    public MicrochipBLETransparentUartIO(BluetoothDevice bluetoothDevice, Context context, CancelChecker cancelChecker) {
        this.cancelChecker = cancelChecker;
        // Registers this object as the callback; the connection result arrives later through the
        // callbacks, so callers must call waitForConnect before sending.
        mGatt = bluetoothDevice.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * The notify wakes a waiting sender, which throws BleDisconnectedEx because the send
     * characteristic is cleared; a waitForConnect caller fails with "manual disconnect" if a GATT
     * was still open.
     */
    public void close() {
        synchronized (this) {
            bluetoothGattSendCharacteristic = null;
            if (mGatt != null) {
                connectStatus = "manual disconnect";
                mGatt.disconnect();
                mGatt.close();
                mGatt = null;
            }
            notify();
        }
    }

    public void waitForConnect() {
        synchronized (this) {
            // Polls every 250 ms so cancellation is checked while connectStatus is still null.
            while (connectStatus == null) {
                cancelChecker.CheckCancel(0);
                try {
                    wait(250);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
            if (!connectStatus.equals("OK"))
                throw new BleIOException("Connect failed: " + connectStatus);
        }
    }

    /**
     * Records a failure reason; waitForConnect wakes and throws with it.
     */
    private void tellConnectFailed(String status) {
        synchronized (this) {
            connectStatus = status;
            notify();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        System.out.println("onConnectionStateChange " + newState + " status" + status);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Automatically start service discovery after we got connected.
            SupportLog.log("BLE connected - starting service discovery");
            // The discovery result arrives in onServicesDiscovered.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            synchronized (this) {
                // This becomes the connect failure reason if waitForConnect is still waiting, and
                // pending sends wake and throw BleDisconnectedEx.
                connectStatus = "connection lost (status " + status + ")";
                bluetoothGattSendCharacteristic = null;
                mGatt = null;
                gatt.close();
                notify();
            }
            synchronized (receiveMutex) { // close receive
                receivedChunks.clear();
                receivedHeaderOffset = 0;
                // The null sentinel makes readers throw instead of timing out.
                receivedChunks.add(null);
            }
        }
    }

    /**
     * Writes at once when nothing is queued, otherwise appends the descriptor for
     * onDescriptorWrite to issue later; a rejected immediate write fails the connect.
     */
    private void enqueueDescriptorWrite(BluetoothGattDescriptor descr, BluetoothGatt gatt) {
        if (descriptorWriteQueue.isEmpty()) {
            if (!gatt.writeDescriptor(descr))
                tellConnectFailed("writeDescriptor failed");
        } else {
            descriptorWriteQueue.addLast(descr);   // remember
        }
    }

    /**
     * Finds the CCCD on chr, turns on local notification delivery and writes the enable value;
     * returns false if chr has no CCCD.
     */
    private boolean enableWriteNotification(BluetoothGatt gatt, BluetoothGattCharacteristic chr) {
        UUID cccd = UUID.fromString(RECEIVE_NOTIFICATION_DESCRIPTOR_UUID);
        for (BluetoothGattDescriptor d : chr.getDescriptors()) {
            UUID descUUID = d.getUuid();
            if (descUUID.equals(cccd)) {
                gatt.setCharacteristicNotification(chr, true);
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                enqueueDescriptorWrite(d, gatt);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            SupportLog.log("Services discovered OK");
            // A missing service, a receive characteristic without a CCCD, or a missing send or
            // receive characteristic each end the connect with a reason.
            BluetoothGattService uartService = gatt.getService(UUID.fromString(TRANSPARENT_UART_SERVICE_UUID));
            if (uartService == null) {
                tellConnectFailed("Device does not support Transparent UART service");
                return;
            }
            List<BluetoothGattCharacteristic> chrs = uartService.getCharacteristics();
            BluetoothGattCharacteristic chrSend = null;
            UUID receiveFromKeyUUID = UUID.fromString(RECEIVE_FROM_KEY_CHARACTERISTIC_UUID);
            UUID sendToKeyUUID = UUID.fromString(SEND_TO_KEY_CHARACTERISTIC_UUID);
            boolean enabledWriteNotifi = false;
            for (BluetoothGattCharacteristic chr : chrs) {
                UUID uuid = chr.getUuid();
                boolean r;
                if (uuid.equals(receiveFromKeyUUID)) {
                    r = enableWriteNotification(gatt, chr);
                    if (!r) {
                        tellConnectFailed("Failed to enable write notification");
                        return;
                    }
                    enabledWriteNotifi = true;
                } else if (uuid.equals(sendToKeyUUID)) {
                    chrSend = chr;
                }
            }
            if (chrSend == null || !enabledWriteNotifi) {
                tellConnectFailed("Missing send or receive characteristics.");
                return;
            }
            // we need to first set write type too
            chrSend.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            synchronized (this) {
                // Publishing the send characteristic lets sendData run and lets onMtuChanged
                // finish the connect.
                bluetoothGattSendCharacteristic = chrSend;
            }
        } else {
            tellConnectFailed("Service discovery failed status=" + status);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            tellConnectFailed("Failed to write descriptor status=" + status);
            return;
        }
        // Issues one queued descriptor write per callback; after the last one the MTU request
        // follows.
        if (!descriptorWriteQueue.isEmpty()) { // enable more notifications?
            boolean r = gatt.writeDescriptor(descriptorWriteQueue.removeFirst());
            if (!r) {
                tellConnectFailed("writeDescriptor failed");
            }
        } else {
            int MTU_SIZE = 160;
            // The MTU exchange is the last step, and onMtuChanged reports its success.
            boolean r = gatt.requestMtu(MTU_SIZE);
            if (!r) {
                tellConnectFailed("Failed to request BLE MTU");
            }
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            tellConnectFailed("Failed to change MTU, status=" + status);
            return;
        }
        // and, we may need to wait for onServicesDiscovered
        if (this.bluetoothGattSendCharacteristic != null) {
            SupportLog.log("MTU changed to " + mtu);
            // Subtracting 3 makes an MTU of 160 give 157-byte chunks.
            this.sendChunkSize = mtu - 3; // ATT overhead
            synchronized (this) {
                connectStatus = "OK";
                this.notify();
            }
        } else
            SupportLog.log("services are null, waiting for connection completion");
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic chr) {
        byte[] chunk = chr.getValue();
        synchronized (receiveMutex) {
            // The value is queued as getValue returns it, and notify wakes one receiveData waiter.
            receivedChunks.addLast(chunk);
            receiveMutex.notify();
        }
    }
}
