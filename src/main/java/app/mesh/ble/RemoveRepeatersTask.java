/*
 * Runnable, exposed as one shared instance, that resets and removes every node in the shared mesh
 * network whose name contains "Repeater". Nodes are first copied into a separate list and then
 * walked, so removals do not happen while the network's own node list is being iterated.
 */
package app.mesh.ble;

import android.app.Activity;

import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

import app.ble.scan.SensorDevice;

import java.util.ArrayList;
import java.util.Iterator;

import no.nordicsemi.android.mesh.transport.ProvisionedBaseMeshNode;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

public final class RemoveRepeatersTask implements Runnable {
    public static final RemoveRepeatersTask INSTANCE;

    static {
        RemoveRepeatersTask removeRepeatersTask = new RemoveRepeatersTask();
        INSTANCE = removeRepeatersTask;
    }

    @Override
    public final void run() {
        SensorDevice device = MeshNodeInfoActivity.currentDevice;
        ArrayList arrayList = new ArrayList();
        Iterator it = MeshHelper.meshManager.getMeshNetwork().getNodes().iterator();
        while (it.hasNext()) {
            arrayList.add((ProvisionedMeshNode) it.next());
        }
        Iterator it2 = arrayList.iterator();
        while (it2.hasNext()) {
            ProvisionedBaseMeshNode provisionedBaseMeshNode = (ProvisionedMeshNode) it2.next();
            String nodeName = provisionedBaseMeshNode.getNodeName();
            Activity activity = MeshHelper.currentActivity;
            // The check is case-sensitive and matches anywhere in the name, e.g. "Hall Repeater 2"
            // matches but "repeater" does not; a null name would throw here.
            if (nodeName.contains("Repeater")) {
                MeshNodeInfoActivity.meshHelper.resetAndRemoveNode(provisionedBaseMeshNode.getNodeName());
            }
        }
    }
}
