/*
 * Sends packet 0 through the running DeviceActivity and passes a RefreshViewsTask for the same
 * controller as the reply callback.
 */
package app.device;

import com.cynorix.isd.uno_next.DeviceActivity;

/**
 * Confirms the filter reset asked for by a tap on the filter life: the ERV filter usage is reset
 * with command 31 over BLE, and the control screen is redrawn once the device replies.
 */
public final class FilterConfirmRunnable implements Runnable {
    public final AppController controller;

    public FilterConfirmRunnable(AppController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        DeviceActivity activity = DeviceActivity.instance;
        // DeviceActivity.instance is a static that may be null when no device screen exists; then
        // nothing is sent.
        if (activity != null) {
            activity.sendPacketWithCallback(0, new RefreshViewsTask(controller));
        }
    }
}
