/*
 * Connects the calibration screen to the BLE service. onSend picks a request code and the values
 * that code uses, sends them, and moves the screen to waiting or to the -2 failure status.
 * onCancel restarts the calibration poll on the activity's handler.
 */
package app.device;

import android.util.Log;

import com.cynorix.isd.uno_next.DeviceActivity;

import app.device.list.CalibrationData;

/**
 * Sends the calibration screen's commands to the device: each CalibrationData becomes one
 * calibration request (type 21) through the BLE service, and the screen then waits for the reply.
 */
public class CalibrationCommandCallback implements SettingSendFragment.SendListener<CalibrationData> {
    public final DeviceActivity activity;

    public CalibrationCommandCallback(DeviceActivity activity) {
        this.activity = activity;
    }

    /**
     * The command goes in req (screens that fill type instead of command, such as HCHO and CO2
     * ASC, use type). Each value goes in the slot its command reads: CO2 target or ASC flag at
     * bytes 4-5, temperature target at 6-7, PM target at 8-9, then TVOC, HCHO, CO, humidity and O3
     * at 10-19 in the order the calibration reply lists them.
     */
    @Override
    public void onSend(CalibrationData data) {
        boolean res = false;
        activity.cancelPendingPolls();
        if (activity.bleService != null) {
            // A non-zero command wins. With command 0 the type is used, so command 0 and type 13
            // send req 13, and the O3 slot gets data.value.
            int req = data.command != 0 ? data.command : data.type;
            Log.d(DeviceActivity.TAG, "onCalibrationRequest req=" + req);
            // Only some slots depend on req: 5 puts value in the CO2 slot, 8 sends pmTarget
            // (otherwise -1), and 9, 10 and 13 send value (otherwise 0). tempTarget, coValue and
            // humidityValue are always passed unchanged.
            res = activity.bleService.calibrationRequest(activity.device, activity.gatt,
                    activity.notifyCharacteristic, activity.writeCharacteristic, (short) req,
                    req == 5 ? data.value : data.co2Target, data.tempTarget,
                    req == 8 ? data.pmTarget : -1,
                    req == 9 ? data.value : 0, req == 10 ? data.value : 0, data.coValue,
                    data.humidityValue, req == 13 ? data.value : 0);
            activity.sensorFragment2.handleStateChange(SettingSendFragment.SendState.WAIT_RSP, 0, null);
        }
        // res stays false both when there is no service and when the call returns false, and both
        // end in the -2 status. A failed call shows WAIT_RSP first and then -2.
        if (!res) {
            activity.sensorFragment2.handleStateChange(SettingSendFragment.SendState.STATUS_UPDATE, -2, null);
        }
    }

    /**
     * After a reply the raw calibration poll starts again at once.
     */
    @Override
    public void onCancel() {
        // Locks the activity, as the menu callback does when it sets up the calibration screen.
        // The remove and the re-post then happen together and leave one queued copy.
        synchronized (activity) {
            if (activity.bleService != null) {
                activity.handler.removeCallbacks(activity.engPollRunnable);
                activity.handler.postDelayed(activity.engPollRunnable, 0);
            }
        }
    }
}
