/*
 * Decides which screen follows a finished bind, based on the activity's startMode. It also starts
 * that screen's poll on the activity handler unless the activity is paused.
 */
package app.device;

import android.view.View;

import com.cynorix.isd.uno_next.DeviceActivity;

/**
 * The bind screen's listener: holds the DeviceActivity for the screen's commands and moves on once
 * the device is bound.
 */
public class DeviceBindListener implements BindFragment.BindListener {
    public final DeviceActivity activity;

    public DeviceBindListener(DeviceActivity activity) {
        this.activity = activity;
    }

    /**
     * Called 3 s after a successful bind, or at once after "bind directly". A bind started from
     * the list (START_MODE 1) returns to it; otherwise the screen that was asked for is shown, as
     * when the activity starts.
     */
    public void onBindDone() {
        DeviceActivity activity = this.activity;
        // Locks the activity so startMode, paused and the current tab are read and changed as one
        // step.
        synchronized (activity) {
            if (activity.startMode == 1) {
                activity.finish();
            } else if (activity.startMode == 2) {
                activity.showWifiScanTab();
                if (!activity.paused) {
                    // The Wi-Fi poll interval is set to 5000 ms before the poll is posted, so its
                    // first repeat uses it.
                    activity.pollIntervalMs = 5000;
                    activity.handler.postDelayed(activity.wifiPollRunnable, 0L);
                }
            } else if (activity.startMode == 3) {
                // Mode 3 shows the tab bar and the ERV tab, but no poll is posted here.
                activity.tabGroup.setVisibility(View.VISIBLE);
                activity.showErvTab();
            } else {
                // Every other startMode value, including 0, falls back to the sensor tab and its
                // poll.
                activity.showSensorTab();
                if (!activity.paused) {
                    activity.handler.postDelayed(activity.sensorPollRunnable, 0L);
                }
            }
        }
    }
}
