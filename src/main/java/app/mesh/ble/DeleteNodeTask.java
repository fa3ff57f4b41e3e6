/*
 * Runnable that removes one provisioned node from the shared mesh network, then tells the manage
 * screen's node adapter to redraw.
 */
package app.mesh.ble;

import android.util.Log;

import com.cynorix.isd.uno_next.mesh.MeshManageActivity;

import java.util.Objects;

import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

/**
 * Delete the provisioned node from the mesh network and refresh the node list.
 */
public final class DeleteNodeTask implements Runnable {
    public final MeshManageActivity activity;
    public final ProvisionedMeshNode node;

    @Override
    public final void run() {
        MeshManageActivity activity = this.activity;
        ProvisionedMeshNode node = this.node;
        Objects.requireNonNull(activity);
        
        Log.i("MeshManageActivity", "Using Delete mode to delete, can callbacked!" + node.getNodeName());
        // The network is looked up on the shared mesh manager when the task runs, not when it is
        // built.
        MeshHelper.meshManager.getMeshNetwork().deleteNode(node);
        // The adapter only redraws here; its item list is not reloaded in this task.
        activity.nodeAdapter.notifyDataSetChanged();
    }

    public DeleteNodeTask(MeshManageActivity activity, ProvisionedMeshNode node) {
        this.activity = activity;
        this.node = node;
    }
}
