package app.device;

import android.view.View;

import com.cynorix.isd.uno_next.DeviceActivity;

/**
 * Aborts a running firmware update when clicked.
 */
public class DeviceClickListener implements View.OnClickListener {
    public final DeviceActivity activity;

    public DeviceClickListener(DeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Holds the activity lock, so the progress runnable cannot redraw while state is torn
        // down. dfuFinished is set first, so the piece sent next is the closing stage 2.
        synchronized (activity) {
            activity.dfuFinished = true;
            activity.sendDfuChunk();
            activity.resetDfu();

            // The UI refresh is posted to the UI thread, as this click path also modifies shared
            // state under the lock.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.dismissDfuDialog();
                }

            });
        }
    }
}
