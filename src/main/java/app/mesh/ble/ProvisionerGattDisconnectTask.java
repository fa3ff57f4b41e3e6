/*
 * Runnable that marks the provisioning session as not busy and then asks it to write its next PDU.
 */
package app.mesh.ble;

import app.client.ble.core.mesh.ProvisioningSession;

public final class ProvisionerGattDisconnectTask implements Runnable {
    public final ProvisioningSession.ProvisionerGattCallbacks callbacks;

    public ProvisionerGattDisconnectTask(ProvisioningSession.ProvisionerGattCallbacks provisionerGattCallbacks) {
        this.callbacks = provisionerGattCallbacks;
    }

    @Override
    public final void run() {
        ProvisioningSession session;
        ProvisioningSession.ProvisionerGattCallbacks provisionerGattCallbacks = this.callbacks;
        // The busy flag is cleared while holding the session's write lock. writeNextPdu is called
        // only after that lock is released.
        synchronized (provisionerGattCallbacks.provisioner.writeLock) {
            session = provisionerGattCallbacks.provisioner;
            session.busy = false;
        }
        session.writeNextPdu();
    }
}
