/*
 * Swaps MainActivity's reload button and loading bar to match the shared speed scan state. Any
 * nonzero state shows the loading bar and hides the reload button, and state 0 does the reverse.
 */
package app.device;

import android.view.View;

import app.ble.scan.SpeedScanHelper;

import com.cynorix.isd.uno_next.MainActivity;

public final class ToggleViewRunnable implements Runnable {
    public final MainActivity activity;

    public ToggleViewRunnable(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (SpeedScanHelper.instance.state != 0) {
            activity.reloadButton.setVisibility(View.GONE);
            activity.loadingBar.setVisibility(View.VISIBLE);
        } else {
            activity.reloadButton.setVisibility(View.VISIBLE);
            activity.loadingBar.setVisibility(View.GONE);
        }
    }
}
