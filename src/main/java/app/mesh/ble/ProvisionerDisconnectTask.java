/*
 * Runnable that calls the provisioning session's listener onRefresh. It reaches the session
 * through the GATT callbacks object it was given.
 */
package app.mesh.ble;

import app.client.ble.core.mesh.ProvisioningSession;

public final class ProvisionerDisconnectTask implements Runnable {
    public final ProvisioningSession.ProvisionerGattCallbacks callbacks;

    public ProvisionerDisconnectTask(ProvisioningSession.ProvisionerGattCallbacks provisionerGattCallbacks) {
        this.callbacks = provisionerGattCallbacks;
    }

    @Override
    public final void run() {
        this.callbacks.provisioner.callbacks.onRefresh();
    }
}
