/*
 * Stores the picked time in the schedule as minutes since midnight, then refreshes the labels.
 */
package app.device.settings;

import android.app.TimePickerDialog;
import android.util.Log;
import android.widget.TimePicker;

public class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
   public final AddScheduleFragment fragment;

   @Override
   public void onTimeSet(TimePicker picker, int hour, int minute) {
      int tag = AddScheduleFragment.TAG;
      StringBuilder message = new StringBuilder();
      message.append(hour);
      message.append(":");
      message.append(minute);
      Log.e("AddScheduleFragment", message.toString());
      AddScheduleFragment target = this.fragment;
      // Example: 07:30 gives 450; with the 24-hour picker the largest value is 23:59, which gives
      // 1439.
      target.schedule.minutes = hour * 60 + minute;
      target.refreshLabels();
   }

   public TimeSetListener(AddScheduleFragment fragment) {
      this.fragment = fragment;
   }
}
