/*
 * Retries the local bind once, using the serial number stored on the shared device object.
 */
package app.device;

import android.util.Log;

import app.ble.scan.SensorDevice;

import com.cynorix.isd.uno_next.DeviceActivity;

/**
 * Runs 1 s after "bind directly" had to ask for the device info: binds the device locally once
 * its serial number has arrived.
 */
public class DirectBindRetry implements Runnable {
    public final DeviceBindListener listener;

    public DirectBindRetry(DeviceBindListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        SensorDevice device = listener.activity.device;
        // With no serial number yet, it logs and returns. Nothing here schedules another attempt.
        if (device.serialNumber == null) {
            Log.e(DeviceActivity.TAG, "Direct bind: still no SN");
            return;
        }
        Log.e(DeviceActivity.TAG, "Call direct bind!! sn=" + device.serialNumber);
        // Monitoring starts only once a serial number is present.
        device.startMonitoring();
    }
}
