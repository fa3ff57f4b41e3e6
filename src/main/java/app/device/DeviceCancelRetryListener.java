/*
 * Dialog button handler that sends packet code 2 through the device activity, without any
 * completion callback, and then cancels the dialog.
 */
package app.device;

import android.content.DialogInterface;

import com.cynorix.isd.uno_next.DeviceActivity;

public class DeviceCancelRetryListener implements DialogInterface.OnClickListener {
    public final DeviceActivity activity;

    public DeviceCancelRetryListener(DeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.sendPacketWithCallback(2, null);
        dialog.cancel();
    }
}
