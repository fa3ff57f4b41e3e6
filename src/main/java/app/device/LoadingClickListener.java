/*
 * Handles a press on the loading indicator: stops the shared speed scan, clears its lists and
 * resets its state, then posts a MainActivity.RefreshTask on the activity's handler.
 */
package app.device;

import android.util.Log;
import android.view.View;

import app.ble.scan.SpeedScanHelper;

import com.cynorix.isd.uno_next.MainActivity;

public final class LoadingClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public LoadingClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        Log.e(MainActivity.TAG, "pbLoading press");
        SpeedScanHelper.instance.stopScan();
        SpeedScanHelper.instance.resetLists();
        SpeedScanHelper.instance.resetState(true);
        // Posted rather than run directly, so the refresh runs after this click handler has
        // finished the reset.
        activity.handler.post(new MainActivity.RefreshTask(activity));
    }
}
