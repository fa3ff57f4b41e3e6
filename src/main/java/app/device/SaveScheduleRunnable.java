/*
 * Runnable run when a new ERV schedule is saved. If no day is chosen, it shows an error dialog
 * whose action passes the same schedule back through ScheduleApplyRunnable. Otherwise it appends
 * the schedule to the device's list, pushes the device and its schedules through the shared
 * service, and switches the fragment to its sending state.
 */
package app.device;

import android.util.Log;

import com.cynorix.isd.uno_next.R;

import app.ble.scan.UnoSchedule;
import app.device.settings.AddScheduleFragment;

import java.util.Objects;

public final class SaveScheduleRunnable implements Runnable {
    public final ErvThresholdFragment.SaveClickListener listener;
    public final AddScheduleFragment model;

    public SaveScheduleRunnable(ErvThresholdFragment.SaveClickListener listener, AddScheduleFragment model) {
        this.listener = listener;
        this.model = model;
    }

    @Override
    public final void run() {
        ErvThresholdFragment.SaveClickListener saveClickListener = this.listener;
        AddScheduleFragment addScheduleFragment = this.model;
        Objects.requireNonNull(saveClickListener);
        UnoSchedule ongoingSchedule = addScheduleFragment.schedule;
        // A days mask of 0 counts as no day chosen, and so does 128 with only bit 7 set; both stop
        // here before anything is added or sent.
        if (ongoingSchedule.daysMask == 0 || ongoingSchedule.daysMask == 128) {
            ErvThresholdFragment scheduleFragment = saveClickListener.fragment;
            scheduleFragment.showDialog(scheduleFragment.getString(R.string.error_atleast_one_day), new ScheduleApplyRunnable(this.listener, this.model));
            return;
        }
        // Without the service the schedule is neither added nor sent, yet the sending state below
        // is still shown.
        if (AppController.sService != null) {
            // The schedule is added before the device is pushed, so the schedule that is sent
            // already includes it.
            saveClickListener.fragment.device.scheduleList.add(ongoingSchedule);
            AppController.sService.setErvDeviceSilently(saveClickListener.fragment.device);
            AppController.sService.sendErvSchedule(saveClickListener.fragment.device);
        } else {
            Log.e(ErvThresholdFragment.TAG, "@@S G mqttt service is null");
        }
        saveClickListener.fragment.showSendingState();
    }
}
