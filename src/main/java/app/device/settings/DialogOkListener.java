/*
 * Click handler for the timer dialog's positive button; it runs the fragment's onConfirm task when
 * one is set.
 */
package app.device.settings;

import android.content.DialogInterface;

public final class DialogOkListener implements DialogInterface.OnClickListener {
    public final TimerDialogFragment fragment;

    public DialogOkListener(TimerDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // Reads onConfirm at click time, so a task assigned after the dialog was built is still
        // used.
        Runnable runnable = this.fragment.onConfirm;
        if (runnable != null) {
            runnable.run();
        }
    }
}
