package app.device;

import android.app.Activity;
import android.content.Intent;

import app.ble.scan.SensorDevice;
import app.ble.scan.SpeedScanHelper;

import com.cynorix.isd.uno_next.MainActivity;
import com.cynorix.isd.uno_next.mesh.MeshManageActivity;

/**
 * Resets the speed scan helper and flags it pending before opening the mesh management screen.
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
        // Reset comes before setPending(true), so the pending flag is set on the freshly reset
        // state.
        SpeedScanHelper.instance.reset();
        SpeedScanHelper.instance.setPending(true);
        Activity activity = callback.outer;
        activity.startActivity(new Intent(activity, MeshManageActivity.class));
    }
}
