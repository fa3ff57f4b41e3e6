package app.mesh.ble;

import com.cynorix.isd.uno_next.mesh.MeshAddConnectActivity;
import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

public final class ClearScanDialogTask implements Runnable {
    public final ScheduleFragment scanDialog;

    public ClearScanDialogTask(ScheduleFragment scheduleFragment) {
        this.scanDialog = scheduleFragment;
    }

    @Override
    public final void run() {
        ScheduleFragment scheduleFragment = this.scanDialog;
        // Connects the current node to the one added last, then clears that name so the link is
        // made only once.
        MeshNodeInfoActivity.meshHelper.connectNodes(scheduleFragment.activity.node.serialNumber, MeshAddConnectActivity.lastNodeName);
        MeshAddConnectActivity.lastNodeName = null;
        scheduleFragment.activity.updateViews();
    }
}
