/*
 * Runnable that calls runProvisioningStep on the provisioning session that owns the GATT callbacks
 * object it was built with.
 */
package app.mesh.ble;

import app.client.ble.core.mesh.ProvisioningSession;

public final class ProvisionerConnectTask implements Runnable {
    public final ProvisioningSession.ProvisionerGattCallbacks callbacks;

    public ProvisionerConnectTask(ProvisioningSession.ProvisionerGattCallbacks provisionerGattCallbacks) {
        this.callbacks = provisionerGattCallbacks;
    }

    @Override
    public final void run() {
        this.callbacks.provisioner.runProvisioningStep();
    }
}
