/*
 * Finds the first provisioned node whose name contains "Prov" and sets its sequence number to a
 * random value in [0, 2^24), the range of a 24-bit mesh sequence number.
 */
package app.mesh.ble;

import app.util.StrBuilder;

import java.util.Iterator;

import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

public final class RandomSequenceTask implements Runnable {

    public static final RandomSequenceTask INSTANCE = new RandomSequenceTask();

    @Override
    public final void run() {
        // Random SequnceNumber
        ProvisionedMeshNode nodeProv = null;
        Iterator<ProvisionedMeshNode> iterator = StrBuilder.nodeIterator(MeshHelper.meshManager);
        while (iterator.hasNext()) {
            ProvisionedMeshNode nd = iterator.next();
            if (nd.getNodeName().contains("Prov")) {
                nodeProv = nd;
                break;
            }
        }

        int min = 0;
        int max = 16777216; // 2^24

        // Math.random() is below 1, so the product stays under 16777216 and the cast truncates;
        // for example, 0.5 gives 8388608.
        int sequenceNumber = (int) (Math.random() * (max - min));
        nodeProv.setSequenceNumber(sequenceNumber);
    }
}
