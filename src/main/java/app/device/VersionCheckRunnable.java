/*
 * Refreshes the two version marks on whichever of the activity's fragments exist.
 */
package app.device;

import com.cynorix.isd.uno_next.DeviceActivity;

/**
 * Runs on the UI thread after new device info: refreshes the marks that depend on the device's
 * firmware versions, the sensor screen's update dot and the settings screen's check-update button.
 */
public final class VersionCheckRunnable implements Runnable {
    public final DeviceActivity activity;

    public VersionCheckRunnable(DeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Each fragment may be null, and each is checked on its own, so one missing fragment does
        // not stop the other's update.
        if (activity.sensorFragment != null) {
            activity.sensorFragment.updateRedDot();
        }
        if (activity.settingsFragment != null) {
            activity.settingsFragment.updateCheckUpdateButton();
        }
    }
}
