/*
 * OK handler of the add-schedule dialog. Only when onConfirm is set does it OR 128 into
 * schedule.daysMask and run onConfirm.
 */
package app.device.settings;

import android.content.DialogInterface;

import app.ble.scan.UnoSchedule;

public final class ScheduleSaveListener implements DialogInterface.OnClickListener {
   public final AddScheduleFragment fragment;

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      AddScheduleFragment target = this.fragment;
      Runnable onConfirm = target.onConfirm;
      if(onConfirm != null) {
         UnoSchedule schedule = target.schedule;
         // Example: a daysMask of 5 becomes 133.
         schedule.daysMask |= 128;
         onConfirm.run();
      }

   }

   public ScheduleSaveListener(AddScheduleFragment fragment) {
      this.fragment = fragment;
   }
}
