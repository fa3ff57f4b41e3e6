/*
 * Turns ERV status requests into BLE commands while holding the activity's monitor. The ERV
 * fragment ends in WAIT_RSP when the send succeeds and in WAIT_STATUS otherwise.
 */
package app.device;

import com.cynorix.isd.uno_next.DeviceActivity;

public class DeviceStateListener implements AppController.ControlListener  {
  public final DeviceActivity activity;

  @Override
  public void onStatus(int operationMode, byte fanSpeed, byte filterType) {
    synchronized (activity) {
      AppController.ControlState finalState = AppController.ControlState.WAIT_STATUS;
      if (activity.bleService != null) {
        // Cancels the pending status poll before the command goes out, so a poll does not run
        // against the request.
        activity.handler.removeCallbacks(activity.statusPollRunnable);
        boolean ret;
        // Fan speed and filter type are sent only for mode 1; every other mode sends 0 for both.
        if (operationMode == 1) {
          ret = activity.bleService.sendErvCommand(activity.device, activity.gatt,
              activity.notifyCharacteristic, activity.writeCharacteristic, operationMode, fanSpeed, filterType);
        } else {
          ret = activity.bleService.sendErvCommand(activity.device, activity.gatt,
              activity.notifyCharacteristic, activity.writeCharacteristic, operationMode, (byte)0, (byte)0);
        }
        // WAIT_RSP is shown before ret is checked. On a failed send it is replaced at once by the
        // WAIT_STATUS update below.
        activity.ervFragment.setState(AppController.ControlState.WAIT_RSP,true);
        if (ret) return;
      }
      // Reached when bleService is null or sendErvCommand returned false.
      activity.ervFragment.setState(finalState,false);
    }
  }

  public DeviceStateListener(DeviceActivity bDeviceActivity) {
    activity = bDeviceActivity;
  }

}
