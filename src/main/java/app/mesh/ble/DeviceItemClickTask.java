package app.mesh.ble;

import app.ble.scan.SensorDevice;

/**
 * Action to take in response to touch
 */
public final class DeviceItemClickTask implements Runnable {
    public final MeshScanDialog listener;
    public final SensorDevice device;

    @Override
    public final void run() {
        MeshScanDialog listener = this.listener;
        SensorDevice device = this.device;
        // connectToNode already dismisses the dialog; the second dismiss call repeats that.
        listener.connectToNode(device);
        listener.dismiss();
    }

    public DeviceItemClickTask(MeshScanDialog listener, SensorDevice device) {
        this.listener = listener;
        this.device = device;
    }

}
