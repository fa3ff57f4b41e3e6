package app.device;

import com.cynorix.isd.uno_next.R;

public final class EnableLabelRunnable implements Runnable {
    public final ScheduleFragment owner;

    @Override
    public final void run() {
        ScheduleFragment scheduleFragment = owner;
        int stringRes;
        // The label offers the opposite action: "enable" while disabled, "disable" while enabled.
        if (!scheduleFragment.device.filterEnabled) {
            stringRes = R.string.enable;
        } else {
            stringRes = R.string.disable;
        }
        scheduleFragment.filterStateText.setText(scheduleFragment.y(stringRes));
    }


    public EnableLabelRunnable(ScheduleFragment bOwner) {
        owner = bOwner;
    }

}
