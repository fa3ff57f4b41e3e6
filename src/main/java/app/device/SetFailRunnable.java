/*
 * Runnable that shows the threshold fragment's dialog with the set-failure message and no
 * follow-up action.
 */
package app.device;

import com.cynorix.isd.uno_next.R;

public final class SetFailRunnable implements Runnable {
    public final ErvThresholdFragment owner;

    public SetFailRunnable(ErvThresholdFragment scheduleFragment) {
        this.owner = scheduleFragment;
    }

    @Override
    public final void run() {
        ErvThresholdFragment scheduleFragment = this.owner;
        scheduleFragment.showDialog(scheduleFragment.getString(R.string.set_fail), null);
    }
}
