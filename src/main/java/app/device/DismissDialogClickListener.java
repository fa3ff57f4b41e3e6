/*
 * A dialog button listener that closes the dialog and then runs the fragment's dismiss runnable.
 */
package app.device;

import android.content.DialogInterface;

/**
 * Closes a settings dialog and clears the fragment's pending flag (DialogDismissRunnable), so the
 * settings poll asks for the light state again.
 */
public final class DismissDialogClickListener implements DialogInterface.OnClickListener {
    public final SettingsFragment fragment;

    public DismissDialogClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The runnable runs at once on the click's thread rather than being posted to a handler.
        new DialogDismissRunnable(fragment).run();
    }
}
