package app.device;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener {
  public final ScheduleFragment.ItemCallback owner;

  @Override
  public final void onClick(View v) {
    final ScheduleFragment mainFragment = owner.fragment;
    // The view tag must be the schedule index as an Integer.
    int index = (int)v.getTag();
    mainFragment.editSchedule(index);
  }

  public ItemClickListener(ScheduleFragment.ItemCallback bOwner) {
    owner = bOwner;
  }
}
