/*
 * Hides the connecting state of the controller reached through the RefreshTask it was built with.
 */
package app.device;

public final class HideConnectingRunnable implements Runnable {
    public final RefreshTask task;

    public HideConnectingRunnable(RefreshTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.controller.hideConnecting();
    }
}
