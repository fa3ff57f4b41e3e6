/*
 * Runnable that starts a fresh low-latency BLE scan for the session with a new
 * ProvisionerScanCallback, after clearing the device's last scan result.
 */
package app.mesh.ble;

import app.client.ble.core.mesh.ProvisioningSession;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;

/**
 * Restart the BLE scan with a new scan callback
 */
public final class ScanRestartTask implements Runnable {
    public final ProvisioningSession session;

    @Override
    public final void run() {
        ProvisioningSession session = this.session;
        session.callbacks.logMessage("Call scan until");
        
        // The old result is dropped first, so the device holds none until a new one is stored.
        session.bleDevice.scanResult = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        session.scanner = adapter.getBluetoothLeScanner();
        
        boolean ret = true;
        // getBluetoothLeScanner returns null when Bluetooth is off; then no scan starts and ret is
        // logged as false.
        if (session.scanner == null) {
            session.callbacks.logMessage("Can't get scanner again Fail");
            ret = false;
        } else {
            session.scanCallback = new ProvisionerScanCallback(session);
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            // A null filter list means no filtering, so every advertisement seen reaches the new
            // callback.
            session.scanner.startScan(null, settings, session.scanCallback);
        }
        
        session.callbacks.logMessage("Start Re-Scan ret=" + ret);
    }

    public ScanRestartTask(ProvisioningSession session) {
        this.session = session;
    }
}
