/*
 * BLE scan callback that waits for the provisioning session's target device. Single and batched
 * results both go through processResult. When a result's address matches the target, it stops
 * scanning, stores the result on the session's device, logs the raw advertisement bytes and
 * connects.
 */
package app.mesh.ble;

import app.client.ble.core.mesh.ProvisioningSession;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ProvisionerScanCallback extends ScanCallback {
    public final ProvisioningSession provisioner;

    public ProvisionerScanCallback(ProvisioningSession provisioningSession) {
        this.provisioner = provisioningSession;
    }

    /**
     * Synchronized so overlapping callbacks are handled one at a time. A null scanner on the
     * session means the result is dropped, which stops a second callback from connecting again.
     */
    public synchronized void processResult(ScanResult scanResult) {
        if (this.provisioner.scanner == null) {
            Log.e("MeshHelper", "Scanner is null, skip avoid duplicated callback");
            return;
        }
        // The address match ignores letter case, and results from any other device are ignored.
        if (scanResult.getDevice().getAddress().equalsIgnoreCase(this.provisioner.bleDevice.getAddress())) {
            // Scanning is stopped through the session's stored scan callback before connect is
            // called.
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(this.provisioner.scanCallback);
            this.provisioner.bleDevice.scanResult = scanResult;
            this.provisioner.callbacks.logMessage("Get New Scan Result!" + Arrays.toString(scanResult.getScanRecord().getBytes()));
            this.provisioner.connect();
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> list) {
        Iterator<ScanResult> it = list.iterator();
        while (it.hasNext()) {
            processResult(it.next());
        }
    }

    @Override
    public void onScanResult(int i, ScanResult scanResult) {
        processResult(scanResult);
    }
}
