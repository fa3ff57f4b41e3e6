/*
 * Simulates a tap on the timer dialog's one-hour button: callOnClick runs the button's attached
 * click listener directly, with no touch feedback.
 */
package app.device.settings;

public final class ClickButtonRunnable implements Runnable {
    public final TimerDialogFragment fragment;

    public ClickButtonRunnable(TimerDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.fragment.hour1Button.callOnClick();
    }
}
