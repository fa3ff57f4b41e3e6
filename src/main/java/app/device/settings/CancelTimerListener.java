/*
 * Click handler that cancels a device timer, and only when the dialog's MQTT service exists. It
 * first passes the dialog's device to setErvDeviceSilently, then sends a timer start of zero for
 * it, then asks the dialog to show a countdown of 5000. Without a service the click only logs.
 */
package app.device.settings;

import android.util.Log;
import android.view.View;

import com.cynorix.isd.uno_next.MqttService;

public final class CancelTimerListener implements View.OnClickListener {
    public final TimerDialogFragment fragment;

    public CancelTimerListener(TimerDialogFragment timerDialogFragment) {
        fragment = timerDialogFragment;
    }

    @Override
    public final void onClick(View view) {
        Log.e("AddScheduleFragment", "btn cancel timer press, mqtt service:"+fragment.mqttService);
        MqttService mqttService = fragment.mqttService;
        if (mqttService != null) {
            mqttService.setErvDeviceSilently( fragment.device);
            // Sending 0 as the timer value is how this click cancels; it comes after the device is
            // set on the service.
            mqttService.sendTimerStart( fragment.device, 0);
            fragment.showCountdown(5000);
        }
    }
}
