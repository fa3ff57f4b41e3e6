/*
 * Runnable that shows the Wi-Fi scan fragment's status dialog. If a scan is pending, the text
 * tells the user Wi-Fi is off and asks them to turn it on. Otherwise it says a scan is running and
 * asks them to move close to the device.
 */
package app.device;

import android.view.View;
import android.widget.TextView;

import com.cynorix.isd.uno_next.R;
import com.cynorix.isd.uno_next.WifiScanFragment;

public class WifiScanStatusUpdater implements Runnable {
    public final WifiScanFragment fragment;

    public WifiScanStatusUpdater(WifiScanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The text is set only when both the view and its text exist; the two messages are each
        // two lines joined by a newline.
        if (fragment.dialogView != null && fragment.dialogText != null) {
            fragment.dialogText.setText(
                    (fragment.pendingScan)?
                            fragment.getString(R.string.wifi_not_enabled) + "\n" +
                                    fragment.getString(R.string.please_turn_on_wifi) :
                            fragment.getString(R.string.wifi_scanning) + "\n" +
                                    CommonUtils.getStringRes(R.string.go_close_to_device)
            );
        }

        // The dialog is made visible even when its text view is missing, so the previous text
        // would then remain.
        if (fragment.dialogView != null) {
            fragment.dialogView.setVisibility(View.VISIBLE);
        }
    }
}
