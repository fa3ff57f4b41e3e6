// Stand-in for the BLE link to the UNO sensor device: a Robolectric shadow of BluetoothGatt that
// hands each write on the Nordic UART RX characteristic to the device stand-in and notifies its
// reply frames on TX, asynchronously on the main looper as a real link would.
package host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.UUID;

/** Name it in {@code @Config(shadows = ShadowSensorGatt.class)}; {@link Devices} supplies the devices. */
@Implements(BluetoothGatt.class)
public class ShadowSensorGatt extends ShadowBluetoothGatt {

    @RealObject
    BluetoothGatt realGatt;

    /** The UART service given to this link by {@link Devices}' connection interceptor. */
    BluetoothGattService uart;

    final Handler main = new Handler(Looper.getMainLooper());

    String address() {
        return realGatt.getDevice().getAddress();
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean ok = super.writeCharacteristic(characteristic);
        if (ok) handle(characteristic, characteristic.getValue());
        return ok;
    }

    @Implementation(minSdk = 33)
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        int status = super.writeCharacteristic(characteristic, value, writeType);
        if (status == BluetoothGatt.GATT_SUCCESS) handle(characteristic, value);
        return status;
    }

    /** Real descriptor writes complete later; the app's onDescriptorWrite must not run inside writeDescriptor. */
    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (getGattCallback() == null || descriptor.getCharacteristic() == null
                || descriptor.getCharacteristic().getService() == null) {
            return false;
        }
        main.post(() -> {
            if (!isClosed()) ShadowSensorGatt.super.writeDescriptor(descriptor);
        });
        return true;
    }

    /** A real disconnect completes later; a link closed meanwhile reports nothing. */
    @Implementation
    protected void disconnect() {
        main.post(() -> {
            if (!isClosed()) ShadowSensorGatt.super.disconnect();
        });
    }

    @Implementation
    protected boolean readRemoteRssi() {
        final BluetoothGattCallback callback = getGattCallback();
        if (callback == null) return false;
        main.post(() -> {
            SensorStandIn device = Devices.find(address());
            if (device != null && isConnected() && !isClosed()) {
                callback.onReadRemoteRssi(realGatt, device.rssi, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    void handle(BluetoothGattCharacteristic characteristic, byte[] request) {
        UUID out = MeshStandIn.dataOut(characteristic.getUuid());
        if (request != null && out != null) {   // a mesh PDU: the node's answers come on the data-out characteristic
            SensorStandIn device = Devices.find(address());
            if (device == null || !device.inRange || device.mesh == null) return;
            for (byte[] pdu : device.mesh.answer(characteristic.getUuid(), request)) {
                main.post(() -> notifyOn(characteristic.getService().getCharacteristic(out), pdu));
            }
            return;
        }
        if (request == null || !Devices.RX_UUID.equals(characteristic.getUuid())) return;
        SensorStandIn device = Devices.find(address());
        if (device == null || !device.inRange) return;
        deliver(device.answer(request), 0);
        List<SensorStandIn.Later> later = device.takeLater();
        for (SensorStandIn.Later l : later) {
            main.postDelayed(() -> deliver(l.run(), 0), l.delayMs);
        }
    }

    /** Notifies the frames on TX, one main-looper message each, after delayMs. */
    public void deliver(byte[][] frames, long delayMs) {
        for (byte[] frame : frames) {
            main.postDelayed(() -> notifyFrame(frame), delayMs);
        }
    }

    void notifyFrame(byte[] frame) {
        BluetoothGattService service = uart != null ? uart : getService(Devices.SERVICE_UUID);
        if (service == null) return;
        notifyOn(service.getCharacteristic(Devices.TX_UUID), frame);
    }

    void notifyOn(BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGattCallback callback = getGattCallback();
        if (callback == null || isClosed() || !isConnected() || characteristic == null) return;
        characteristic.setValue(value);
        // Only the two-argument onCharacteristicChanged is called, so an app that overrides just
        // the three-argument form added in API 33 gets no notification in this stub, though the
        // platform delivers to it.
        callback.onCharacteristicChanged(realGatt, characteristic);
    }
}
