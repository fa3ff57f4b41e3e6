/*
 * Picks the firmware to install for the device shown in the update fragment, then starts the
 * update with it.
 */
package app.device.settings;

import app.ble.scan.SensorDevice;

import java.util.Iterator;

public final class SelectMatchRunnable implements Runnable {
    public final FirmwareUpdateFragment fragment;

    public SelectMatchRunnable(FirmwareUpdateFragment fragment) {
        this.fragment = fragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        FirmwareItem result = null;
        final FirmwareUpdateFragment firmwareUpdateFragment = this.fragment;
        SensorDevice sensorDevice = firmwareUpdateFragment.deviceInfo;
        // Walks FirmwareItem.items in list order and keeps the first item whose version range
        // covers the device, so the list order decides ties. With no device, or no item that
        // matches, null is passed to startUpdate.
        if (sensorDevice != null) {
            Iterator<FirmwareItem> it = FirmwareItem.items.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                FirmwareItem item = it.next();
                if (item.inVersionRange(sensorDevice)) {
                    result = item;
                    break;
                }
            }
        }
        firmwareUpdateFragment.startUpdate(result);
    }
}
