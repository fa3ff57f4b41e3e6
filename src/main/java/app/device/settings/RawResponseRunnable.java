/*
 * Reply callback for a max-speed raw request: it logs the reply bytes, then hands the display of
 * the result to ToastResultRunnable on the UI thread.
 */
package app.device.settings;

import android.util.Log;

import com.cynorix.isd.uno_next.DeviceActivity;

import java.util.Arrays;

public class RawResponseRunnable implements Runnable{
    public final MaxSpeedFragment fragment;

    public RawResponseRunnable(MaxSpeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Log.i("MaxSpeedFragment", "mRaw callback:" + Arrays.toString(this.fragment.pendingCommand.reply));

        final DeviceActivity activity = DeviceActivity.instance;
        // No toast is posted while no DeviceActivity instance exists.
        if (activity != null) {
            activity.runOnUiThread(new ToastResultRunnable(this.fragment));
        }
    }
}
