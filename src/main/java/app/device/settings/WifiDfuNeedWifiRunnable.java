/*
 * Firmware-update status task that shows a two-line subtitle, Wi-Fi DFU plus a note that a Wi-Fi
 * connection is needed, joined by the system line separator. It also shows the cancel button.
 */
package app.device.settings;

import android.view.View;

import app.device.CommonUtils;
import com.cynorix.isd.uno_next.R;

public final class WifiDfuNeedWifiRunnable implements Runnable {
    public final FirmwareUpdateFragment fragment;

    public WifiDfuNeedWifiRunnable(FirmwareUpdateFragment fragment) {
        this.fragment = fragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.fragment.subtitleView.setText(CommonUtils.getStringRes(R.string.eng_wifi_dfu) + System.lineSeparator() + CommonUtils.getStringRes(R.string.eng_dfu_need_wifi_connection));
        this.fragment.cancelButton.setVisibility(View.VISIBLE);
    }
}
