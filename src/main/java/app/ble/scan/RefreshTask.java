package app.ble.scan;

/**
 * Runnable that asks the helper to connect devices still waiting for a connection.
 */
public final class RefreshTask implements Runnable {
    public final SpeedScanHelper callback;

    @Override  // java.lang.Runnable
    public final void run() {
        this.callback.connectPending();
    }

    public RefreshTask(SpeedScanHelper callback) {
        this.callback = callback;
    }
}
