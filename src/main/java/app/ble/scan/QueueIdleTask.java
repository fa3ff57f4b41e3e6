/*
 * When run, notifies the manager's secondListener through onScanRefresh; the manager reference is
 * set once in the constructor.
 */
package app.ble.scan;

public final class QueueIdleTask implements Runnable {
    public final SpeedScanHelper manager;

    @Override  // java.lang.Runnable
    public final void run() {
        this.manager.secondListener.onScanRefresh();
    }

    public QueueIdleTask(SpeedScanHelper manager) {
        this.manager = manager;
    }
}
