/*
 * Runnable run when the scan dialog reports back. It reinitialises the shared mesh network and
 * refreshes the activity's views. If the add/connect screen has left a node name waiting, it
 * schedules ClearScanDialogTask 300 ms later to connect that node.
 */
package app.mesh.ble;

import android.util.Log;

import com.cynorix.isd.uno_next.mesh.MeshAddConnectActivity;
import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

import app.ble.scan.SensorDevice;

public final class ScanDialogCallbackTask implements Runnable {
    public final OpenDialogListener scanDialog;

    public ScanDialogCallbackTask(OpenDialogListener scheduleFragment) {
        this.scanDialog = scheduleFragment;
    }

    @Override
    public final void run() {
        OpenDialogListener scheduleFragment = this.scanDialog;
        SensorDevice device = MeshNodeInfoActivity.currentDevice;
        Log.e("MeshNodeInfoActivity", "MeshScanDialog callbacked!");
        MeshNodeInfoActivity.meshHelper.initMeshNetwork();
        if (MeshAddConnectActivity.lastNodeName != null) {
            // Because the connect step is delayed, the updateViews call below runs first, and
            // ClearScanDialogTask refreshes the views again after clearing the name.
            scheduleFragment.activity.handler.postDelayed(new ClearScanDialogTask(scheduleFragment), 300L);
        }
        scheduleFragment.activity.updateViews();
    }
}
