/*
 * Toggling a schedule row's switch sets or clears bit 7 of that schedule's daysMask. It then shows
 * the sending state and pushes the device and its schedule list through the shared service.
 */
package app.device;

import android.util.Log;
import android.widget.CompoundButton;

import app.ble.scan.UnoSchedule;

public class SwitchToggleListener implements CompoundButton.OnCheckedChangeListener {
  public final ErvThresholdFragment.ScheduleAdapter parent;

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    final ErvThresholdFragment mainFragment = parent.fragment;
    int index = (int) buttonView.getTag();
    final UnoSchedule schedule = mainFragment.device.scheduleList.get(index);
    // For example, mask 0x15 becomes 0x95 when checked and 0x15 when unchecked. Masking with 0x7f
    // also clears any bits above 7.
    schedule.daysMask = isChecked ? (schedule.daysMask | (1 << 7)) : (schedule.daysMask & 0x7f);
    Log.e(ErvThresholdFragment.TAG, "Switch item:" + schedule.toString());
    mainFragment.showSendingState();
    // The device is set silently before its schedule is sent, in that order.
    AppController.sService.setErvDeviceSilently(mainFragment.device);
    AppController.sService.sendErvSchedule(mainFragment.device);
  }

  public SwitchToggleListener(ErvThresholdFragment.ScheduleAdapter bParent) {
    parent = bParent;
  }
}
