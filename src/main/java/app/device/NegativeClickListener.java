package app.device;

import android.content.DialogInterface;

/**
 * Dialog negative button: passes false to the owner's sendAscSetting.
 */
public final class NegativeClickListener implements DialogInterface.OnClickListener {
    public final EngineeringFragment listener;

    public NegativeClickListener(EngineeringFragment listener) {
        this.listener = listener;
    }

    public final void onClick(DialogInterface dialog, int which) {
        listener.sendAscSetting(false);
    }
}
