/*
 * Timeout task posted by TimerDialogFragment.showCountdown. It fires only when no reply for the
 * device arrived in time, and it shows a "fail to connect to server" confirmation titled with the
 * app name. Confirming that message closes the timer dialog through DismissRunnable.
 */
package app.device.settings;

import android.util.Log;

import app.device.CommonUtils;
import com.cynorix.isd.uno_next.R;

public final class TimeoutDialogRunnable implements Runnable {
    public final TimerDialogFragment fragment;

    public TimeoutDialogRunnable(TimerDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        TimerDialogFragment dialog = this.fragment;
        Log.e("AddScheduleFragment", "time out");
        CommonUtils.showConfirmDialog(dialog.getActivity(), dialog.getString(R.string.app_name), dialog.getString(R.string.fail_to_connect_to_server), new DismissRunnable(dialog), false);
    }
}
