/*
 * Takes the rename dialog's text, writes it into the SensorDevice object, saves a full snapshot of
 * that device's readings to its store, and refreshes the main activity's list.
 */
package app.device;

import android.content.DialogInterface;
import android.widget.EditText;

import app.ble.scan.SensorDevice;

import com.cynorix.isd.uno_next.MainActivity;

/**
 * Save button of the rename dialog: the entered text becomes the device's local name, is written
 * to the device database when the device is monitored (only monitored devices have a row), and the
 * list is redrawn.
 */
public class RenameClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText editText;
    public final SensorDevice device;

    public RenameClickListener(MainActivity activity, EditText editText, SensorDevice device) {
        this.activity = activity;
        this.editText = editText;
        this.device = device;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SensorDevice device = this.device;
        // The name is taken as typed, so an empty entry is saved as an empty name.
        device.deviceName = editText.getText().toString();
        if (device.monitoring && device.deviceStore != null) {
            // Saves the name together with every current reading, so the row is rewritten as a
            // whole. lastMessageTime is divided by 1000 and narrowed to int.
            device.deviceStore.updateDevice(device.getAddress(), device.deviceName, (int) (device.lastMessageTime / 1000), device.rssi, device.dataReceived, device.temperature, device.humidity, device.co2, device.tvoc, device.pm25, device.pm10, device.hcho, device.lux, device.co, device.o3, device.aqi, device.firmwareVersion, device.sensorVersion, device.wifiVersion);
        }
        // Skipped when the activity has no adapter yet. The dialog is still dismissed.
        if (activity.adapter != null) {
            activity.adapter.notifyDataSetChanged();
        }
        dialog.dismiss();
    }
}
