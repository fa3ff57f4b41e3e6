package app.ble.scan;

/**
 * Runnable that asks the callback's helper to connect devices still waiting for a connection.
 */
public final class RefreshTask implements Runnable {
    public final BleManagerCallback callback;

    @Override  // java.lang.Runnable
    public final void run() {
        this.callback.helper.connectPending();
    }

    public RefreshTask(BleManagerCallback callback) {
        this.callback = callback;
    }
}
