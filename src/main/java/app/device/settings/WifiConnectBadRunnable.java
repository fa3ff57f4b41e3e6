/*
 * Firmware-update status task that reports a bad Wi-Fi connection in the subtitle and shows the
 * cancel button. WifiTimeoutRunnable posts it once the retry count reaches 1.
 */
package app.device.settings;

import android.view.View;

import app.device.CommonUtils;
import com.cynorix.isd.uno_next.R;

public final class WifiConnectBadRunnable implements Runnable {
    public final FirmwareUpdateFragment fragment;

    public WifiConnectBadRunnable(FirmwareUpdateFragment fragment) {
        this.fragment = fragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.fragment.subtitleView.setText(CommonUtils.getStringRes(R.string.wifi_connect_bad));
        this.fragment.cancelButton.setVisibility(View.VISIBLE);
    }
}
