package app.device;

import android.content.DialogInterface;

/**
 * Dialog positive button: passes true to the owner's sendAscSetting, then cancels the dialog.
 */
public final class PositiveClickListener implements DialogInterface.OnClickListener {
    public final EngineeringFragment listener;

    public PositiveClickListener(EngineeringFragment listener) {
        this.listener = listener;
    }

    public final void onClick(DialogInterface dialog, int which) {
        listener.sendAscSetting(true);
        dialog.cancel();
    }
}
