/*
 * Dialog button handler that requests schedule mode 2 and cancels the dialog. It then posts an
 * EnableLabelRunnable after 200 ms and passes the filter toggle button and 3 to disableButtonFor.
 */
package app.device;

import android.content.DialogInterface;

public class ModeSelectRetryListener implements DialogInterface.OnClickListener {
    public final ErvThresholdFragment owner;

    public ModeSelectRetryListener(ErvThresholdFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        owner.requestSchedule(2);

        dialog.cancel();

        owner.handler.postDelayed(new EnableLabelRunnable(owner), 200);

        owner.disableButtonFor(owner.toggleFilterButton, 3);

    }

}
