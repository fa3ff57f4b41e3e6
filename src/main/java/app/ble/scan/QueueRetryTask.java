/*
 * Runnable bound to one SpeedScanHelper that triggers onScanRefresh on its secondListener each
 * time it executes.
 */
package app.ble.scan;

public final class QueueRetryTask implements Runnable {
    public final SpeedScanHelper manager;

    @Override  // java.lang.Runnable
    public final void run() {
        this.manager.secondListener.onScanRefresh();
    }

    public QueueRetryTask(SpeedScanHelper manager) {
        this.manager = manager;
    }
}
