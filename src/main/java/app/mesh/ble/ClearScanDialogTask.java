/*
 * Runnable that connects the dialog owner's node, by serial number, to the node name remembered by
 * the add/connect screen. It then clears that name and refreshes the views.
 */
package app.mesh.ble;

import com.cynorix.isd.uno_next.mesh.MeshAddConnectActivity;
import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

public final class ClearScanDialogTask implements Runnable {
    public final OpenDialogListener scanDialog;

    public ClearScanDialogTask(OpenDialogListener scheduleFragment) {
        this.scanDialog = scheduleFragment;
    }

    @Override
    public final void run() {
        OpenDialogListener scheduleFragment = this.scanDialog;
        MeshNodeInfoActivity.meshHelper.connectNodes(scheduleFragment.activity.node.serialNumber, MeshAddConnectActivity.lastNodeName);
        // Clearing the shared name means each stored name is connected only once.
        MeshAddConnectActivity.lastNodeName = null;
        scheduleFragment.activity.updateViews();
    }
}
