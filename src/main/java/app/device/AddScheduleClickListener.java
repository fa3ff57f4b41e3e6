/*
 * Opens the schedule timer dialog for the owning fragment's device, but only while the shared MQTT
 * service exists and reports a connection. Without one it just has the fragment refresh its block
 * visibility. The dialog gets a ServiceReleaseRunnable bound to the same fragment as its onConfirm
 * callback.
 */
package app.device;

import android.view.View;

import app.device.settings.TimerDialogFragment;
import com.cynorix.isd.uno_next.MqttService;

public final class AddScheduleClickListener implements View.OnClickListener {
  public final ErvThresholdFragment owner;

  @Override
  public final void onClick(View v) {
    ErvThresholdFragment mainFragment = owner;
    MqttService service = AppController.sService;
    if (service != null && service.isConnected()) {
      TimerDialogFragment timerFragment = new TimerDialogFragment();
      timerFragment.device = mainFragment.device;
      timerFragment.show(mainFragment.requireActivity().getSupportFragmentManager(), "AddScheduleFragment");
      // The callback is set after show; DialogFragment.show only commits a transaction, so the
      // field is already set when the dialog's views are built.
      timerFragment.onConfirm = new ServiceReleaseRunnable(mainFragment);
    } else {
      mainFragment.updateBlockVisibility();
    }
  }

  public AddScheduleClickListener(ErvThresholdFragment bOwner) {
    owner = bOwner;
  }
}
