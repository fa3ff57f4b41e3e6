/*
 * OK handler of the day picker: it copies the working dayMask into the schedule, then refreshes
 * labels so the day text shows the new set.
 */
package app.device.settings;

import android.content.DialogInterface;

public class DayOkListener implements DialogInterface.OnClickListener {
   public final AddScheduleFragment fragment;

   @Override
   public void onClick(DialogInterface dialog, int which) {
      AddScheduleFragment target = this.fragment;
      target.schedule.daysMask = target.dayMask;
      target.refreshLabels();
   }

   public DayOkListener(AddScheduleFragment fragment) {
      this.fragment = fragment;
   }
}
