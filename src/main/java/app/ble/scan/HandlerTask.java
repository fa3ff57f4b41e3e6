/*
 * Each run forwards to connectPending on the fixed SpeedScanHelper passed to the constructor.
 */
package app.ble.scan;

public class HandlerTask implements Runnable {
    public final SpeedScanHelper manager;

    public HandlerTask(SpeedScanHelper manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.connectPending();
    }
}
