// Stand-in for the mcumgr library (io.runtime.mcumgr), written from the app's calls; the real
// library is served by no registry here.
package io.runtime.mcumgr.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Map;

import io.runtime.mcumgr.McuMgrTransport;
import io.runtime.mcumgr.exception.McuMgrException;

/**
 * SMP over Bluetooth LE to one device. This stand-in has no radio of its own: each request goes
 * to {@link #deviceHandler}, the device side that a test or a device stand-in sets.
 */
public class McuMgrBleTransport implements McuMgrTransport {

    /**
     * The device side of the link: answers one request of the given device.
     */
    public interface DeviceHandler {
        Map<String, Object> handle(BluetoothDevice device, int op, int groupId, int commandId,
                                   Map<String, Object> payload) throws McuMgrException;
    }

    /** Set by a test or a device stand-in; while it is null no device answers. */
    public static volatile DeviceHandler deviceHandler;

    private final Context context;
    private final BluetoothDevice device;

    public McuMgrBleTransport(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    @Override
    public Map<String, Object> request(int op, int groupId, int commandId, Map<String, Object> payload)
            throws McuMgrException {
        DeviceHandler handler = deviceHandler;
        if (handler == null || device == null) {
            // The library's transport would open a GATT connection to the device here; this stub
            // never connects and reports a missing handler or device as not connected.
            throw new McuMgrException("Device not connected");
        }
        return handler.handle(device, op, groupId, commandId, payload);
    }
}
