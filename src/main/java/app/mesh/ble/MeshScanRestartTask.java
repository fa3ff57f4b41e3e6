/*
 * Runnable that sends the session's next queued PDU; with an empty write queue it does nothing.
 */
package app.mesh.ble;

import app.client.ble.core.mesh.ProvisioningSession;

/**
 * Write the next queued item if any remain
 */
public final class MeshScanRestartTask implements Runnable {
    public final ProvisioningSession session;

    @Override
    public final void run() {
        ProvisioningSession session = this.session;
        // The queue size is tested first, so posting this task with nothing queued never calls
        // writeNextPdu.
        if (session.writeQueue.size() > 0) {
            session.writeNextPdu();
        }
    }

    public MeshScanRestartTask(ProvisioningSession session) {
        this.session = session;
    }

}
