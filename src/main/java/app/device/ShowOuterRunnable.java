/*
 * Shows the timer display of the AppController reached through the TimerCallback's outer field by
 * calling updateTimerDisplay(true).
 */
package app.device;

public final class ShowOuterRunnable implements Runnable {
    public final AppController.TimerCallback callback;

    public ShowOuterRunnable(AppController.TimerCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.callback.outer.updateTimerDisplay(true);
    }
}
