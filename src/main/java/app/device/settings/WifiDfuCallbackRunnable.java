/*
 * Reply callback for the Wi-Fi DFU request: it logs the reply bytes and marks the Wi-Fi update as
 * started.
 */
package app.device.settings;

import java.util.Arrays;

public final class WifiDfuCallbackRunnable implements Runnable {
    public final FirmwareUpdateFragment fragment;

    public WifiDfuCallbackRunnable(FirmwareUpdateFragment fragment) {
        this.fragment = fragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        FirmwareUpdateFragment firmwareUpdateFragment = this.fragment;
        StringBuilder sb = new StringBuilder("wifi dfu req is callbacked!");
        sb.append(Arrays.toString(firmwareUpdateFragment.pendingCommand.reply));
        firmwareUpdateFragment.appendLog(sb.toString());
        // WifiTimeoutRunnable checks this flag; once it is set, a later timeout does nothing.
        firmwareUpdateFragment.wifiStarted = true;
    }
}
