package app.ble.scan;

public final class ScheduleReloadTask implements Runnable {
    public final SpeedScanHelper manager;

    @Override  // java.lang.Runnable
    public final void run() {
        // Runs the listener's schedule reload when this task is executed.
        this.manager.listener.reloadSchedule();
    }

    public ScheduleReloadTask(SpeedScanHelper manager) {
        this.manager = manager;
    }
}
