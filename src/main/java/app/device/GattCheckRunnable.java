/*
 * Runnable tied to one DeviceActivity that inspects its GATT state. It reads the write
 * characteristic only when both the gatt connection and the notify characteristic are set.
 */
package app.device;

import android.bluetooth.BluetoothGattCharacteristic;

import com.cynorix.isd.uno_next.DeviceActivity;

public class GattCheckRunnable implements Runnable {
    public final DeviceActivity activity;

    public GattCheckRunnable(DeviceActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        DeviceActivity deviceActivity = this.activity;
        if (deviceActivity.gatt != null && deviceActivity.notifyCharacteristic != null) {
            BluetoothGattCharacteristic characteristic = deviceActivity.writeCharacteristic;
        }
    }
}
