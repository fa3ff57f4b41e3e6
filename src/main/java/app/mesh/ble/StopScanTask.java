/*
 * Logs the step through the session callbacks, closes the session's connection, then resets
 * SpeedScanHelper's lists and calls both stopScan and fakeStopScan on it.
 */
package app.mesh.ble;

import app.client.ble.core.mesh.ProvisioningSession;

import app.ble.scan.SpeedScanHelper;

public final class StopScanTask implements Runnable {

    public final ProvisioningSession provisioner;

    public StopScanTask(final ProvisioningSession provisioner) {
        this.provisioner = provisioner;
    }

    @Override
    public final void run() {
        ProvisioningSession helper = provisioner;

        helper.callbacks.logMessage("Close and stop scan first");
        helper.closeConnection();
        SpeedScanHelper.instance.resetLists();
        SpeedScanHelper.instance.stopScan();
        SpeedScanHelper.instance.fakeStopScan();
    }
}
