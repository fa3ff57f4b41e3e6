/*
 * Start button handler for the timer dialog: it sends a timer-start command over MQTT and then
 * waits for the device to answer.
 */
package app.device.settings;

import android.util.Log;
import android.view.View;

import com.cynorix.isd.uno_next.MqttService;

public final class StartTimerClickListener implements View.OnClickListener {
    public final TimerDialogFragment fragment;

    public StartTimerClickListener(TimerDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        TimerDialogFragment dialog = this.fragment;
        StringBuilder sb = new StringBuilder("btn start timer press, mqtt service:");
        MqttService mqttService = dialog.mqttService;
        sb.append(mqttService);
        Log.e("AddScheduleFragment", sb.toString());
        // After onDestroyView has cleared mqttService, nothing is sent.
        MqttService mqttService2 = dialog.mqttService;
        if (mqttService2 != null) {
            mqttService2.setErvDeviceSilently(dialog.device);
            // The duration is sent as hours times 60, so picking 4 hours sends 240.
            // showCountdown(5000) then blocks the dialog and arms a 5-second timeout that a
            // matching device reply cancels.
            dialog.mqttService.sendTimerStart(dialog.device, dialog.hours*60);
            dialog.showCountdown(5000);
        }
    }
}
