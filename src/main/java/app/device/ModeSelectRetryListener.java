package app.device;

import android.content.DialogInterface;

public class ModeSelectRetryListener implements DialogInterface.OnClickListener {
    public final ScheduleFragment owner;

    public ModeSelectRetryListener(ScheduleFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Same flow as the mode 1 listener but requests mode 2, then refreshes after 200 ms.
        owner.requestSchedule(2);

        dialog.cancel();

        owner.handler.postDelayed(new DeferredRefreshTask(this), 200);

        owner.disableButtonFor(owner.toggleFilterButton, 3);

    }

}
