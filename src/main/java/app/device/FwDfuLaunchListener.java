/*
 * Hands the device to FwDfuActivity twice: through a static field and as intent extras carrying
 * the address, the file name bounds and the Lite flag. The outcome returns to the device
 * activity's onActivityResult under request code 3.
 */
package app.device;

import android.content.DialogInterface;
import android.content.Intent;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.FwDfuActivity;

import app.ble.scan.SensorDevice;

/**
 * Dialog button handler that opens the firmware file update screen for the current device. The
 * picked file's name must start with fileNameStart and end with fileNameEnd.
 */
public class FwDfuLaunchListener implements DialogInterface.OnClickListener {
    public final DeviceActivity activity;
    public final String fileNameStart;
    public final String fileNameEnd;

    public FwDfuLaunchListener(DeviceActivity activity, String fileNameStart, String fileNameEnd) {
        this.activity = activity;
        this.fileNameStart = fileNameStart;
        this.fileNameEnd = fileNameEnd;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // activity.device must be set when the button is tapped; a null device throws on
        // getAddress.
        SensorDevice device = activity.device;
        // The Lite path of the update screen reads the device from here.
        FwDfuActivity.pendingDevice = device;
        // The static field is overwritten on every launch and is not cleared here, so the latest
        // tap decides which device the Lite path sees.
        Intent intent = new Intent(activity, FwDfuActivity.class);
        intent.putExtra("DEVICE_ADDRESS", device.getAddress());
        // These keys must match the ones FwDfuActivity reads, or the file name filter is lost.
        intent.putExtra("FILENAME_START", fileNameStart);
        intent.putExtra("FILENAME_END", fileNameEnd);
        intent.putExtra("IS_LITE", device.isLite());
        // Request 3: after a successful update of a paired device the device screen closes.
        activity.startActivityForResult(intent, 3);
    }
}
