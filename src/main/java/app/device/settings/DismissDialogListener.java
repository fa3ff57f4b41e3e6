/*
 * Positive-button handler for the schedule dialog that only dismisses the dialog it was clicked
 * in; the constructor argument is not kept.
 */
package app.device.settings;

import android.content.DialogInterface;

public class DismissDialogListener implements DialogInterface.OnClickListener {
    public DismissDialogListener(AddScheduleFragment dialog) {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
