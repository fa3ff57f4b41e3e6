/*
 * List-choice handler for the schedule dialog that maps the chosen row to a fan speed.
 */
package app.device.settings;

import android.content.DialogInterface;

public class SelectIndexListener implements DialogInterface.OnClickListener {
    public final AddScheduleFragment dialog;
    public final int[] values;

    public SelectIndexListener(AddScheduleFragment dialog, int[] values) {
        this.dialog = dialog;
        this.values = values;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        AddScheduleFragment engineeringFragment = this.dialog;
        engineeringFragment.schedule.fanSpeed = this.values[which];
        engineeringFragment.refreshLabels();
        dialog.dismiss();
    }
}
