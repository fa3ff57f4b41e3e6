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
        if (activity.device.protocolVersion < 521
                && !activity.device.hasNewProtocol()) {
            DeviceActivity.startUpgrade(activity, 521);
        }
        else {
            activity.showLoading();
            // Loading is shown first so the user sees progress while the sync runs.
            activity.mainFragment.requestSync(0L, null);
        }
    }
}
