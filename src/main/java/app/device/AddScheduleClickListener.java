package app.device;

import android.view.View;

import app.device.settings.TimerDialogFragment;
import com.cynorix.isd.uno_next.MqttService;

public final class AddScheduleClickListener implements View.OnClickListener {
  public final ScheduleFragment owner;

  @Override
  public final void onClick(View v) {
    ScheduleFragment mainFragment = owner;
    MqttService service = AppController.sService;
    // Without a connected MQTT service the dialog is not shown; the block views are refreshed
    // instead.
    if (service != null && service.isConnected()) {
      TimerDialogFragment timerFragment = new TimerDialogFragment();
      timerFragment.device = mainFragment.device;
      timerFragment.r0(mainFragment.o0().F(), "AddScheduleFragment");
      timerFragment.listener = new ServiceReleaseRunnable(mainFragment);
    } else {
      mainFragment.updateBlockVisibility();
    }
  }

  public AddScheduleClickListener(ScheduleFragment bOwner) {
    owner = bOwner;
  }
}
