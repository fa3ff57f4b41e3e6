/*
 * Clears the controlModeBlocked flag on the task's controller, then asks DeviceActivity.instance,
 * which must be non-null, to resume the device.
 */
package app.device;

import com.cynorix.isd.uno_next.DeviceActivity;

public final class ResumeRunnable implements Runnable {
    public final RefreshTask task;

    public ResumeRunnable(RefreshTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.controller.controlModeBlocked = false;
        DeviceActivity.instance.resumeDevice();
    }
}
