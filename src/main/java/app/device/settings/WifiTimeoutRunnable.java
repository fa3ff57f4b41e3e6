/*
 * Timeout check for the Wi-Fi firmware update. It does nothing once WifiDfuCallbackRunnable has
 * set wifiStarted. Otherwise it logs the timeout, and it either reports failure or logs that a
 * retry is pending, depending on wifiRetryCount.
 */
package app.device.settings;

public final class WifiTimeoutRunnable implements Runnable {
    public final FirmwareUpdateFragment fragment;

    public WifiTimeoutRunnable(FirmwareUpdateFragment fragment) {
        this.fragment = fragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        FirmwareUpdateFragment firmwareUpdateFragment = this.fragment;
        if (!firmwareUpdateFragment.wifiStarted) {
            firmwareUpdateFragment.appendLog("wifi update timeout no response");
            // Failure is reported only when the retry count is exactly 1: the error text is then
            // posted to the fragment's handler and the method returns early. Any other count just
            // logs the wait.
            if (this.fragment.wifiRetryCount == 1) {
                FirmwareUpdateFragment firmwareUpdateFragment2 = this.fragment;
                firmwareUpdateFragment2.appendLog("update fail, need wifi");
                firmwareUpdateFragment2.handler.post(new WifiConnectBadRunnable(firmwareUpdateFragment2));
                return;
            }
            this.fragment.appendLog("wait retry....");
        }
    }
}
