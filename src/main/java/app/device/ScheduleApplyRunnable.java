/*
 * Runnable that stores the add-schedule model's schedule as the fragment's pending schedule and
 * then clicks the add-schedule button. The order matters: the button's handler runs with
 * pendingSchedule already set.
 */
package app.device;

import app.device.settings.AddScheduleFragment;

public final class ScheduleApplyRunnable implements Runnable {
    public final ErvThresholdFragment.SaveClickListener listener;
    public final AddScheduleFragment model;

    public ScheduleApplyRunnable(ErvThresholdFragment.SaveClickListener listener, AddScheduleFragment model) {
        this.listener = listener;
        this.model = model;
    }

    @Override
    public final void run() {
        this.listener.fragment.pendingSchedule = this.model.schedule;
        this.listener.fragment.addScheduleButton.callOnClick();
    }
}
