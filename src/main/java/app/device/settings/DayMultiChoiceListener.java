/*
 * Receives the day picker's multi-choice callbacks without acting on them and keeps no fragment
 * reference.
 */
package app.device.settings;

import android.content.DialogInterface;

public class DayMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
   public DayMultiChoiceListener(AddScheduleFragment fragment) {

   }
   
   @Override
  public void onClick(DialogInterface dialog, int which, boolean isChecked) {

  }
}
