/*
 * Refreshes the MQTT settings screen of a MqttSettingsFragment. It shows current broker values
 * from a DeviceSettings item, decides whether flat data-structure mode is offered for the
 * fragment's device, and closes the edit form when clear is set. It writes the fragment's fields
 * directly and does the sensorData and flatMode work while holding the fragment's lock.
 */
package app.device;

import android.view.View;
import android.widget.ArrayAdapter;

import com.cynorix.isd.uno_next.R;

import app.device.list.DeviceSettings;
import app.ble.scan.SensorDevice;

import java.util.ArrayList;

public class UiUpdateTask implements Runnable {
    public final DeviceSettings item;
    public final boolean clear;
    public final MqttSettingsFragment fragment;

    @Override
    public void run() {
        MqttSettingsFragment fragment = this.fragment;
        // Nothing is refreshed, not even the form, until device data exists.
        if (fragment.sensorData == null) {
            return;
        }
        boolean modeChanged = true;
        // A null item leaves the current-value labels unchanged. Otherwise address goes to the URL
        // label and level to the port label, and locked picks the flat rather than the nested mode
        // text.
        if (this.item != null) {
            fragment.urlValue.setText(this.item.address);
            fragment.portValue.setText(String.format("%d", Integer.valueOf(this.item.level)));
            if (this.item.locked) {
                fragment.dataStructValue.setText(fragment.getString(R.string.eng_mqtt_flat_mode));
            } else {
                fragment.dataStructValue.setText(fragment.getString(R.string.eng_mqtt_nested_mode));
            }
        }
        synchronized (fragment) {
            SensorDevice device = fragment.sensorData;
            // Flat mode is offered for full Wi-Fi devices only with recent enough firmware
            if (!device.isLiteWifi() && (device.firmwareVersion < 521 || device.wifiVersion < 269)) {
                // Example: a device that isn't Lite Wi-Fi with firmwareVersion 520 loses flat mode
                // and shows the version hint, whatever its wifiVersion.
                if (fragment.flatMode) {
                    fragment.flatMode = false;
                    fragment.flatModeVersionInfo.setVisibility(View.VISIBLE);
                } else {
                    modeChanged = false;
                }
            } else if (!fragment.flatMode) {
                fragment.flatMode = true;
                fragment.flatModeVersionInfo.setVisibility(View.GONE);
            } else {
                modeChanged = false;
            }
            // The spinner adapter is rebuilt only when flatMode flips. Nested mode is always
            // listed, and flat mode is added second when allowed.
            if (modeChanged) {
                ArrayList<String> modes = new ArrayList<>();
                modes.add(fragment.getString(R.string.eng_mqtt_nested_mode));
                if (fragment.flatMode) {
                    modes.add(fragment.getString(R.string.eng_mqtt_flat_mode));
                }
                fragment.dataStructSpinner.setAdapter(
                        new ArrayAdapter<String>(fragment.activity, R.layout.text_view_spinner, modes));
            }
        }
        // Only an open edit form is reset: the inputs are emptied, the current-values view is
        // shown again and the keyboard is hidden for each field.
        if (this.clear && fragment.inputLayout.getVisibility() == View.VISIBLE) {
            fragment.editUrl.setText("");
            fragment.editPort.setText("");
            fragment.editUser.setText("");
            fragment.editPassword.setText("");
            fragment.inputLayout.setVisibility(View.GONE);
            fragment.currentLayout.setVisibility(View.VISIBLE);
            fragment.hideKeyboard(fragment.editUrl);
            fragment.hideKeyboard(fragment.editPort);
            fragment.hideKeyboard(fragment.editUser);
            fragment.hideKeyboard(fragment.editPassword);
        }
    }

    public UiUpdateTask(MqttSettingsFragment fragment, DeviceSettings item, boolean clear) {
        super();
        this.fragment = fragment;
        this.item = item;
        this.clear = clear;
    }
}
