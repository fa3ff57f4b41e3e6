/*
 * Runnable that reports a failed app-key binding by passing a fixed message to the provisioning
 * session's error callback.
 */
package app.mesh.ble;

import app.client.ble.core.mesh.ProvisioningSession;

public final class BindAppKeyFailTask implements Runnable {
    public final ProvisioningSession provisioner;

    public BindAppKeyFailTask(ProvisioningSession provisioningSession) {
        this.provisioner = provisioningSession;
    }

    @Override
    public final void run() {
        this.provisioner.callbacks.onError("Bind App Key Fail");
    }
}
