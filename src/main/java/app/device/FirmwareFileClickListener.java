/*
 * Turns the tapped row index into a file name prefix and opens the firmware picker for that prefix
 * and the .zip suffix.
 */
package app.device;

import android.content.DialogInterface;

import com.cynorix.isd.uno_next.DeviceActivity;

/**
 * Model picker of the firmware update menu: the chosen row of DeviceActivity.MODEL_OPTIONS (R, W
 * or B models) starts the firmware file selection for that model's package name.
 */
public class FirmwareFileClickListener implements DialogInterface.OnClickListener {
    /**
     * File name heads, one per row of MODEL_OPTIONS.
     */
    public static final String[] FILE_HEADS = {"UNOR_", "UNOW_", "UNOB_"};

    public final DeviceActivity activity;

    public FirmwareFileClickListener(DeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which must be 0 to 2, or the array lookup throws ArrayIndexOutOfBoundsException; row 1,
        // for example, picks UNOW_ with .zip.
        DeviceActivity.showFirmwareSelection(activity, FILE_HEADS[which], ".zip");
    }
}
