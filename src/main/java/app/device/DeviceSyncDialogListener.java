package app.device;

import android.content.DialogInterface;

import com.cynorix.isd.uno_next.DeviceActivity;

public class DeviceSyncDialogListener implements DialogInterface.OnClickListener {

    public final DeviceActivity activity;

    public DeviceSyncDialogListener(DeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Devices below protocol 521 without the new protocol are sent to upgrade instead of
        // syncing.
        if (activity.device.firmwareVersion < 521
                && !activity.device.supportsNewProtocol()) {
            DeviceActivity.showEngFwTooOld(activity, 521);
        }
        else {
            activity.engModeFragment.showSending();
            // Sending is shown first so the user sees progress while the reset runs; the reply
            // hides it again.
            activity.sendPacketWithCallback(0, activity.hideConnectingRunnable);
        }
    }
}
