package app.device;

import android.content.DialogInterface;

/**
 * Dialog positive button: passes true to the owner's confirm, then cancels the dialog.
 */
public final class PositiveClickListener implements DialogInterface.OnClickListener {
    public final EngineeringFragment.DialogCallback listener;

    public PositiveClickListener(EngineeringFragment.DialogCallback listener) {
        this.listener = listener;
    }

    public final void onClick(DialogInterface dialog, int which) {
        listener.owner.confirm(true);
        dialog.cancel();
    }
}
