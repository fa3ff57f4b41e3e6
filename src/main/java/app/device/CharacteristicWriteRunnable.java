/*
 * Runs a device-info request later. It captures a sensor device, two GATT characteristics and the
 * connection handler. When run, it passes them, with the activity's current gatt, to
 * bleService.getDeviceInfo.
 */
package app.device;

import android.bluetooth.BluetoothGattCharacteristic;

import app.ble.scan.SensorDevice;
import com.cynorix.isd.uno_next.DeviceActivity;

public final class CharacteristicWriteRunnable implements Runnable {
    public final SensorDevice device;
    public final BluetoothGattCharacteristic characteristic;
    /**
     * Passed as the fourth argument of getDeviceInfo, after the first characteristic.
     */
    public final BluetoothGattCharacteristic secondCharacteristic;
    public final DeviceActivity.ConnectionHandler owner;

    @Override
    public final void run() {
        DeviceActivity activity;
        DeviceActivity.ConnectionHandler connectionHandler = owner;
        SensorDevice sensorDevice = device;
        BluetoothGattCharacteristic bluetoothGattCharacteristic = characteristic;
        BluetoothGattCharacteristic bleCharacteristic = secondCharacteristic;
        // The activity, its gatt and its bleService are read when the runnable runs, not when it
        // is built. A gatt replaced between posting and running is therefore the one used.
        activity = connectionHandler.activity;
        activity.bleService.getDeviceInfo(sensorDevice, activity.gatt, bluetoothGattCharacteristic, bleCharacteristic);
    }


    public CharacteristicWriteRunnable(DeviceActivity.ConnectionHandler bConnectionHandler, SensorDevice bDevice, BluetoothGattCharacteristic bCharacteristic, BluetoothGattCharacteristic bSecCharacteristic) {
        owner = bConnectionHandler;
        device = bDevice;
        characteristic = bCharacteristic;
        secondCharacteristic = bSecCharacteristic;
    }

}
