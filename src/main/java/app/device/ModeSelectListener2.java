package app.device;

import android.content.DialogInterface;

import com.cynorix.isd.uno_next.DeviceActivity;

public class ModeSelectListener2 implements DialogInterface.OnClickListener {
  public final DeviceActivity activity;
  public final int mode;

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Pending state and timers are cleared before switching to the calibration fragment for the
    // chosen mode.
    activity.resetPendingState();
    activity.cancelTimers();
    DeviceActivity.calibrationFragment(activity, mode);
  }

  public ModeSelectListener2(DeviceActivity bDeviceActivity, int tmpMode) {
    activity = bDeviceActivity;
    mode = tmpMode;
  }
}
