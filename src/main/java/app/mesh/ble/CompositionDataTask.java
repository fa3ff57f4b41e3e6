package app.mesh.ble;

import app.client.ble.core.mesh.ProvisioningSession;

import android.app.Activity;

import java.util.Map;

import no.nordicsemi.android.mesh.transport.ConfigCompositionDataGet;
import no.nordicsemi.android.mesh.transport.Element;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

public final class CompositionDataTask implements Runnable {

    public final ProvisioningSession provisioner;

    /**
     * Creates a Runnable instance checking the node's composition data
     * <ul>
     *     <li>1. Check if there is composition data</li>
     *     <li>2. Send {@code ConfigCompositionDataGet} message if there is none</li>
     * </ul>
     * @param provisioner ProvisioningSession instance
     */
    public CompositionDataTask(final ProvisioningSession provisioner) {
        this.provisioner = provisioner;
    }

    @Override
    public final void run() {
        // Check if composition data was already received
        ProvisioningSession helper = provisioner;
        ProvisionedMeshNode rowProvisionedNode = helper.provisionedNode;
        Activity context = MeshHelper.currentActivity;

        boolean compDataReady = true;
        // Composition data counts as missing if any element has an empty, non-null model map; a
        // null map is taken as present.
        for (Map.Entry<Integer, Element> item : rowProvisionedNode.getElements().entrySet()) {
            if (item.getValue().getMeshModels() != null &&
                    item.getValue().getMeshModels().size() == 0) {
                compDataReady = false;
                break;
            }
        }

        if (compDataReady) {
            helper.callbacks.logMessage("already get comp data!");
            // Data already present skips the request and goes on to the next step after 50 ms.
            helper.configDone = true;
            helper.handler.postDelayed(()-> provisioner.runProvisioningStep(), 50);
        } else {
            helper.callbacks.logMessage("no comp, send send config composition data get message");
            ConfigCompositionDataGet ret = new ConfigCompositionDataGet();
            // The next step is not posted here; it has to follow the composition data reply.
            helper.meshApi.createMeshPdu(helper.provisionedNode.getUnicastAddress(), ret);
        }
    }
}
