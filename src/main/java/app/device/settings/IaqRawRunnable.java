package app.device.settings;

import android.app.Activity;

import com.cynorix.isd.uno_next.DeviceActivity;

import java.util.Arrays;

/**
 * Callback set on the write packet built by OK. It logs the raw reply and, when
 * DeviceActivity.instance exists, runs ResultToastRunnable on the UI thread to show the outcome.
 */
public class IaqRawRunnable implements Runnable
{
    public final IaqLedFragment fragment;

    public IaqRawRunnable(IaqLedFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        android.util.Log.i("IAQLEDFragment","mRaw callback:"+Arrays.toString(fragment.pendingCommand.reply));

        Activity act = DeviceActivity.instance;
        // Without an activity the toast is skipped.
        if(act == null)return;
        act.runOnUiThread(new ResultToastRunnable(fragment));

    }
}
