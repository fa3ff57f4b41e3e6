/*
 * Opens the schedule editor for a tapped row. The row view's tag holds the schedule index, which
 * is passed to the adapter's fragment.
 */
package app.device;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener {
  public final ErvThresholdFragment.ScheduleAdapter owner;

  @Override
  public final void onClick(View v) {
    final ErvThresholdFragment mainFragment = owner.fragment;
    // The tag has to be an Integer; a missing tag fails on the unboxing cast.
    int index = (int)v.getTag();
    mainFragment.editSchedule(index);
  }

  public ItemClickListener(ErvThresholdFragment.ScheduleAdapter bOwner) {
    owner = bOwner;
  }
}
