/*
 * Both requests send a two-byte light command through sendLightRequest and report the outcome to
 * settings-fragment slot 1. setLight sends 104 or 0 as the first byte. When switching off it
 * always re-arms the light poll for 2 seconds. setLowLight always sends 104 first and chooses the
 * second byte from its flag.
 */
package app.device;

import android.util.Log;

import com.cynorix.isd.uno_next.DeviceActivity;

/**
 * Routes light requests from the settings screen to the BLE service, all under the activity's
 * monitor so state updates and sends do not interleave.
 */
public class LightController implements SettingsFragment.DeviceControl {
  public final DeviceActivity activity;

  @Override
  public void setLight(boolean bSet, boolean low) {
    synchronized (activity) {
      SettingsFragment.RequestState finalState = SettingsFragment.RequestState.STATUS_UPDATE;
      if (activity.bleService != null) {
        // Traces: bSet with low sends (104, 104); bSet without low sends (104, 0); !bSet sends (0,
        // 0).
        int value = 0;
        byte arg1 = 0;
        if (bSet) {
          if (low) value = 104;
          arg1 = (byte)104;
          activity.handler.removeCallbacks(activity.lightPollRunnable);
        }
        Log.d(DeviceActivity.TAG, "@@~~   onLightRequest bSet =" + bSet);
        boolean ret = activity.bleService.sendLightRequest(activity.device, activity.gatt,
            activity.notifyCharacteristic, activity.writeCharacteristic, arg1, (byte)value);
        Log.d(DeviceActivity.TAG, "onLightRequest ret="+ret);
        if (!bSet) {
          // Removing the poll before reposting it keeps a single pending poll. This path returns
          // without a state update whatever ret is.
          activity.handler.removeCallbacks(activity.lightPollRunnable);
          activity.handler.postDelayed(activity.lightPollRunnable, 2000);
          return;
        } else {
          // WAIT_RSP is shown before ret is checked; a failed send falls through to STATUS_UPDATE
          // below.
          activity.settingsFragment.updateState(SettingsFragment.RequestState.WAIT_RSP, true,1);
          if (ret) return;
        }
      }
      // Reached when bleService is null or the send failed.
      activity.settingsFragment.updateState(finalState, false,1);
    }
  }

  @Override
  public void setLowLight(boolean bSet) {
    synchronized (activity) {
      SettingsFragment.RequestState finalState = SettingsFragment.RequestState.STATUS_UPDATE;
      if (activity.bleService != null) {
        int value;
        // The second byte is 1 when set and 104 when not.
        value = bSet? 1: 104;
        byte arg2 = (byte)value;
        activity.handler.removeCallbacks(activity.lightPollRunnable);
        Log.d(DeviceActivity.TAG, "@@~~   onLightRequest lowLight bSet =" + bSet);
        boolean ret = activity.bleService.sendLightRequest(activity.device, activity.gatt,
            activity.notifyCharacteristic, activity.writeCharacteristic, (byte)104, arg2);
        Log.d(DeviceActivity.TAG, "onLightRequest ret="+ret);
        activity.settingsFragment.updateState(SettingsFragment.RequestState.WAIT_RSP, true,1);
        if (ret) return;
      }
      // Reached when bleService is null or the send failed.
      activity.settingsFragment.updateState(finalState, false,1);
    }
  }

  public LightController(DeviceActivity bDeviceActivity) {
    activity = bDeviceActivity;
  }
}
