/*
 * Stops the device screen's polling and debug timer, then runs the engineering menu action for the
 * mode fixed at construction, whichever dialog row was tapped.
 */
package app.device;

import android.content.DialogInterface;

import com.cynorix.isd.uno_next.DeviceActivity;

public class EngineeringModeSelectListener implements DialogInterface.OnClickListener {
  public final DeviceActivity activity;
  /**
   * Item id handed to EngineeringMenuCallback; the dialog's which argument is ignored.
   */
  public final int mode;

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Pending polls and timers are cleared before the engineering menu item of the chosen mode
    // runs (item 3 switches to the calibration fragment).
    activity.cancelPendingPolls();
    activity.setupDebugPoll(false);
    new EngineeringMenuCallback(activity).onMenuItemSelected(mode);
  }

  public EngineeringModeSelectListener(DeviceActivity bDeviceActivity, int tmpMode) {
    activity = bDeviceActivity;
    mode = tmpMode;
  }
}
