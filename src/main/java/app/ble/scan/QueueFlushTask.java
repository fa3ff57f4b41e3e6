/*
 * Runnable that calls onScanRefresh on the manager's secondListener when run; the manager is fixed
 * at construction.
 */
package app.ble.scan;

public final class QueueFlushTask implements Runnable {
    public final SpeedScanHelper manager;

    @Override  // java.lang.Runnable
    public final void run() {
        this.manager.secondListener.onScanRefresh();
    }

    public QueueFlushTask(SpeedScanHelper manager) {
        this.manager = manager;
    }
}
