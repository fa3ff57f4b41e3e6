/*
 * Finishes the sensor screen after asking the bound service to remove the device.
 */
package app.device;

import android.content.DialogInterface;

import com.cynorix.isd.uno_next.BleDeviceService;
import com.cynorix.isd.uno_next.DeviceActivity;

/**
 * Confirms the unbind dialog of the sensor screen: the device is forgotten by the service, the
 * scan helper and the database, as the main list's unbind does, and the device screen closes.
 */
public class UnpairClickListener implements DialogInterface.OnClickListener {
    public final SensorListener listener;

    public UnpairClickListener(SensorListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DeviceActivity activity = listener.activity;
        // The service is read once because it may disconnect before the user confirms.
        BleDeviceService service = activity.bleService;
        // The removal is skipped when the service or the device is missing.
        if (service != null && activity.device != null) {
            service.removeDevice(activity.device);
        }
        // Runs in every case, so the screen always closes once the user confirms.
        activity.finishWithError("Unbind device");
    }
}
