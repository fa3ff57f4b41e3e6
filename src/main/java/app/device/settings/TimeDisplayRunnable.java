/*
 * Refreshes the timer dialog from the device's remaining countdown minutes. Zero shows the
 * no-countdown layout with "--:--". Any other value shows the countdown layout with the time as
 * hours and minutes. The block layout is hidden in both cases.
 */
package app.device.settings;

import android.view.View;
import android.widget.TextView;

public final class TimeDisplayRunnable implements Runnable {
    public final TimerDialogFragment fragment;

    public TimeDisplayRunnable(TimerDialogFragment timerDialogFragment) {
        fragment = timerDialogFragment;
    }

    @Override
    public final void run() {
        TextView text;
        String s;
        if (this.fragment.device.countdownMinutes == 0) {
            this.fragment.blockLayout.setVisibility(View.GONE);
            this.fragment.hasCountdownLayout.setVisibility(View.GONE);
            this.fragment.noCountdownLayout.setVisibility(View.VISIBLE);
            text = this.fragment.remainText;
            s = String.format("--:--");
        } else {
            this.fragment.blockLayout.setVisibility(View.GONE);
            this.fragment.hasCountdownLayout.setVisibility(View.VISIBLE);
            this.fragment.noCountdownLayout.setVisibility(View.GONE);
            int minutes = this.fragment.device.countdownMinutes;
            // For example, 135 minutes gives 02:15. 6000 minutes or more prints three or more hour
            // digits, such as 100:00, because %02d only pads.
            int hours = minutes / 60;
            int mins = minutes % 60;
            text = this.fragment.remainText;
            s = String.format("%02d:%02d", hours, mins);
        }
        text.setText(s);
    }
}
