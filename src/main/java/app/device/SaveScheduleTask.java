/*
 * Checks the edited schedule from the AddScheduleFragment model and either writes it over the
 * device's list entry and sends the list through the static AppController service, or shows an
 * error. position must index an existing entry of scheduleList.
 */
package app.device;

import android.util.Log;

import com.cynorix.isd.uno_next.R;

import app.ble.scan.UnoSchedule;
import app.device.settings.AddScheduleFragment;

/**
 * Confirms an edited schedule. With at least one day chosen, the entry at position in the
 * device's list is replaced by the edited copy and the list is sent over MQTT; otherwise the error
 * dialog reopens the editor.
 */
public final class SaveScheduleTask implements Runnable {
    public final ErvThresholdFragment fragment;
    public final AddScheduleFragment model;
    public final int position;

    public SaveScheduleTask(ErvThresholdFragment fragment, AddScheduleFragment model, int position) {
        this.fragment = fragment;
        this.model = model;
        this.position = position;
    }

    @Override
    public final void run() {
        UnoSchedule schedule = model.schedule;
        // As when adding, a mask of 0 or only the enabled bit 128 counts as no day chosen.
        if (schedule.daysMask == 0 || schedule.daysMask == 128) {
            // The error dialog's action reopens the editor at the same position, so the user's
            // edits can be made again.
            fragment.showDialog(fragment.getString(R.string.error_atleast_one_day), () -> fragment.editSchedule(position));
            return;
        }
        if (AppController.sService != null) {
            // The list is changed only while the service exists, and the device is handed to the
            // service before the schedule is sent.
            fragment.device.scheduleList.set(position, schedule);
            AppController.sService.setErvDeviceSilently(fragment.device);
            AppController.sService.sendErvSchedule(fragment.device);
        } else {
            Log.e(ErvThresholdFragment.TAG, "mqtt service is null");
        }
        // Shown whether or not the service was present.
        fragment.showSendingState();
    }
}
