/*
 * Runnable that sends a Config AppKey Add message to the node held by the provisioning session,
 * logging the step first.
 */
package app.mesh.ble;

import app.client.ble.core.mesh.ProvisioningSession;

import no.nordicsemi.android.mesh.ApplicationKey;
import no.nordicsemi.android.mesh.NetworkKey;
import no.nordicsemi.android.mesh.transport.ConfigAppKeyAdd;
import no.nordicsemi.android.mesh.transport.ProvisionedBaseMeshNode;

public final class BindAppKeyTask implements Runnable {
    public final ProvisioningSession provisioner;

    public BindAppKeyTask(ProvisioningSession provisioningSession) {
        this.provisioner = provisioningSession;
    }

    @Override
    public final void run() {
        ProvisioningSession provisioningSession = this.provisioner;
        ProvisionedBaseMeshNode provisionedBaseMeshNode = provisioningSession.provisionedNode;
        provisioningSession.callbacks.logMessage("Bind App Key");
        // Always takes the first application key in the mesh network; get(0) throws if the network
        // holds no app keys.
        ApplicationKey applicationKey = provisioningSession.meshApi.getMeshNetwork().getAppKeys().get(0);
        // The net key is chosen by list position equal to the app key's bound net-key index, e.g.
        // an app key bound to index 0 pairs with the first net key.
        NetworkKey networkKey = provisioningSession.meshApi.getMeshNetwork().getNetKeys().get(applicationKey.getBoundNetKeyIndex());
        ConfigAppKeyAdd configAppKeyAdd = new ConfigAppKeyAdd(networkKey, applicationKey);
        // The message goes through the session's send path to the node's unicast address.
        provisioningSession.sendMessage(provisionedBaseMeshNode.getUnicastAddress(), configAppKeyAdd);
    }
}
