/*
 * Runnable that picks the session's next provisioning step: binding an app key when the node has
 * none, otherwise fetching composition data.
 */
package app.mesh.ble;

import app.client.ble.core.mesh.ProvisioningSession;

import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

/**
 * Bind the app key first if the node has none, otherwise begin the Composition data fetch
 */
public final class CompositionStartTask implements Runnable {
    public final ProvisioningSession session;

    @Override
    public final void run() {
        ProvisioningSession session = this.session;
        ProvisionedMeshNode node = MeshHelper.findNodeByName(session.bleDevice.serialNumber);
        // When the network has a node named after the device serial, it replaces the session's
        // node; otherwise the node the session already holds is used, and it must not be null.
        if (node != null) {
            session.provisionedNode = node;
        }

        // An empty app key list means keys are bound first; that step is posted after 100 ms, and
        // the composition fetch after 300 ms.
        if (session.provisionedNode.getAddedAppKeys().size() == 0) {
            session.callbacks.logMessage("Node need bind key first");
            session.handler.postDelayed(new BindAppKeyTask(session), 100L);
        } else {
            session.callbacks.logMessage("Start Composition Data flow");
            session.handler.postDelayed(new CompositionDataTask(session), 300L);
        }
    }

    public CompositionStartTask(ProvisioningSession session) {
        this.session = session;
    }
}
