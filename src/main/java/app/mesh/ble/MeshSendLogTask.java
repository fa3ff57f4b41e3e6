/*
 * Runnable that logs a mesh message through the session callbacks, then sends it through the
 * session with the given index.
 */
package app.mesh.ble;

import app.client.ble.core.mesh.ProvisioningSession;

import no.nordicsemi.android.mesh.transport.MeshMessage;

/**
 * Log message and send the message command
 */
public final class MeshSendLogTask implements Runnable {
    public final ProvisioningSession session;
    public final MeshMessage message;
    public final int index;

    @Override
    public final void run() {
        ProvisioningSession session = this.session;
        MeshMessage message = this.message;
        int index = this.index;

        session.callbacks.logMessage(message.toString() + " Sended");
        // The index goes unchanged as the first argument of sendMessage; the "Sended" log line is
        // written before the send is attempted.
        session.sendMessage(index, message);
    }

    public MeshSendLogTask(ProvisioningSession session, MeshMessage message, int index) {
        this.session = session;
        this.message = message;
        this.index = index;
    }
}
