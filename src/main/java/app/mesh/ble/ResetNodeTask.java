/*
 * Runnable that asks the shared mesh helper to reset the node shown on the node-info screen,
 * identified by that node's serial number.
 */
package app.mesh.ble;

import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

public final class ResetNodeTask implements Runnable {
    public final MeshNodeInfoActivity activity;

    public ResetNodeTask(MeshNodeInfoActivity meshNodeInfoActivity) {
        this.activity = meshNodeInfoActivity;
    }

    @Override
    public final void run() {
        MeshNodeInfoActivity meshNodeInfoActivity = this.activity;
        MeshNodeInfoActivity.meshHelper.resetNode(meshNodeInfoActivity.node.serialNumber);
    }
}
