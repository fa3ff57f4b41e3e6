/*
 * Lets the user view and change a device's MQTT broker settings. Each action packs its values into
 * a DeviceSettings and passes it to sendSetting, and notifyResult applies the answer on the UI
 * thread through UiUpdateTask. onCreateView wires a current-values panel and an input panel that
 * the edit and cancel buttons swap between. It also wires a data-structure spinner that offers
 * flat mode only on new enough firmware, and unoSwitch, which fixes port 1883 and replaces the
 * user name and password with built-in values. Sending, reset and TLS-off act only when there is
 * no DeviceActivity or its BLE link is ready; otherwise they call ensureBluetooth.
 */
package app.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.device.list.DeviceSettings;
import app.device.list.EngModeAdapter;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class MqttSettingsFragment extends SettingSendFragment {
    /**
     * Log tag built from the fully qualified class name.
     */
    public static final String TAG2 = MqttSettingsFragment.class.getName();

    public TextView urlValue;
    public TextView portValue;
    public TextView dataStructValue, flatModeVersionInfo;
    public Button resetButton;
    public Button editButton;
    public Button okButton;
    public Button cancelButton;
    public Spinner dataStructSpinner;

    public Button tlsButton;
    public Switch unoSwitch;

    public View currentLayout;
    public View inputLayout;

    public RelativeLayout dataStructLayout;

    public EditText editUrl;
    public EditText editPort;
    public EditText editUser;

    public EditText editPassword;

    /**
     * Set in onCreateView: true when the firmware offers flat mode, that is, when the spinner gets
     * a second entry.
     */
    public boolean flatMode;

    public MqttSettingsFragment() {
        super();
    }

    public MqttSettingsFragment(Activity activity, int id) {
        super(activity, id);
    }


    /**
     * Builds on the base class view, looks up every widget and registers the handlers. The panel
     * starts with current values shown and inputs hidden.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG2, "onCreateView");
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Without sensor data, the base view is discarded and no widget or listener is set up.
        if (sensorData == null)
            return null;

        TextView title = view.findViewById(R.id.title);

        currentLayout = view.findViewById(R.id.current_layout);
        currentLayout.setVisibility(View.VISIBLE);
        urlValue = view.findViewById(R.id.url_value);
        portValue = view.findViewById(R.id.port_value);
        dataStructValue = view.findViewById(R.id.data_struct);
        resetButton = view.findViewById(R.id.reset_btn);
        tlsButton = view.findViewById(R.id.btnTLS);
        editButton = view.findViewById(R.id.edit_btn);
        inputLayout = view.findViewById(R.id.input_layout);
        inputLayout.setVisibility(View.GONE);
        editUrl = view.findViewById(R.id.edit_url);
        dataStructValue = view.findViewById(R.id.data_struct_value);
        dataStructSpinner = view.findViewById(R.id.data_struct_spinner);
        flatModeVersionInfo = view.findViewById(R.id.flat_mode_version_info);
        // 521 and 269 are the same minimum firmware and Wi-Fi versions tested below, so the hint
        // names exactly the versions that make flat mode available.
        String v1 = EngModeAdapter.formatVersion(activity, 521, ".");
        String v2 = EngModeAdapter.formatVersion(activity, 269, ".");
        flatModeVersionInfo.setText(getResources().getString(R.string.flat_mode_fw, v1, v2));
        // The TLS button keeps its layout visibility unless isLiteWifi() is true.
        if (sensorData.isLiteWifi()) {
            tlsButton.setVisibility(View.VISIBLE);
        }

        // Spinner index 0 is always nested mode. Index 1 exists only when both versions meet the
        // minimum, and the OK handler reads index 1 as flat mode.
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.eng_mqtt_nested_mode));

        // The spinner is changed under this fragment's lock, the same lock the cancel and edit
        // handlers take.
        synchronized (this) {
            //check firmware version
            if (sensorData.firmwareVersion >= 521 && sensorData.wifiVersion >= 269) {
                list.add(getString(R.string.eng_mqtt_flat_mode));
                flatMode = true;
                flatModeVersionInfo.setVisibility(View.GONE);
            } else {
                flatMode = false;
                flatModeVersionInfo.setVisibility(View.VISIBLE);
            }
            // ArrayAdapter uses text_view_spinner for both the closed spinner and its drop-down
            // rows, because no separate drop-down resource is set.
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(activity, R.layout.text_view_spinner, list);
            dataStructSpinner.setAdapter(dataAdapter);
        }


        editPort = view.findViewById(R.id.edit_port);
        editUser = view.findViewById(R.id.edit_user);

        editPassword = view.findViewById(R.id.edit_password);
        // All inputs start empty; nothing is prefilled from the device.
        editPort.setText("");
        editUrl.setText("");
        editUser.setText("");
        editPassword.setText("");

        okButton = view.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings are sent only without a DeviceActivity or with BLE ready; otherwise the
                // click only calls ensureBluetooth.
                if (DeviceActivity.instance == null || DeviceActivity.instance.isBleReady()) {
                    DeviceSettings sd = new DeviceSettings();
                    sd.connected = false;
                    // enabled carries the flat-mode choice, and an on unoSwitch forces it back to
                    // nested.
                    if (dataStructSpinner.getSelectedItemPosition() == 1) {
                        sd.enabled = true;
                    } else {
                        sd.enabled = false; //use default nested mode
                    }
                    if (unoSwitch.isChecked()) {
                        sd.enabled = false;
                    }

                    try {
                        // The port must be a 16-bit unsigned number (0..65535); anything else is
                        // rejected like non-numeric input and nothing is sent.
                        int port = Integer.parseInt(editPort.getText().toString());
                        if (port < 0 || port > 0xFFFF) {
                            throw new NumberFormatException("port out of range: " + port);
                        }
                        // The checked value is stored in a short, so ports above 32767 keep their
                        // 16 bits but read as negative; for example, 40000 becomes -25536.
                        sd.model = (short) port;
                    } catch (NumberFormatException e) {
                        String msg = getString(R.string.please_input_valid_port);
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                        builder.setMessage(msg);
                        builder.setPositiveButton(R.string.ok, null);
                        androidx.appcompat.app.AlertDialog dialog = builder.create();
                        dialog.show();
                        // Returns without sending, leaving the input panel open for correction.
                        return;
                    }
                    // The inputs are carried in DeviceSettings fields as follows: URL in
                    // firmwareName, password in deviceName, user in serialNumber.
                    sd.firmwareName = editUrl.getText().toString();
                    sd.deviceName = editPassword.getText().toString();
                    sd.serialNumber = editUser.getText().toString();

                    // With unoSwitch on, the typed user and password are replaced by fixed values
                    // decoded from Base64, while the URL is still the typed one.
                    if (unoSwitch.isChecked()) {
                        sd.serialNumber = new String(Base64.getDecoder().decode("aXNkdW5vY2VudHJhbA=="));
                        sd.deviceName = new String(Base64.getDecoder().decode("aGVsbG9jZW50cmFsbXF0dA=="));
                    }

                    // The outcome comes back later through notifyResult.
                    sendSetting(sd);
                    return;
                }
                DeviceActivity.instance.ensureBluetooth();
            }
        });
        cancelButton = view.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears every input (the port keeps 1883 while the switch is on), restores
                // the nested-mode selection and switches back to the current-values view.
                editPort.setText(unoSwitch.isChecked() ? "1883" : "");
                editUrl.setText("");
                editUser.setText("");
                editPassword.setText("");

                synchronized (MqttSettingsFragment.this) {
                    dataStructSpinner.setSelection(0);
                }

                inputLayout.setVisibility(View.GONE);
                currentLayout.setVisibility(View.VISIBLE);
                hideKeyboard(editPort);
                hideKeyboard(editUrl);
                hideKeyboard(editUser);
                hideKeyboard(editPassword);
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputLayout.setVisibility(View.VISIBLE);
                currentLayout.setVisibility(View.GONE);
                editUrl.requestFocus();
                // Entering edit mode starts with empty fields (the port keeps 1883 while the
                // switch is on) and no saved values prefilled.
                editPort.setText(unoSwitch.isChecked() ? "1883" : "");
                editUrl.setText("");
                editUser.setText("");
                editPassword.setText("");

                synchronized (MqttSettingsFragment.this) {
                    dataStructSpinner.setSelection(0);
                }

                // toggleSoftInput opens the keyboard for the focused URL field, or closes it if it
                // is already showing.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });
        resetButton = (Button) view.findViewById(R.id.reset_btn);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceActivity.instance == null || DeviceActivity.instance.isBleReady()) {
                    // Reset asks for confirmation first. On OK, a fresh DeviceSettings with only
                    // connected set is sent as the reset request.
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.app_name)
                            .setMessage("Reset MQTT Settings to default?")
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    DeviceSettings sd = new DeviceSettings();
                                    sd.connected = true;
                                    sendSetting(sd);
                                }
                            }).setNegativeButton(R.string.cancel, null)
                            .create().show();
                    return;
                }
                DeviceActivity.instance.ensureBluetooth();
            }
        });
        tlsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceActivity.instance == null || DeviceActivity.instance.isBleReady()) {
                    // TLS off sends two settings: first the same reset the reset button sends,
                    // then, 2000 ms later on the fragment's handler, a second DeviceSettings with
                    // only updating set.
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.app_name)
                            .setMessage("TLS OFF will reset mqtt settings, Set port to 1883, Turn TLS OFF?")
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    DeviceSettings sd1 = new DeviceSettings();
                                    sd1.connected = true;
                                    sendSetting(sd1);
                                    // The second send is timed only by this delay; it does not
                                    // wait for a result from the first send.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            DeviceSettings sd2 = new DeviceSettings();
                                            sd2.updating = true;
                                            sendSetting(sd2);
                                        }
                                    }, 2000);
                                }
                            }).setNegativeButton(R.string.cancel, null)
                            .create().show();
                    return;
                }
                DeviceActivity.instance.ensureBluetooth();
            }
        });

        dataStructLayout = view.findViewById(R.id.rlDataStruct);
        // unoSwitch is assigned here, after the OK, cancel and edit listeners that read it. They
        // read it only when clicked, by which time this line has run.
        unoSwitch = view.findViewById(R.id.swUNO);
        unoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switch on: user, password, port and the data-structure row are hidden, nested
                // mode is selected and the port is set to 1883, so OK parses 1883 and only the URL
                // stays editable. Switch off: the fields reappear and user and password are
                // cleared, while the port keeps its 1883 text.
                if (unoSwitch.isChecked()) {
                    editUser.setVisibility(View.INVISIBLE);
                    editPassword.setVisibility(View.INVISIBLE);
                    dataStructLayout.setVisibility(View.INVISIBLE);
                    dataStructSpinner.setSelection(0);
                    editPort.setVisibility(View.INVISIBLE);
                    editPort.setText("1883");
                } else {
                    editUser.setVisibility(View.VISIBLE);
                    editPassword.setVisibility(View.VISIBLE);
                    dataStructLayout.setVisibility(View.VISIBLE);
                    editPort.setVisibility(View.VISIBLE);
                    editUser.setText("");
                    editPassword.setText("");
                }
            }
        });

        return view;
    }

    /**
     * Closes the soft keyboard through the window token of the given field.
     */
    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    @Override
    public void notifyResult(Object obj, boolean result) {
        DeviceSettings sd = (DeviceSettings) obj;
        if (activity != null) {
            activity.runOnUiThread(new UiUpdateTask(this, sd, result));
            super.notifyResult(sd, result);
        }
    }
}
