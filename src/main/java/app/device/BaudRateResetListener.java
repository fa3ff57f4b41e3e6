/*
 * Handles a dialog click by putting the activity's engineering-mode fragment into the SEND_REQ
 * state, unless the firmware is too old. Firmware below 521 on a device that is not lite, or no
 * device at all, only shows the too-old message. On the send path it restarts a 3-second timeout,
 * replaces any pending callback with the activity's reboot runnable at 10 seconds, and stops the
 * fragment's listener.
 */
package app.device;

import android.content.DialogInterface;
import android.util.Log;

import app.ble.scan.SensorDevice;
import com.cynorix.isd.uno_next.DeviceActivity;

import java.util.Objects;

public class BaudRateResetListener implements DialogInterface.OnClickListener {
    public final DeviceActivity activity;

    public BaudRateResetListener(DeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no device fwVer is 0, and isLite is then not called.
        int fwVer = activity.device != null ? activity.device.firmwareVersion : 0;

        // Lite devices skip the version check. For example, a non-lite device at 520 gets the
        // message and one at 521 goes on.
        if (fwVer < 521 && (activity.device == null || !activity.device.isLite())) {
            DeviceActivity.showEngFwTooOld(activity, 521);
        } else {
            DeviceActivity activity = this.activity;
            DeviceListFragment tab = activity.engModeFragment;
            // Read before the fragment's own pending callback is cleared below, so the activity's
            // reboot runnable can take its place.
            final Runnable pendingCallback = activity.rebootRunnable;
            Objects.requireNonNull(tab);
            Log.d(SettingSendFragment.TAG, "sendBaudRateResetReq");
            tab.state = SettingSendFragment.SendState.SEND_REQ;
            tab.showSending();
            // Removing before posting keeps a single timeout armed, so a repeated click restarts
            // the 3000 ms window.
            tab.handler.removeCallbacks(tab.timeoutTask);
            tab.handler.postDelayed(tab.timeoutTask, 3000);
            // An earlier scheduled callback is cancelled and cleared, so at most one runs. With no
            // reboot runnable on the activity the field stays null.
            if (tab.pendingCallback != null) {
                tab.handler.removeCallbacks(tab.pendingCallback);
                tab.pendingCallback = null;
            }

            if (pendingCallback != null) {
                tab.pendingCallback = pendingCallback;
                tab.handler.postDelayed(tab.pendingCallback, 10000);
            }

            SettingSendFragment.SendListener<SensorDevice> tabInterface = tab.listener;
            // The listener must be a DeviceListFragment.DeviceListCallback, or this cast throws
            // ClassCastException.
            if (tabInterface != null)
                ((DeviceListFragment.DeviceListCallback) tabInterface).onStop();
        }
    }
}
