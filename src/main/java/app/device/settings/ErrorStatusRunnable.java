/*
 * Firmware-update status task that puts the DFU error message in the subtitle and shows the cancel
 * button. It touches views, so it must run on the UI thread.
 */
package app.device.settings;

import android.view.View;

import app.device.CommonUtils;
import com.cynorix.isd.uno_next.R;

public final class ErrorStatusRunnable implements Runnable {
    public final FirmwareUpdateFragment fragment;

    public ErrorStatusRunnable(FirmwareUpdateFragment fragment) {
        this.fragment = fragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.fragment.subtitleView.setText(CommonUtils.getStringRes(R.string.eng_dfu_status_error_msg));
        this.fragment.cancelButton.setVisibility(View.VISIBLE);
    }
}
