/*
 * Implements ErvThresholdFragment.ThresholdCallback and only keeps the DeviceActivity reference.
 * It adds no behavior of its own.
 */
package app.device;

import com.cynorix.isd.uno_next.DeviceActivity;

public class DeviceActivityHandler implements ErvThresholdFragment.ThresholdCallback {
  public final DeviceActivity activity;


  public DeviceActivityHandler(DeviceActivity bDeviceActivity) {
    activity = bDeviceActivity;
  }
}
