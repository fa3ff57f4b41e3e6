/*
 * Checks under the service's lock that the GATT captured at posting time is still current and a
 * device is set, then sends one sensor status request.
 */
package app.device;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.cynorix.isd.uno_next.BleDeviceService;

/**
 * Posted by the service after a service discovery while BleDeviceService.debugDiscovery is set:
 * asks the discovered device for its sensor status once, if that GATT is still the service's.
 */
public class GattSensorRequestTask implements Runnable {
    public final BleDeviceService service;
    public final BluetoothGatt gatt;

    public GattSensorRequestTask(BleDeviceService service, BluetoothGatt gatt) {
        this.service = service;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        // The check and the request share one lock, so gatt and currentDevice cannot change
        // between them when the service updates them under it.
        synchronized (service) {
            // A task left from an earlier connection stops here instead of writing to a replaced
            // GATT.
            if (service.gatt != gatt || service.currentDevice == null) {
                Log.d(BleDeviceService.TAG, "GattSensorRequestTask: gatt changed, skip");
                return;
            }
            service.getSensorStatus(service.currentDevice, gatt,
                    service.mNotifyCharacteristic, service.mWriteCharacteristic);
        }
    }
}
