package app.ble.scan;

public final class ScheduleReloadTask implements Runnable {
    public final SpeedScanHelper manager;

    @Override  // java.lang.Runnable
    public final void run() {
        // Tells the main listener that the scan lists changed.
        this.manager.listener.onScanEnded();
    }

    public ScheduleReloadTask(SpeedScanHelper manager) {
        this.manager = manager;
    }
}
