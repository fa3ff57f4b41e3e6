package app.device;

import android.app.Activity;
import android.content.Intent;

import app.ble.scan.SensorDevice;
import app.ble.scan.SpeedScanHelper;

import com.cynorix.isd.uno_next.MainActivity;
import com.cynorix.isd.uno_next.mesh.MeshManageActivity;

/**
 * Resets the speed scan helper and drops its connections before opening the mesh management
 * screen.
 */
public final class OpenMeshRunnable implements Runnable {
    public final MainActivity.DeviceActionCallback callback;
    public final SensorDevice device;

    public OpenMeshRunnable(MainActivity.DeviceActionCallback deviceActionCallback, SensorDevice sensorDevice) {
        this.callback = deviceActionCallback;
        this.device = sensorDevice;
    }

    @Override
    public final void run() {
        MainActivity.DeviceActionCallback callback = this.callback;
        // The scan lists are cleared before the connections are dropped and the state is set back
        // to 0.
        SpeedScanHelper.instance.resetLists();
        SpeedScanHelper.instance.resetState(true);
        Activity activity = callback.outer;
        activity.startActivity(new Intent(activity, MeshManageActivity.class));
    }
}
