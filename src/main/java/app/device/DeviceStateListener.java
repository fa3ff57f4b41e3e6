package app.device;

import com.cynorix.isd.uno_next.DeviceActivity;

public class DeviceStateListener implements AppController.DeviceCallback  {
  public final DeviceActivity activity;

  @Override
  public void onStatus(int operationMode, byte fanSpeed, byte filterType) {
    synchronized (activity) {
      // Any failure ends in WAIT_STATUS with false; a successful send leaves WAIT_RSP set.
      AppController.StatusRequestState finalState = AppController.StatusRequestState.WAIT_STATUS;
      if (activity.bleService != null) {
        activity.handler.removeCallbacks(activity.controlTimeoutRunnable);
        boolean ret;
        // Fan speed and filter type are sent only for mode 1; other modes send zeros for both.
        if (operationMode == 1) {
          ret = activity.bleService.sendErvCommand(activity.device, activity.gatt,
              activity.writeCharacteristic, activity.notifyCharacteristic, operationMode, fanSpeed, filterType);
        } else {
          ret = activity.bleService.sendErvCommand(activity.device, activity.gatt,
              activity.writeCharacteristic, activity.notifyCharacteristic, operationMode, (byte)0, (byte)0);
        }
        activity.appController.setState(AppController.StatusRequestState.WAIT_RSP,true);
        if (ret) return;
      }
      activity.appController.setState(finalState,false);
    }
  }

  public DeviceStateListener(DeviceActivity bDeviceActivity) {
    activity = bDeviceActivity;
  }

}
