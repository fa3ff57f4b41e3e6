/*
 * Sets the filter-state label to the action opposite the device's current flag. The label reads
 * "enable" while the filter is disabled and "disable" while it is enabled.
 */
package app.device;

import com.cynorix.isd.uno_next.R;

public final class EnableLabelRunnable implements Runnable {
    public final ErvThresholdFragment owner;

    @Override
    public final void run() {
        ErvThresholdFragment scheduleFragment = owner;
        int stringRes;
        if (!scheduleFragment.device.filterEnabled) {
            stringRes = R.string.enable;
        } else {
            stringRes = R.string.disable;
        }
        // Fragment.getString needs the fragment to be attached, so the runnable should run only
        // while it is.
        scheduleFragment.filterStateText.setText(scheduleFragment.getString(stringRes));
    }


    public EnableLabelRunnable(ErvThresholdFragment bOwner) {
        owner = bOwner;
    }

}
