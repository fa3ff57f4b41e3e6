/*
 * Runs the settings screen for one connected sensor device. It builds and shows views from the
 * SensorDevice's type and version fields, and covers the screen with a connecting overlay until
 * the link is up. It sends temperature-unit, control-mode and light requests through the host
 * DeviceActivity's BLE service and controller. A pending request is tracked by the pair
 * state/settingItem: setTempUnitInF sets SEND_REQ, updateState moves it to WAIT_RSP and then
 * settles it on STATUS_UPDATE, and statusTimeout reports a failure if no reply comes within 5
 * seconds. updateDeviceInfo caches what it last displayed, so an unforced call rewrites the text
 * only when the serial, versions or Wi-Fi MAC changed.
 */
package app.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.ble.scan.SensorDevice;
import app.device.settings.FirmwareItem;
import com.cynorix.isd.uno_next.BleDeviceService;
import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.MqttService;
import com.cynorix.isd.uno_next.R;

import java.util.ArrayList;

/**
 * The host is expected to call setDevice before the view is created, because onCreateView returns
 * no view while device is null.
 */
public class SettingsFragment extends androidx.fragment.app.Fragment {
    public static final String TAG = SettingsFragment.class.getName();
    // Host activity calls the public functions when there is BLE status update.
    public interface DeviceControl {
        /**
         * Called with (true, !checked) when the night-mode switch flips, and with (false, false)
         * after a light or unit reply settles. The instances used here are cast to LightController
         * wherever they are called.
         */
        void setLight(boolean bSet, boolean low);

        /**
         * Receives the low-light switch's new checked state.
         */
        void setLowLight(boolean bSet);
    }

    /**
     * NONE and BLE_CONNECTING mean the overlay is shown. START means connected and idle. SEND_REQ
     * and WAIT_RSP track one outstanding setting. STATUS_UPDATE is only ever passed to updateState
     * as an event; state never holds it in this class.
     */
    public enum RequestState {
        NONE,
        BLE_CONNECTING,
        START,
        SEND_REQ,
        WAIT_RSP,
        STATUS_UPDATE
    }

    public Activity activity;
    public boolean pendingFlag = false;
    /**
     * Set when the user toggles control mode. While it is true, onResume leaves the switch as the
     * user set it instead of resyncing it from the device.
     */
    public boolean controlModeBlocked = false;

    public SensorDevice device;
    public DeviceControl control;
    /**
     * Full-screen connecting overlay. It is made clickable in onCreateView so touches do not reach
     * the settings underneath it.
     */
    public View dialogView;
    /**
     * Unit the user asked for: true means Fahrenheit. On a failed reply it is compared with
     * device.unitOn to decide whether to show the failure dialog.
     */
    public boolean tempInF;
    public TextView dialogText;
    public TextView tempUnitInfoText;
    public TextView lowLightDisableText;
    public TextView nightModeDisableText;
    public Switch controlModeSwitch;
    public LinearLayout controlModeLayout;
    public LinearLayout lowLightLayout;
    public Switch lowLightSwitch;
    public Switch nightModeSwitch;
    public View nightModeLayout;
    public TextView deviceInfoText;
    public View tempUnitLayout;

    /**
     * Kept so that showConnecting can dismiss an open unit picker when the connection drops.
     */
    public androidx.appcompat.app.AlertDialog unitDialog;
    public SwitchCompat autoUpdateSwitch;
    public Button checkUpdateButton;

    public Handler handler;
    /**
     * Setting a request is about: 1 is the light (checked against isLightOn on reply), 2 is the
     * temperature unit, and 0 means none.
     */
    public int settingItem = 0; // 2:TempUnit

    public RequestState state = RequestState.NONE;

    /**
     * Last values written to deviceInfoText. updateDeviceInfo compares fresh device data against
     * these to skip redundant redraws.
     */
    public String lastSerial = null;
    public int lastFwVer = 0;
    public int lastSensorVer = 0;
    public int lastWifiVer = 0;
    public byte[] macAddress = new byte[6];
    public boolean macKnown = false;

    /**
     * Android recreates fragments through this no-argument constructor. In that case activity
     * stays null until onAttach fills it in.
     */
    public SettingsFragment() {
        // The handler is bound to the main looper, so every delayed task posted here runs on the
        // UI thread.
        handler = new Handler(Looper.getMainLooper() );
    }
    public SettingsFragment(Activity _activity) {
        this.activity = _activity;
        handler = new Handler(Looper.getMainLooper() );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Needed when the fragment was built without the Activity argument. hideConnecting and
        // showConnecting dereference activity.
        if (activity == null) {
            activity = getActivity();
        }
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper() );
        }
    }

    /**
     * Unpacks a 16-bit packed version: bits 12–15 give major, bits 8–11 give minor, and the low 8
     * bits give a two-digit build; bits above 15 are ignored. For example, 0x209 becomes "0.2.09"
     * and 0x112d becomes "1.1.45". Zero means unknown and is shown as "--".
     */
    public static String formatVersion(int ver) {
        //xxxx_yyyy_zzzzzzzz
        if ( ver == 0) return "--";
        int major = (ver & 0xf000) >> 12;
        int minor = (ver & 0x0f00) >> 8;
        int build = (ver & 0xff);
        return String.format("%1$d.%2$d.%3$02d", major, minor, build);
    }

    /**
     * This override stores nothing in the bundle, so a recreated fragment starts with default
     * field values.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a device there is nothing to show, so the fragment returns no view at all.
        if(device == null){
            return null;
        }
        Log.d(TAG, "onCreateView");
        // A newly built screen starts with no pending setting item.
        settingItem = 0;
        View rootView = inflater.inflate(R.layout.setting_fragment, container, false);
        dialogView = rootView.findViewById(R.id.dialog);
        dialogView.setClickable(true);
        dialogText = (TextView) rootView.findViewById(R.id.dialog_text);
        tempUnitInfoText = (TextView) rootView.findViewById(R.id.temp_unit_info);
        String info=CommonUtils.getStringRes(R.string.device_temp_unit_info);
        tempUnitInfoText.setText(info);
        controlModeSwitch= (Switch)rootView.findViewById(R.id.swControlMode);
        // The switch starts disabled. controlModeListener ignores any change while it is disabled,
        // so the initial setChecked and the first 100 ms cannot send a toggle request.
        controlModeSwitch.setEnabled(false);
        controlModeSwitch.setChecked(device.isErvOn());
        handler.postDelayed(new EnableButtonTask(this), 100);
        controlModeSwitch.setOnCheckedChangeListener(controlModeListener);

        controlModeLayout = (LinearLayout)rootView.findViewById(R.id.llControlMode);
        if( device.isNotLite())
            controlModeLayout.setVisibility(View.VISIBLE);
        else
            controlModeLayout.setVisibility(View.GONE);

        lowLightLayout = (LinearLayout)rootView.findViewById(R.id.llLowLight);
        lowLightDisableText = (TextView)rootView.findViewById(R.id.tvLowLightDisable);
        nightModeDisableText = (TextView)rootView.findViewById(R.id.tvNightModeDisable);
        lowLightSwitch = (Switch)rootView.findViewById(R.id.swLowLight);
        nightModeSwitch = (Switch)rootView.findViewById(R.id.swNightMode);
        if( device.isLiteWifiDevice() ) {
            lowLightLayout.setVisibility(View.VISIBLE);
            // A null button matches neither switch, so no controller call is made. This only runs
            // the visibility logic of lowLightListener before that listener is attached below.
            lowLightListener.onCheckedChanged( null, false );
        }
        else
            lowLightLayout.setVisibility(View.GONE);
        if(!device.isLiteWifiDevice()){
            nightModeDisableText.setVisibility(View.GONE);
        }
        nightModeSwitch.setOnCheckedChangeListener(lowLightListener);
        lowLightSwitch.setOnCheckedChangeListener(lowLightListener);

        nightModeLayout = rootView.findViewById(R.id.night_mode_layout);
        deviceInfoText = (TextView) rootView.findViewById(R.id.device_info_text);

        tempUnitLayout = rootView.findViewById(R.id.temp_unit_layout);
        tempUnitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When Bluetooth is not ready, the user is sent to enable it and no picker opens.
                if( DeviceActivity.instance != null
                        && !DeviceActivity.instance.isBleReady())
                {
                    DeviceActivity.instance.ensureBluetooth();
                    return;
                }
                // Locks the same monitor as showConnecting. unitDialog is therefore never assigned
                // while the overlay code is checking or dismissing it.
                synchronized (SettingsFragment.this) {
                    final CharSequence[] items = {getString(R.string.celsius), getString(R.string.fahrenheit)};
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                    builder.setTitle(R.string.temp_unit);
                    builder.setItems(items,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            synchronized (SettingsFragment.this) {
                                // Items are ordered Celsius then Fahrenheit, so index 1 selects
                                // Fahrenheit.
                                setTempUnitInF(SettingsFragment.this, which == 1);
                                dialog.dismiss();
                                unitDialog = null;
                            }
                        }
                    });
                    unitDialog = builder.create();
                    unitDialog.show();
                }
            }
        });

        // Visibility rules are applied in order, and later checks override earlier ones. Night
        // mode needs firmware 0x206 or later. The unit setting needs firmware 0x209 or later and
        // sensor 0x112d or later. Lite without Wi-Fi always shows night mode and hides the unit.
        // Lite Wi-Fi always shows the unit. For example, a non-Wi-Fi Lite at firmware 0x200 has
        // night mode hidden by the first check and shown again by the third.
        if (device != null) {
            if (device.firmwareVersion < 0x206) {
                // Do not support night mode, hide the setting item
                nightModeLayout.setVisibility(View.GONE);
            } else {
                nightModeLayout.setVisibility(View.VISIBLE);
            }
            if(device.firmwareVersion < 0x209 || device.sensorVersion < 0x112d) {
                tempUnitLayout.setVisibility(View.GONE);
            } else {
                tempUnitLayout.setVisibility(View.VISIBLE);
            }
            if(device.isLite() && !device.isLiteWifiDevice()){
                nightModeLayout.setVisibility(View.VISIBLE);
                tempUnitLayout.setVisibility(View.GONE);
            }
            if(device.isLiteWifiDevice()){
                tempUnitLayout.setVisibility(View.VISIBLE);
            }
            lowLightLayout.setVisibility(device.isLiteWifiDevice() ? View.VISIBLE : View.GONE);
            if(!device.isLiteWifiDevice()){
                nightModeDisableText.setVisibility(View.GONE);
            }
        }

        // The overlay stays up until updateState has moved past the connecting states.
        if(state == RequestState.NONE || state == RequestState.BLE_CONNECTING) {
            showConnecting();
        } else {
            hideConnecting();
        }

        // Forced, so the info text is filled even when the cached values already match.
        updateDeviceInfo(true);

        LinearLayout autoUpdateLayoutLLAutoUpdate = (LinearLayout) rootView.findViewById(R.id.llAutoUpdate);

        autoUpdateSwitch = (SwitchCompat) rootView.findViewById(R.id.swAutoUpdate);
        // Stores 1 or 0 under "AUTO_UPDATE_PREFIX_" plus the serial in the default shared
        // preferences. The label changes before the serial check, so an empty or null serial still
        // relabels the switch but stores nothing.
        autoUpdateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                androidx.fragment.app.FragmentActivity context;
                String snStr;
                if(isChecked){
                    autoUpdateSwitch.setText(R.string.enable);
                    context = getActivity();
                    snStr = device.serialNumber;
                    if(snStr == null || snStr.length() <= 0) {
                        return;
                    }
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putInt("AUTO_UPDATE_PREFIX_"+snStr, 1).commit();
                }else{
                    autoUpdateSwitch.setText(R.string.disable);
                    context = getActivity();
                    snStr = device.serialNumber;
                    if(snStr == null || snStr.length() <= 0) {
                        return;
                    }
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putInt("AUTO_UPDATE_PREFIX_"+snStr, 0).commit();
                }
            }
        });

        androidx.fragment.app.FragmentActivity context = getActivity();
        String snStr = device.serialNumber;
        boolean enable_auto_update = false;
        // Initial state: a missing preference (read as -1) counts as enabled and is saved as 1
        // when the serial is non-empty. A stored 1 means enabled. Any other stored value, or a
        // null serial, leaves the switch off.
        if (snStr != null) {
            int auto_update_setting = CommonUtils.getIntPref(context, "AUTO_UPDATE_PREFIX_" + snStr, -1);
            if (auto_update_setting == -1) {
                enable_auto_update = true;
                if(snStr.length() > 0) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putInt("AUTO_UPDATE_PREFIX_"+snStr, 1).commit();
                }
            } else if (auto_update_setting == 1) {
                enable_auto_update = true;
            }
        }
        // The listener above is already attached. If this call changes the checked state, it also
        // relabels the switch and rewrites the same preference.
        autoUpdateSwitch.setChecked(enable_auto_update);

        checkUpdateButton = (Button) rootView.findViewById(R.id.btnCheckUpdate);
        checkUpdateButton.setOnClickListener(checkUpdateListener);
        // This method can only enable the button. A device with no matching firmware item keeps
        // the button as the layout defines it.
        updateCheckUpdateButton();

        if ( this.device != null && this.device.isLite() && !this.device.isLiteWifiDevice()) {
            TextView night_mode_info = (TextView) rootView.findViewById(R.id.night_mode_info);
            night_mode_info.setText(R.string.night_mode_setting_info_lite);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        // Stops a pending statusTimeout from firing after the views are gone.
        handler.removeCallbacks(statusTimeout);
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
        // Once detached, setTempUnitInF skips sending because control is null.
        control = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resyncs the control-mode switch with the device's mode. The listener is removed around
        // setChecked so that the resync does not send a toggle request.
        if(controlModeSwitch!=null && controlModeSwitch.isChecked()!=device.isErvOn()){
            Log.e(TAG,"on resume change:"+ device.getStatusDescription());
            controlModeSwitch.setOnCheckedChangeListener( null);
            if(!controlModeBlocked)
                controlModeSwitch.setChecked(device.isErvOn());
            else
                Log.e(TAG,"@@C Is BLock blockChangeControlModeSwitch");
            controlModeSwitch.setOnCheckedChangeListener(controlModeListener);
        }
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. dialogView is null before
     * onCreateView runs, and the posted code allows for that.
     */
    public final void hideConnecting() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialogView != null)
                    dialogView.setVisibility(View.GONE);
            }
        });
    }

    public final void showConnecting() {

        // When the host reports that Bluetooth is not ready, the overlay is hidden instead of
        // shown. With no DeviceActivity instance, the overlay is shown as usual.
        if( DeviceActivity.instance != null
                && !DeviceActivity.instance.isBleReady())
        {
            hideConnecting();
            return;
        }
        if (dialogView != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (SettingsFragment.this) {
                        if (dialogText != null) {
                            dialogText.setText(activity.getString(R.string.connecting_ellipsis) + "\n" + CommonUtils.getStringRes(R.string.go_close_to_device));
                        }
                        dialogView.setVisibility(View.VISIBLE);

                        // Closes the unit picker so that a unit cannot be chosen while the link is
                        // being re-established.
                        if(unitDialog != null && unitDialog.isShowing())
                            unitDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Has no effect when the same device object is passed again. A new non-null device brings the
     * overlay up.
     */
    public synchronized void setDevice( SensorDevice _device)
    {
        if( this.device != _device) {
            this.device = _device;
            if (_device != null)
                showConnecting();
        }
    }

    public synchronized void clearControl()
    {
        control = null;
    }

    /**
     * Copies the device fields first, taking the MAC bytes and flag under the device's own lock so
     * they form a consistent pair. Unless _force is set, the text is rewritten only when a cached
     * field differs. The MAC bytes are compared only when macKnown equals the device's hasWifiMac
     * flag, since any mismatch in that flag already forces an update.
     */
    public final void updateDeviceInfo(boolean _force) {
        int fw_ver = 0, s_ver=0, w_ver=0;
        byte[] wifiMac=new byte[6];
        boolean has_wifi_mac = false;
        String new_serial = null;
        if(device != null) {
            new_serial = device.serialNumber;
            fw_ver = device.firmwareVersion;
            s_ver = device.sensorVersion;
            w_ver = device.wifiVersion;
            synchronized (device) {
                for (int i = 0; i < 6; i++)
                    wifiMac[i] = device.wifiMac[i];
                has_wifi_mac = device.hasWifiMac;
            }
        }

        boolean update_ui = _force;
        if ( !update_ui) {
            if (lastSerial == null || !lastSerial.equals(new_serial)
                    || lastFwVer != fw_ver
                    || lastSensorVer != s_ver
                    || lastWifiVer != w_ver)
                update_ui = true;
            if ( macKnown != has_wifi_mac)
                update_ui = true;
            else {
                for (int i = 0; i < 6; i++) {
                    if (wifiMac[i] != macAddress[i]) {
                        update_ui = true;
                        break;
                    }
                }
            }
        }
        if(update_ui){
            lastSerial = new_serial;
            lastFwVer = fw_ver;
            lastSensorVer = s_ver;
            lastWifiVer = w_ver;
            macKnown = has_wifi_mac;
            for (int i = 0; i < 6; i++)
                macAddress[i] = wifiMac[i];
            String str = getString(R.string.sn) + ": " + lastSerial +"\n";
            str += getString(R.string.fw_ver) +": "+ formatVersion(lastFwVer) + "\n";
            str += getString(R.string.sensor_ver) +": "+ formatVersion(lastSensorVer) + "\n";
            // Lite devices without Wi-Fi get no Wi-Fi version line. Clearing macKnown also leaves
            // out their MAC line.
            if ( !device.isLite() || device.isLiteWifi()) {
                str += getString(R.string.wifi_ver) + ": " + formatVersion(lastWifiVer) + "\n";
            }
            else {
                macKnown = false;
            }
            if ( macKnown) {
                // Bytes are formatted as unsigned two-digit hex and then uppercased, so {0x12,
                // 0xab, 0, 1, 2, 3} prints as "12:AB:00:01:02:03".
                str += getString(R.string.wifi_mac) + ": " + String.format("%1$02x:%2$02x:%3$02x:%4$02x:%5$02x:%6$02x",
                        macAddress[0], macAddress[1], macAddress[2], macAddress[3], macAddress[4], macAddress[5]).toUpperCase() + "\n";
            }
            str += "\n";
            str += getString(R.string.contact_info);
            deviceInfoText.setText(str);
        }
    }

    public View.OnClickListener checkUpdateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Non-Lite devices at or below firmware 0.2.99, as parsed by CommonUtils, get a
            // manual-update message instead of the firmware lookup.
            if(device.isNotLite() && device.firmwareVersion <= CommonUtils.parseVersion("0.2.99")) {
                String alertMsg = getString(R.string.dfu_update_manual);
                CommonUtils.showMessage(getActivity(), getString(R.string.app_name), alertMsg);
                return;
            }

            // First firmware item whose version range matches the device
            FirmwareItem fwItem = null;
            if (device != null) {
                for (FirmwareItem item : FirmwareItem.items) {
                    if (item.inVersionRange(device)) {
                        fwItem = item;
                        break;
                    }
                }
            }

            // One match in any series means an update is offered. The text then lists, per
            // component, the maxVersion of the last item in the device's own series that matches
            // the device's range: deviceType 2 labelled Device, 1 labelled Sensor, and 3 labelled
            // Wi-Fi. A component with no matching item in the device's series adds nothing to the
            // text.
            if(fwItem != null) {
                final StringBuilder sb = new StringBuilder(getString(R.string.has_new_firmware_update_prompt) + System.lineSeparator());
                sb.append(System.lineSeparator());

                String deviceVer = "";
                String sensorVer = "";
                String wifiVer = "";
                String series = "next";
                if (device.isLite()) {
                    series = "lite";
                }

                ArrayList<FirmwareItem> items = FirmwareItem.items;
                for (FirmwareItem item : items) {
                    if (!series.equalsIgnoreCase(item.series)) continue;
                    if (item.deviceType == 2 && item.inVersionRange(device)) {
                        deviceVer = "Device: " + CommonUtils.formatVersion(item.maxVersion) + System.lineSeparator();
                    }
                }

                // The Sensor line is listed only for non-Lite devices.
                if (device.isNotLite()) {
                    for (FirmwareItem item : items) {
                        if (!series.equalsIgnoreCase(item.series)) continue;
                        if (item.deviceType == 1 && item.inVersionRange(device)) {
                            sensorVer = "Sensor: " + CommonUtils.formatVersion(item.maxVersion) + System.lineSeparator();
                        }
                    }
                }

                // The Wi-Fi line is listed for non-Lite devices and for Lite Wi-Fi devices.
                if (device.isLiteWifi() || !device.isLite()) {
                    for (FirmwareItem item : items) {
                        if (!series.equalsIgnoreCase(item.series)) continue;
                        if (item.deviceType == 3 && item.inVersionRange(device)) {
                            wifiVer = "Wi-Fi: " + CommonUtils.formatVersion(item.maxVersion);
                        }
                    }
                }

                sb.append(deviceVer + sensorVer + wifiVer).append(System.lineSeparator());
                sb.append(CommonUtils.getStringRes(R.string.dfu_warning)).append(System.lineSeparator());
                sb.append(CommonUtils.getStringRes(R.string.go_close_to_device));

                CommonUtils.showConfirmDialog(getActivity(), getString(R.string.app_name), sb.toString(), new FirmwareUpdateShowTask(SettingsFragment.this), true);
                return;
            }

            // Reached when no firmware item's range matches the device.
            String alertMsg = getString(R.string.dfu_latest_version);
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.app_name))
                    .setMessage(alertMsg)
                    .setPositiveButton(getString(R.string.ok), new DismissDialogClickListener(SettingsFragment.this)).create().show();
        }
    };

    public RefreshTask controlModeListener =
            new RefreshTask(this) {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The switch is disabled while the view is being set up. Changes made in that
                    // window are ignored here.
                    if(!controlModeSwitch.isEnabled())
                        return;

                    controlModeBlocked = true;

                    // MqttService.skipUntilMillis is set 30 seconds ahead.
                    MqttService.skipUntilMillis = System.currentTimeMillis() + 30000;
                    Log.i(DeviceActivity.TAG,"@@C Send Toggle Control mode, cur mode="+
                            DeviceActivity.instance.device.isErvOn() +" switch to " + !DeviceActivity.instance.device.isErvOn());
                    Log.e(DeviceActivity.TAG, "@@C on resume change:"+ DeviceActivity.instance.device.getStatusDescription());
                    // Requests the opposite of the device's current mode rather than using
                    // isChecked. Both read the same flag, but the request follows the device.
                    DeviceActivity.instance.bleService.sendControlModeRequest(
                            DeviceActivity.instance.device,
                            DeviceActivity.instance.gatt,
                            DeviceActivity.instance.notifyCharacteristic,
                            DeviceActivity.instance.writeCharacteristic,
                            (byte)1,
                            !DeviceActivity.instance.device.isErvOn());
                    // When switching away from ERV mode, the local ctlMode, ervModelId and
                    // sensorCount are cleared before any reply, so updateTabsVisibility already
                    // reflects the new mode.
                    if( DeviceActivity.instance.device.isErvOn()) {
                        DeviceActivity.instance.device.ctlMode = 0;
                        DeviceActivity.instance.device.ervModelId = 0;
                        DeviceActivity.instance.device.sensorCount = 0;
                        Log.e(DeviceActivity.TAG, "@@C After set local erv:" + DeviceActivity.instance.device.getStatusDescription());
                    }
                    DeviceActivity.instance.updateTabsVisibility();

                    BleDeviceService.debugDiscovery = true;

                    // The overlay covers the screen during the switch. Two tasks that receive this
                    // listener are posted at 7 and 10 seconds.
                    showConnecting();
                    handler.postDelayed(new ResumeRunnable(SettingsFragment.this.controlModeListener), 7000);
                    handler.postDelayed(new HideConnectingRunnable(SettingsFragment.this.controlModeListener),10000);
                }
            };

    public CompoundButton.OnCheckedChangeListener lowLightListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Forwards the change to the controller for whichever switch fired, then keeps
                    // the two modes mutually exclusive. While one switch is checked, the other is
                    // hidden and its "disabled" note is shown instead.
                    synchronized (SettingsFragment.this.lowLightListener) {
                        // The cast needs control to be a LightController. A null control here
                        // would throw on the first setter call.
                        if(buttonView == lowLightSwitch)
                            ((LightController) control).setLowLight(isChecked);
                        else if (buttonView == nightModeSwitch )
                            ((LightController) control).setLight(true, !isChecked);
                        nightModeSwitch.setVisibility( lowLightSwitch.isChecked() ? View.GONE : View.VISIBLE );
                        nightModeDisableText.setVisibility( lowLightSwitch.isChecked() ? View.VISIBLE : View.GONE );
                        lowLightSwitch.setVisibility( nightModeSwitch.isChecked() ? View.GONE : View.VISIBLE );
                        lowLightDisableText.setVisibility( nightModeSwitch.isChecked() ? View.VISIBLE : View.GONE );

                        // If both switches end up checked, both are unchecked. Each setChecked
                        // re-enters this listener on the same thread (the monitor is reentrant),
                        // so each unchecking also makes its own controller call before the 100 ms
                        // follow-up task runs.
                        if( nightModeSwitch.isChecked() && lowLightSwitch.isChecked()) {
                            nightModeSwitch.setChecked(false);
                            lowLightSwitch.setChecked(false);
                            handler.postDelayed( new CheckedChangeTask( SettingsFragment.this.lowLightListener ), 100 );
                        }
                    }
                }
            };

    /**
     * Starts a unit request of type 2. The fragment state is set to SEND_REQ with the wanted unit,
     * the sending status is shown on the UI thread, and the 5-second timeout is restarted. The
     * request is sent only when a controller is attached.
     */
    public static void setTempUnitInF(SettingsFragment fragment, boolean isInF) {

        Log.d(TAG, "setTempUnitInF mTempInF= "+isInF);
        fragment.state = RequestState.SEND_REQ;
        fragment.settingItem = 2;
        fragment.tempInF = isInF;
        if(fragment.dialogView != null)
            fragment.activity.runOnUiThread( new SendingStatusTask( fragment ) );
        fragment.handler.removeCallbacks(fragment.statusTimeout);
        fragment.handler.postDelayed(fragment.statusTimeout, 5000);
        if(fragment.control != null) {
            LightController control = (LightController) fragment.control;
            // Locks the host activity while using its BLE handles. The host's pending status poll
            // is removed before the write.
            synchronized (control.activity) {
                DeviceActivity host = control.activity;
                if (host.bleService != null) {
                    host.handler.removeCallbacks(host.statusPollRunnable);
                    Log.d(DeviceActivity.TAG, "onTempDegreeUnitRequest bSet =true");
                    boolean ret = host.bleService.sendTempDegreeUnitRequest(host.device, host.gatt,
                            host.notifyCharacteristic, host.writeCharacteristic, (byte) 1, (byte) (isInF ? 1 : 0));
                    Log.d(DeviceActivity.TAG, "onTempDegreeUnitRequest ret=" + ret);
                    // The host's settingsFragment is moved to WAIT_RSP for item 2. If the send
                    // call returned false, it then gets a failed STATUS_UPDATE straight away.
                    host.settingsFragment.updateState(RequestState.WAIT_RSP, true, 2);
                    if (!ret)
                        host.settingsFragment.updateState(RequestState.STATUS_UPDATE, false, 2);
                } else {
                    // Without a BLE service, nothing is sent, and the host's settingsFragment gets
                    // a failed STATUS_UPDATE for item 2.
                    host.settingsFragment.updateState(RequestState.STATUS_UPDATE, false, 2);
                }
            }
        }
    }

    // Public method for host activity
    public void updateState(RequestState status, boolean bOK, int type) {
        // A status equal to the current state is ignored.
        synchronized (SettingsFragment.this) {
            if ( state == status)
                return;

            // The firmware-update button is refreshed on every status that passes that check.
            updateCheckUpdateButton();
            switch (status) {
                case START:
                    // START is accepted only while connecting. It forces an info refresh; from any
                    // other state it is only logged.
                    if ( state == RequestState.NONE || state == RequestState.BLE_CONNECTING ) {
                        updateDeviceInfo(true);
                        state = RequestState.START;
                    }
                    else {
                        Log.e(TAG, "!! wrong status, current:"+state+" new_status:START");
                    }
                    break;
                case BLE_CONNECTING:
                    state = RequestState.BLE_CONNECTING;
                    settingItem = 0;
                    showConnecting();
                    break;
                // SEND_REQ is set directly by setTempUnitInF, so it is a no-op here.
                case SEND_REQ:
                    break;
                case WAIT_RSP:
                    // WAIT_RSP is accepted only from SEND_REQ and only for the same setting item.
                    if ( state == RequestState.SEND_REQ) {
                        if ( settingItem == type ) {
                            state = RequestState.WAIT_RSP;
                            Log.d(TAG, "WAIT_RSP");
                        }
                        else
                            Log.e(TAG, "WAIT_RSP, wrong settingItem, mSettingItem:"+settingItem+" update settingItem:"+type);
                    }
                    else
                        Log.e(TAG, "!! wrong status, current:"+state+" new_status:WAIT_RSP");
                    break;
                case STATUS_UPDATE:
                    // A matching reply cancels the timeout and drops state back to BLE_CONNECTING.
                    // This skips the trailing refresh below, and the next STATUS_UPDATE then takes
                    // the else-if path to START. Trace: WAIT_RSP with item 2, a reply arrives,
                    // state becomes BLE_CONNECTING; another update arrives, state becomes START
                    // and the overlay hides.
                    if ( state == RequestState.WAIT_RSP && settingItem == type && type!=0) {
                        handler.removeCallbacks(statusTimeout);

                        state = RequestState.BLE_CONNECTING;

                        boolean current_value_bool;

                        if(settingItem == 1){
                            current_value_bool = device.isLightOn();
                            // A failure dialog is shown only if the send failed and the light
                            // still reads as on.
                            if (!bOK && current_value_bool) {
                                showSendFailDialog();
                            }
                            if(control != null)
                                ((LightController) control).setLight(false, false);
                        }

                        if (settingItem == 2) {
                            current_value_bool = device.unitOn;
                            // A failure dialog is shown only if the send failed and the device's
                            // unit still differs from the requested one.
                            if(!bOK && current_value_bool != tempInF)
                                showSendFailDialog();
                            if( control != null)
                                ((LightController) control).setLight(false, false);
                        }

                        settingItem = 0;
                    }
                    else if ( state == RequestState.BLE_CONNECTING ) {
                        state = RequestState.START;
                        //Refresh status
                        updateDeviceInfo(true);
                        hideConnecting();
                    }

                    // The light and night-mode switches are resynced only when no connection is
                    // pending.
                    if ( state != RequestState.BLE_CONNECTING) {
                        //Update UI if other state
                        updateDeviceInfo(false);
                        refreshControlModeSwitches();
                    }

                    break;
            }
        }
    }

    /**
     * Despite the name, this syncs the low-light and night-mode switches from the device. Their
     * listener is removed around setChecked so that no controller calls are sent. Night mode shows
     * as checked when the light is off.
     */
    public final void refreshControlModeSwitches()
    {
        Log.e(TAG, "@@C Control Mode = "+device.isErvOn() +" "+device.getStatusDescription());
        lowLightSwitch.setOnCheckedChangeListener(null);
        nightModeSwitch.setOnCheckedChangeListener(null);
        lowLightSwitch.setChecked(device.isLowLight());
        nightModeSwitch.setChecked(!device.isLightOn());
        lowLightSwitch.setOnCheckedChangeListener(lowLightListener);
        nightModeSwitch.setOnCheckedChangeListener(lowLightListener);
    }

    /**
     * Shows a title-only alert whose OK button simply closes it.
     */
    public final void showSendFailDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.cmd_send_fail)
                .setPositiveButton(R.string.ok, null).create().show();
    }

    public Runnable statusTimeout = new Runnable() {
        @Override
        public void run() {
            // Does nothing when the reply already arrived. Otherwise the pending item is settled
            // as a failure.
            if(state == RequestState.WAIT_RSP) {
                updateState( RequestState.STATUS_UPDATE, false, settingItem);
            }
        }
    };

    /**
     * Reads the device from DeviceActivity.instance rather than the fragment's own field. The
     * button is enabled at full opacity when any firmware item matches that device.
     */
    public final void updateCheckUpdateButton() {
        if ( checkUpdateButton == null)
            return;
        SensorDevice currentDevice = DeviceActivity.instance.device;
        // First firmware item whose version range matches the device
        FirmwareItem fwItem = null;
        if (currentDevice != null) {
            for (FirmwareItem item : FirmwareItem.items) {
                if (item.inVersionRange(currentDevice)) {
                    fwItem = item;
                    break;
                }
            }
        }

        if(fwItem != null){
            checkUpdateButton.setEnabled(true);
            checkUpdateButton.setAlpha(1.0f);
        }
    }
}
