/*
 * Calls updateTimerDisplay(false) on the fragment held by the given ErvViewUpdater, hiding its
 * timer display.
 */
package app.device;

public final class HideParentRunnable implements Runnable {
    public final ErvViewUpdater updater;

    public HideParentRunnable(ErvViewUpdater ervViewUpdater) {
        this.updater = ervViewUpdater;
    }

    @Override
    public final void run() {
        this.updater.fragment.updateTimerDisplay(false);
    }
}
