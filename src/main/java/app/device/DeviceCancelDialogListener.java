/*
 * Dialog button handler that sends packet code 1 through the device activity, with no completion
 * callback, and then cancels the dialog.
 */
package app.device;

import android.content.DialogInterface;

import com.cynorix.isd.uno_next.DeviceActivity;

public class DeviceCancelDialogListener implements DialogInterface.OnClickListener {
    public final DeviceActivity activity;

    public DeviceCancelDialogListener(DeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.sendPacketWithCallback(1, null);
        dialog.cancel();
    }
}
