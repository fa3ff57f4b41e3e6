/*
 * Runnable that hands one captured SensorDevice to the manager's listener through onDeviceUpdated,
 * so the notification can be queued and run later on whichever thread executes it.
 */
package app.ble.scan;

public final class DeviceSaveTask implements Runnable {
    public final SpeedScanHelper manager;
    public final SensorDevice device;

    @Override  // java.lang.Runnable
    public final void run() {
        SpeedScanHelper manager = this.manager;
        SensorDevice device = this.device;
        manager.listener.onDeviceUpdated(device);
    }

    public DeviceSaveTask(SpeedScanHelper manager, SensorDevice device) {
        this.manager = manager;
        this.device = device;
    }
}
