/*
 * Callback for the request sent by sendDeviceInfoCommand. When the reply arrives it logs it,
 * reading the bytes from the fragment's current infoCommand field rather than from a packet
 * captured when the request was built.
 */
package app.device.settings;

import android.util.Log;

import java.util.Arrays;

public final class DeviceInfoRunnable implements Runnable {
    public final FirmwareUpdateFragment fragment;

    @Override
    public final void run() {
        FirmwareUpdateFragment owner2 = this.fragment;
        owner2.appendLog("Device Info(15) callbacked!");
        Log.e( "FirmwareUpdateFragment", "get Info callbacked!"+ Arrays.toString(owner2.infoCommand.reply));
    }

    public DeviceInfoRunnable(FirmwareUpdateFragment owner) {
        this.fragment = owner;
    }
}
