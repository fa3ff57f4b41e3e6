/*
 * Handles a choice from the node menu and acts on the managing activity's selected node. Index 1
 * connects to that node. Index 0 asks for confirmation and then runs ScanRetryTask. Any other
 * index does nothing.
 */
package app.mesh.ble;

import android.content.DialogInterface;
import android.util.Log;

import com.cynorix.isd.uno_next.R;
import com.cynorix.isd.uno_next.mesh.MeshManageActivity;

import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

import app.device.CommonUtils;

public class NodeMenuClickListener implements DialogInterface.OnClickListener {
    public final MeshManageActivity activity;

    public NodeMenuClickListener(MeshManageActivity meshManageActivity) {
        this.activity = meshManageActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        int i2 = MeshManageActivity.DEFAULT_FLAGS;
        Log.i("MeshManageActivity", "Mesh Menu Select:" + i);
        ProvisionedMeshNode provisionedMeshNode = this.activity.selectedNode;
        // When no node is selected, every choice is ignored after it is logged.
        if (provisionedMeshNode == null) {
            return;
        }
        if (i == 1) {
            try {
                // Passes false as connectNode's second argument; any exception is reported with a
                // message asking the user to scan first.
                this.activity.connectNode(provisionedMeshNode, false);
            } catch (Exception e) {
                MeshManageActivity meshManageActivity = this.activity;
                CommonUtils.showMessage(meshManageActivity, meshManageActivity.getString(R.string.app_name), this.activity.getString(R.string.mesh_error_scan_first));
            }
        } else if (i == 0) {
            // The prompt appends a space, the node name and a question mark to the reset text,
            // e.g. "<reset text> Node1?"; true is passed through as the dialog helper's last flag.
            CommonUtils.showConfirmDialog(this.activity, CommonUtils.getStringRes(R.string.app_name), this.activity.getString(R.string.mesh_reset_node) + " " + this.activity.selectedNode.getNodeName() + "?", new ScanRetryTask(this), true);
        }
    }
}
