/*
 * Runnable that drops and closes the session's GATT connection, then schedules a fresh connect one
 * second later.
 */
package app.mesh.ble;

import app.client.ble.core.mesh.ProvisioningSession;

/**
 * Disconnect node, wait then reconnect
 */
public final class ManualDisconnectTask implements Runnable {
    public final ProvisioningSession session;

    @Override
    public final void run() {
        ProvisioningSession session = this.session;
        session.callbacks.logMessage("Manual disconnect node, wait for connect again");
        // The flag is raised before disconnect is called, so it is already set when the disconnect
        // takes effect.
        session.isManualDisconnect = true;
        session.gatt.disconnect();
        session.gatt.close();
        // The closed handle can't be used again, so it is cleared.
        session.gatt = null;
        session.handler.postDelayed(session::connect, 1000L);
    }

    public ManualDisconnectTask(ProvisioningSession session) {
        this.session = session;
    }
}
