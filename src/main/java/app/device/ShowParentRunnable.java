/*
 * Calls updateTimerDisplay(true) directly on the given AppController, showing its timer display.
 */
package app.device;

public final class ShowParentRunnable implements Runnable {
    public final AppController controller;

    public ShowParentRunnable(AppController appController) {
        this.controller = appController;
    }

    @Override
    public final void run() {
        this.controller.updateTimerDisplay(true);
    }
}
