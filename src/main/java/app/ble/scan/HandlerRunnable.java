/*
 * Runnable that calls connectPending on the SpeedScanHelper given at construction, each time it
 * runs.
 */
package app.ble.scan;

public class HandlerRunnable implements Runnable {
    public final SpeedScanHelper manager;

    public HandlerRunnable(SpeedScanHelper manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.connectPending();
    }
}
