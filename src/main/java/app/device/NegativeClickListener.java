package app.device;

import android.content.DialogInterface;

/**
 * Dialog negative button: passes false to the owner's confirm.
 */
public final class NegativeClickListener implements DialogInterface.OnClickListener {
    public final EngineeringFragment.DialogCallback listener;

    public NegativeClickListener(EngineeringFragment.DialogCallback listener) {
        this.listener = listener;
    }

    public final void onClick(DialogInterface dialog, int which) {
        listener.owner.confirm(false);
    }
}
