/*
 * Runs three steps on the manager in this order: stop scanning, reset state with true, then switch
 * to state 0.
 */
package app.ble.scan;

public final class StartupTask implements Runnable {
    public final SpeedScanHelper manager;

    @Override  // java.lang.Runnable
    public final void run() {
        SpeedScanHelper manager = this.manager;
        manager.stopScan();
        manager.resetState(true);
        manager.changeState(0);
    }

    public StartupTask(SpeedScanHelper manager) {
        this.manager = manager;
    }
}
