/*
 * Task that closes the timer fragment's dialog; TimeoutDialogRunnable passes it as the action of
 * its confirm dialog.
 */
package app.device.settings;

public final class DismissRunnable implements Runnable {
    public final TimerDialogFragment fragment;

    public DismissRunnable(TimerDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Closes the fragment's dialog.
        this.fragment.getDialog().dismiss();
    }
}
