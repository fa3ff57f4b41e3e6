package app.mesh.ble;

import app.client.ble.core.mesh.ProvisioningSession;

/**
 * Runnable that tells the session callbacks the connection is up; it always reports true.
 */
public final class SessionStartTask implements Runnable {

    public final ProvisioningSession provisioner;

    /**
     * Creates a Runnable which reports the connection to the session callbacks.
     * @param provisioner ProvisioningSession instance
     */
    public SessionStartTask(final ProvisioningSession provisioner) {
        this.provisioner = provisioner;
    }

    @Override
    public final void run() {
        // The callback runs on whatever thread posts this task.
        provisioner.callbacks.onConnected(true);
    }
}
