package app.device;

import android.view.View;

import app.ble.scan.SpeedScanHelper;

import com.cynorix.isd.uno_next.MainActivity;

/**
 * Shows the busy view while the speed scan helper is in any non-zero state, and the idle view
 * otherwise.
 */
public final class ToggleViewRunnable implements Runnable {
    public final MainActivity activity;

    public ToggleViewRunnable(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (SpeedScanHelper.instance.state != 0) {
            activity.idleView.setVisibility(View.GONE);
            activity.busyView.setVisibility(View.VISIBLE);
        } else {
            activity.idleView.setVisibility(View.VISIBLE);
            activity.busyView.setVisibility(View.GONE);
        }
    }
}
