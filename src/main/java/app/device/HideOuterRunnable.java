/*
 * Hides the timer display of the AppController reached through the TimerCallback's outer field by
 * calling updateTimerDisplay(false).
 */
package app.device;

public final class HideOuterRunnable implements Runnable {
    public final AppController.TimerCallback callback;

    public HideOuterRunnable(AppController.TimerCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.callback.outer.updateTimerDisplay(false);
    }
}
