/*
 * Opens a 24-hour time picker preset to 00:00, and TimeSetListener writes the chosen time into the
 * schedule.
 */
package app.device.settings;

import android.app.TimePickerDialog;
import android.view.View;

public final class TimeClickListener implements View.OnClickListener {
   public final AddScheduleFragment fragment;

   @Override
   public final void onClick(View view) {
      AddScheduleFragment target = this.fragment;
      (new TimePickerDialog(target.getActivity(), new TimeSetListener(target), 0, 0, true)).show();
   }

   public TimeClickListener(AddScheduleFragment fragment) {
      this.fragment = fragment;
   }
}
