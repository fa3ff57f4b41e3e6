package app.mesh.ble;

import android.util.Log;

import com.cynorix.isd.uno_next.mesh.MeshAddConnectActivity;
import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

import app.ble.scan.SensorDevice;

public final class ScanDialogCallbackTask implements Runnable {
    public final ScheduleFragment scanDialog;

    public ScanDialogCallbackTask(ScheduleFragment scheduleFragment) {
        this.scanDialog = scheduleFragment;
    }

    @Override
    public final void run() {
        ScheduleFragment scheduleFragment = this.scanDialog;
        SensorDevice device = MeshNodeInfoActivity.currentDevice;
        Log.e("MeshNodeInfoActivity", "MeshScanDialog callbacked!");
        // The helper is refreshed before the views update, so the update shows the new node state.
        MeshNodeInfoActivity.meshHelper.refresh();
        if (MeshAddConnectActivity.lastNodeName != null) {
            // The 300 ms delay lets the refresh settle before the last added node is connected.
            scheduleFragment.activity.handler.postDelayed(new ClearScanDialogTask(scheduleFragment), 300L);
        }
        scheduleFragment.activity.updateViews();
    }
}
