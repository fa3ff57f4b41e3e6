/*
 * Dialog click handler that opens the activity's firmware selection with two fixed file-name
 * parts, a prefix and a ".zip" suffix. It does the same whichever button was clicked.
 */
package app.device;

import android.content.DialogInterface;

import com.cynorix.isd.uno_next.DeviceActivity;

public class FirmwareDownloadListener implements DialogInterface.OnClickListener {
    public final DeviceActivity activity;

    public FirmwareDownloadListener(DeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        DeviceActivity.showFirmwareSelection(activity, "UNOL_", "_b01.zip");
    }
}
