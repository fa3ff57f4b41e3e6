/*
 * Reply handler for the fragment's pending write request. It logs the raw reply bytes and, when
 * DeviceActivity.instance exists, shows the result toast on the UI thread through
 * ResultToastRunnable.
 */
package app.device.settings;

import android.app.Activity;

import com.cynorix.isd.uno_next.DeviceActivity;

import java.util.Arrays;

public class IaqRawCallback implements Runnable
{
    public final IaqLedFragment fragment;

    public IaqRawCallback(IaqLedFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        android.util.Log.e("IAQLEDFragment", "mRaw callback:" + Arrays.toString(fragment.pendingCommand.reply));

        Activity act = DeviceActivity.instance;
        // Without an activity the toast is skipped.
        if(act == null)return;
        act.runOnUiThread(new ResultToastRunnable(fragment));
    }
}
