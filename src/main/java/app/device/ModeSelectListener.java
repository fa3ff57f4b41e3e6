/*
 * Dialog button handler that requests schedule mode 1 and closes the dialog. It then posts an
 * EnableLabelRunnable to run 200 ms later and calls disableButtonFor on the filter toggle button
 * with 3.
 */
package app.device;

import android.content.DialogInterface;

public class ModeSelectListener implements DialogInterface.OnClickListener {
    public final ErvThresholdFragment owner;

    public ModeSelectListener(ErvThresholdFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        owner.requestSchedule(1);

        dialog.cancel();

        owner.handler.postDelayed(new EnableLabelRunnable(owner), 200);

        owner.disableButtonFor(owner.toggleFilterButton, 3);

    }

}
