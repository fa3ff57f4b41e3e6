/*
 * Turns the broker screen's DeviceSettings into one BLE request and moves the screen to the
 * waiting state, or to a failure status. Both methods lock on the activity, the same object whose
 * bleService and handler they read. onSend stops the poll, and onCancel starts it again once a
 * reply has arrived.
 */
package app.device;

import android.util.Log;

import app.device.list.DeviceSettings;

import com.cynorix.isd.uno_next.DeviceActivity;

/**
 * Sends the MQTT broker screen's settings to the device over BLE (packet type 23) and starts the
 * current-values poll again after a reply.
 */
public class MqttBrokerCommandCallback implements SettingSendFragment.SendListener<DeviceSettings> {
    public final DeviceActivity activity;

    public MqttBrokerCommandCallback(DeviceActivity activity) {
        this.activity = activity;
    }

    /**
     * Option 2 resets the broker settings (connected), 4 turns TLS off (updating), 3 sends them in
     * the flat data structure (enabled) and 1 in the nested one. The fields carry port (model),
     * URL (firmwareName), user (serialNumber) and password (deviceName).
     */
    @Override
    public void onSend(DeviceSettings cmdData) {
        // Stays false when bleService is null, so an unbound service also ends in the -2 failure
        // status below.
        boolean res = false;
        synchronized (activity) {
            if (activity.bleService != null) {
                byte option;
                // The flags are tested in a fixed order, so the first set one wins: connected and
                // updating both true still gives option 2.
                if (cmdData.connected) {
                    option = 2;
                } else if (cmdData.updating) {
                    option = 4;
                } else if (cmdData.enabled) {
                    option = 3;
                } else {
                    option = 1;
                }
                Log.d(DeviceActivity.TAG, "onMqttBrokerRequest: option=" + option);
                // The current-values poll would answer with the same packet type, so it is
                // stopped while the command waits for its reply.
                activity.cancelPendingPolls();
                res = activity.bleService.setMqttBrokerRequest(activity.device,
                        activity.gatt,
                        activity.notifyCharacteristic,
                        activity.writeCharacteristic,
                        option, cmdData.firmwareName, cmdData.model, cmdData.serialNumber, cmdData.deviceName);
                // Set after every attempt inside the lock. When the request returned false, the
                // STATUS_UPDATE -2 below replaces it, so a failed write never stays in WAIT_RSP.
                activity.mqttFragment.setState(SettingSendFragment.SendState.WAIT_RSP, 0, null);
            }
        }
        // Checked outside the lock, so the failure state is set without holding the activity.
        if (!res) {
            activity.mqttFragment.setState(SettingSendFragment.SendState.STATUS_UPDATE, -2, null);
        }
    }

    /**
     * Called after a successful reply: asks the device for its current broker settings again.
     */
    @Override
    public void onCancel() {
        synchronized (activity) {
            if (activity.bleService != null) {
                // Removing first leaves at most one pending poll. The delay of 0 runs it on the
                // handler's next turn, not inside this call.
                activity.handler.removeCallbacks(activity.ervPollRunnable);
                activity.handler.postDelayed(activity.ervPollRunnable, 0);
            }
        }
    }
}
