/*
 * Shows one sensor's air-quality reading, Bluetooth and Wi-Fi signal and connection state, and
 * routes taps on its icons to the settings, Wi-Fi scan, unpair, engineering and history screens of
 * the hosting DeviceActivity. On view creation it binds to MqttService, which on connect is
 * cleared and given only this sensor plus dataListener, and a connecting dialog is shown. Each
 * data update reschedules dataCheckRunnable and hides the dialog. When data stops,
 * dataCheckRunnable shows the dialog again, and connectTimeoutRunnable later swaps it for a "no
 * signal" state. The flags hasRecentData, connectTimedOut and dialogPending are shared by these
 * runnables, setConnectionState and refreshUi, and most changes to them happen under the
 * fragment's lock.
 */
package com.cynorix.isd.uno_next;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ble.scan.SensorDevice;
import app.device.CommonUtils;
import app.device.LightController;
import app.device.SensorAdapter;
import app.device.SensorListener;
import app.device.SettingsFragment;
import app.device.UnpairClickListener;
import app.device.settings.FirmwareItem;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

// Shows the live data and connection state of one sensor
public class SensorFragment extends Fragment {

    public static final String TAG = SensorFragment.class.toString();
    // how long until we declare we aren't getting data anymore
    public static int dataTimeoutMs = 20000;
    /**
     * Upper bounds, inclusive, for the first three AQI bands. Any value above the last one falls
     * into the fourth band, so aqiColors and aqiLabels each hold one more entry than this array.
     */
    public static final int[] aqiThresholds = { 80, 100, 400 };
    public static final int[] aqiColors = { Color.rgb(147, 205, 10), Color.rgb(223, 175, 3), Color.rgb(208, 2, 27), Color.rgb(103, 58, 183) };
    public static final int[] aqiLabels = { R.string.good, R.string.moderate, R.string.unhealthy, R.string.very_unhealthy };
    /**
     * Stays 2, giving a two-column grid, only when the fragment has no arguments; onCreate
     * overwrites it whenever arguments exist.
     */
    public int columnCount = 2;
    public SensorDevice sensor;
    public boolean showEngIcon;
    /**
     * Expected to be a SensorListener: click handlers and onDeviceDataUpdated cast it to reach the
     * hosting DeviceActivity.
     */
    public SensorActions listener;
    public SensorAdapter adapter;
    public ImageView settingIcon, rssiIcon, bleIcon, bleRssiIcon, bondIcon, aqiImage;
    public RelativeLayout engIcon;
    public ImageView redDot;
    public TextView iaqText;
    public View connectDialog;
    public Activity activity;
    public ConnectionState connectionState;
    public Handler handler;

    public MqttService mqttService;
    public boolean hasRecentData;
    /**
     * Starts at 0, so until the first update the elapsed-time checks always see the data as stale.
     */
    public long lastDataTime = 0;
    /**
     * Set when connectTimeoutRunnable gives up, or when setConnectionState gets SENSOR_UPDATE
     * without data. While true, refreshUi shows "no signal" and the connecting dialog is not shown
     * again by setConnectionState or dataCheckRunnable.
     */
    public boolean connectTimedOut = false;
    /**
     * True between scheduling connectTimeoutRunnable and it running or being cancelled. It stops a
     * second showConnectDialog from pushing the deadline back, and refreshUi treats it like a
     * timeout.
     */
    public boolean dialogPending;
    public MqttService.DeviceListener dataListener = new MqttService.DeviceListener() {
        @Override
        public void onErvDataReceived(SensorDevice device, String error) {
            // Releases the device as soon as ERV data arrives, whether or not error is set.
            if (mqttService != null) {
                Log.e(TAG, "removeErvBleDevice");
                mqttService.releaseErvDevice(device);
            }
        }

        @Override
        public void onDeviceDataUpdated(SensorDevice device) {
            // Compares by reference, so updates for any other SensorDevice object are ignored even
            // if they describe the same hardware.
            if (device == sensor) {
                hasRecentData = true;
                lastDataTime = System.currentTimeMillis();
                connectTimedOut = false;
                if (handler != null) {
                    handler.removeCallbacks(dataCheckRunnable);
                    // Rearms the stale-data check 15000 ms after this packet, so the check only
                    // runs once packets stop arriving.
                    handler.postDelayed(dataCheckRunnable, 15000);
                }
                hideConnectDialog();
                if (listener != null) {
                    // Updates the host activity's tabs, firmware version check and mode label
                    // before the fragment's own views.
                    SensorListener deviceView = (SensorListener) listener;
                    deviceView.activity.updateTabsVisibility();
                    DeviceActivity.checkVersion(deviceView.activity);
                    deviceView.activity.updateModeLabel();
                }
                refreshUi();
            }
        }

        @Override
        public void onActionResponse(SensorDevice device, SensorDevice.HistoryData hist) {
            // release the device that was requesting history data
            if (mqttService != null) {
                mqttService.releaseActionDevice(device);
            }
        }

        @Override
        public void onActionReply(SensorDevice device, int action, int status) {
        }
    };
    public ServiceConnection serviceConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            MqttService.LocalBinder mLocalService = (MqttService.LocalBinder) service;
            mqttService = mLocalService.getService();
            // Clears whatever the service was tracking before adding this sensor, so only this
            // fragment's sensor is watched.
            mqttService.removeAllDevices();
            // observe the sensor object for data
            if (sensor != null) {
                // Marks the sensor as just seen and clears its Wi-Fi state, so old Wi-Fi readings
                // are not shown until new data arrives.
                sensor.lastSeenMillis = System.currentTimeMillis();
                Log.e("@@", "OnService COnnect reset wifi connection info!!");
                sensor.resetWifiStatus();// reset wifi connection status
                mqttService.addDevice(sensor);
            }
            // Registered after the device is added, so the first update for this sensor already
            // reaches dataListener.
            mqttService.addListener(dataListener);
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference stops the listener and onDestroyView() from calling a dead service; onCreateView()
            // binds again when it is null.
            mqttService = null;
        }
    };

    // serial number of the sensor last handed to the adapter
    public String lastSensorKey = null;

    /**
     * No-argument form used when the framework re-creates the fragment. activity is then filled in
     * by onAttach, and showEngIcon stays false.
     */
    public SensorFragment() {
        handler = new Handler(Looper.getMainLooper());
    }

    public SensorFragment(FragmentActivity context, boolean showEngIcon) {
        this.showEngIcon = showEngIcon;
        this.activity = context;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Walks the thresholds in order and uses the first band whose bound is at least aqi. For
     * example, aqi 95 fails 80, passes 100, and gets index 1 (moderate, amber); aqi 80 is still
     * good. Anything above 400 falls through to index 3. Static, taking the fragment explicitly,
     * so it can be called from refreshUi's inner Runnable.
     */
    public static void setAqiLevel(SensorFragment _this, int aqi) {
        for (int i = 0; i < aqiThresholds.length; ++i) {
            if (aqi <= aqiThresholds[i]) {
                _this.iaqText.setTextColor(aqiColors[i]);
                _this.iaqText.setText(aqiLabels[i]);
                return;
            }
        }
        // aqi is too high.
        _this.iaqText.setTextColor(aqiColors[aqiColors.length - 1]);
        _this.iaqText.setText(aqiLabels[aqiLabels.length - 1]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() holds the fragment arguments; "column-count" defaults to 0 when missing, which gives
        // the linear layout below.
        Bundle args = getArguments();
        if (args != null) {
            columnCount = args.getInt("column-count");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fills in the activity when the no-argument constructor was used. A value passed to the
        // two-argument constructor is kept.
        if (activity == null) {
            activity = getActivity();
        }
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        View view = inflater.inflate(R.layout.sensor_fragment, container, false);

        // Set the adapter
        RecyclerView rView = (RecyclerView) view.findViewById(R.id.list);
        if (columnCount <= 1) {
            rView.setLayoutManager(new LinearLayoutManager(activity));
        } else {
            rView.setLayoutManager(new GridLayoutManager(activity, columnCount));
        }
        adapter = new SensorAdapter(activity, new SensorAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int index) {
                // Every tap first checks Bluetooth readiness and asks the activity to enable it
                // instead of navigating.
                if (DeviceActivity.instance != null && !DeviceActivity.instance.isBleReady()) {
                    DeviceActivity.instance.ensureBluetooth();
                    return;
                }
                if (listener != null) {
                    if (sensor != null && sensor.isLite() && !sensor.isLiteWifi()) {
                        // block going to the sensor page for Lite connected by BLE only
                        return;
                    }
                    SensorListener sensorListener = (SensorListener) listener;
                    Log.d(DeviceActivity.TAG, "onSensorClicdked");
                    // Each branch opens the history chart for the tapped sensor type (the adapter
                    // passes the type); wifi-only mode first stops the polls and drops this page.
                    if (sensorListener.activity.device.getWifiRssi() == null) {
                        DeviceActivity.showHistoryChart(sensorListener.activity, index);
                    } else if (sensorListener.activity.device.isWifiOnlyMode()) {
                        sensorListener.activity.cancelPendingPolls();
                        sensorListener.activity.removeSensorFragment();
                        DeviceActivity.showHistoryChart(sensorListener.activity, index);
                    } else {
                        DeviceActivity.showHistoryChart(sensorListener.activity, index);
                    }
                }
            }
        }, R.layout.sensor_item);
        if (sensor != null) adapter.setSensorData(sensor);
        rView.setAdapter(adapter);

        connectDialog = view.findViewById(R.id.dialog);
        connectDialog.setClickable(true);

        settingIcon = (ImageView) view.findViewById(R.id.setting_icon);
        // Opens the settings screen. It stops the host's polls, removes this fragment, lazily
        // creates a SettingsFragment under the activity's lock and gives it a new LightController
        // and the current device in BLE_CONNECTING state. It then shows the settings fragment if
        // it is already current, or replaces the container content with it under tag "SETTING".
        // Light polling starts immediately unless the activity is paused.
        settingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DeviceActivity.instance != null && !DeviceActivity.instance.isBleReady()) {
                    DeviceActivity.instance.ensureBluetooth();
                    return;
                }
                if (listener != null) {
                    SensorListener sensorListener = (SensorListener) listener;
                    if (DeviceActivity.instance != null && !DeviceActivity.instance.isBleReady()) {
                        sensorListener.activity.ensureBluetooth();
                    } else {
                        sensorListener.activity.cancelPendingPolls();
                        sensorListener.activity.removeSensorFragment();
                        DeviceActivity deviceActivity = sensorListener.activity;
                        synchronized (deviceActivity) {
                            if (deviceActivity.settingsFragment == null) {
                                deviceActivity.settingsFragment = new SettingsFragment(deviceActivity);
                            }
                            SettingsFragment settings = deviceActivity.settingsFragment;
                            LightController controller = new LightController(deviceActivity);
                            synchronized (settings) {
                                settings.control = controller;
                            }
                            if (deviceActivity.settingsFragment != null) {
                                FragmentManager fragmentManager = deviceActivity.getSupportFragmentManager();
                                deviceActivity.settingsFragment.setDevice(deviceActivity.device);
                                deviceActivity.settingsFragment.updateState(SettingsFragment.RequestState.BLE_CONNECTING, true, 0);
                                FragmentTransaction transaction;
                                if (deviceActivity.settingsFragment == deviceActivity.currentFragment) {
                                    transaction = fragmentManager.beginTransaction();
                                    transaction.show(deviceActivity.settingsFragment);
                                } else {
                                    transaction = fragmentManager.beginTransaction();
                                    transaction.replace(R.id.fragment_container, deviceActivity.settingsFragment, "SETTING");
                                }
                                transaction.commit();
                                deviceActivity.currentFragment = deviceActivity.settingsFragment;
                            }
                        }
                        DeviceActivity current = sensorListener.activity;
                        if (!current.paused) {
                            current.handler.postDelayed(current.lightPollRunnable, 0);
                        }
                        sensorListener.activity.updateTabsVisibility();
                    }
                }
            }
        });
        rssiIcon = (ImageView) view.findViewById(R.id.rssi);
        // A Lite device without Wi-Fi only logs. Otherwise it switches to the Wi-Fi scan tab and
        // starts Wi-Fi polling every 5000 ms unless the activity is paused.
        rssiIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    SensorListener sensorListener = (SensorListener) listener;
                    if (sensorListener.activity.device.isLite()
                            && !sensorListener.activity.device.isLiteWifi()) {
                        // block wifi function under ble only mode
                        Log.i(DeviceActivity.TAG, "Block wifi button in Lite no Wifi");
                    } else {
                        if (DeviceActivity.instance != null && !DeviceActivity.instance.isBleReady()) {
                            sensorListener.activity.ensureBluetooth();
                        } else {
                            sensorListener.activity.cancelPendingPolls();
                            sensorListener.activity.removeSensorFragment();
                            sensorListener.activity.showWifiScanTab();
                            DeviceActivity deviceActivity = sensorListener.activity;
                            if (!deviceActivity.paused) {
                                deviceActivity.pollIntervalMs = 5000;
                                deviceActivity.handler.postDelayed(deviceActivity.wifiPollRunnable, 0);
                            }
                            sensorListener.activity.updateTabsVisibility();
                        }
                    }
                }
            }
        });
        bleIcon = (ImageView) view.findViewById(R.id.ble);
        bleRssiIcon = (ImageView) view.findViewById(R.id.ble_rssi);

        bondIcon = (ImageView) view.findViewById(R.id.bond_icon);
        bondIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    SensorListener sensorListener = (SensorListener) listener;
                    if (DeviceActivity.instance != null && !DeviceActivity.instance.isBleReady()) {
                        sensorListener.activity.ensureBluetooth();
                    } else {
                        // Asks for confirmation before unpairing. Only the OK button runs
                        // UnpairClickListener, and Cancel just dismisses the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(sensorListener.activity);
                        builder.setTitle(R.string.unbind_the_device_title);
                        builder.setMessage(R.string.unbind_the_device_message);
                        builder.setPositiveButton(R.string.ok, new UnpairClickListener(sensorListener));
                        builder.setNegativeButton(R.string.cancel, null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        // Buttons are coloured after show(), because AlertDialog.getButton returns
                        // the buttons only once the dialog has been created and shown.
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(sensorListener.activity.getColor(R.color.dialog_red));
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(sensorListener.activity.getColor(R.color.dialog_blue));
                    }
                }
            }
        });

        aqiImage = (ImageView) view.findViewById(R.id.image_aqi);
        iaqText = (TextView) view.findViewById(R.id.iaq_text);
        iaqText.setAllCaps(true);
        engIcon = (RelativeLayout) view.findViewById(R.id.eng_icon);
        // The engineering icon is wired only when requested at construction. It also requires
        // engineering mode, a BLE service and a device in the activity, and does nothing if the
        // engineering fragment is already current.
        if (showEngIcon) {
            engIcon.setVisibility(View.VISIBLE);
            engIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        DeviceActivity deviceActivity = ((SensorListener) listener).activity;
                        if (deviceActivity.engineeringMode && deviceActivity.bleService != null
                                && deviceActivity.device != null && deviceActivity.engModeFragment != deviceActivity.currentFragment) {
                            deviceActivity.cancelPendingPolls();
                            deviceActivity.removeSensorFragment();
                            deviceActivity.showEngModeFragment();
                            if (!deviceActivity.paused) {
                                deviceActivity.handler.postDelayed(deviceActivity.deviceInfoPollRunnable, 0);
                            }
                        }
                    }
                }
            });
        } else {
            engIcon.setVisibility(View.GONE);
        }
        redDot = view.findViewById(R.id.ivRedDot);

        if (sensor != null) refreshUi();

        // Cleared on every new view, so setConnectionState re-evaluates recency from lastDataTime
        // instead of trusting a previous view's flag.
        hasRecentData = false;

        // bind to the MQTT service ie connect to it
        if (mqttService == null) {
            // bind to the service, this should create it as well if necessary
            Intent intent = new Intent(activity, MqttService.class);
            activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Reset before showing the dialog so a fresh 16000 ms timeout is always scheduled for a
        // new view, even if a previous view left the flag set.
        dialogPending = false;
        // show the connecting dialog until data arrives
        showConnectDialog();

        return view;
    }

    @Override
    public void onDestroy() {
        // Dropping the sensor makes refreshUi, updateRedDot and the timeout runnable skip their
        // sensor work if they run after destruction.
        sensor = null;

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mqttService != null) {
            // unregister listeners 
            mqttService.removeListener(dataListener);
        }
        listener = null;
        adapter.listener = null;
        // The adapter's preference listener is unregistered before the adapter is dropped, so
        // preference changes stop reaching it.
        SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = adapter.prefListener;
        if (preferenceListener != null) {
            adapter.prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        }
        adapter = null;
        // Unbinding pairs with the bind in onCreateView(); the pending data check is cancelled so it does not
        // run after teardown.
        if (activity != null)
            activity.unbindService(serviceConnection);
        mqttService = null;
        if (handler != null)
            handler.removeCallbacks(dataCheckRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateRedDot();
    }

    public Runnable dataCheckRunnable = new Runnable() {
        public void run() {
            // Locks on the fragment, matching the synchronized show/hide methods and
            // setConnectionState, so the timeout flags are not changed halfway through a check.
            // isAdded() gates the work so nothing touches views once the fragment is gone.
            synchronized (SensorFragment.this) {
                if (isAdded()) {
                    // Only checks staleness while still connecting and not already timed out; in
                    // other states it just refreshes the views.
                    if (connectionState == ConnectionState.BLE_CONNECTING && !connectTimedOut) {
                        long current = System.currentTimeMillis();
                        // With dataTimeoutMs at 20000, data last seen at t=0 counts as stale on
                        // the first check after t=20000. The check is rearmed every 15000 ms by
                        // onDataReceived and by itself while data is still fresh, so in practice
                        // the dialog returns about 30 s after the last packet.
                        if ((current - lastDataTime) > dataTimeoutMs) {
                            // no data for too long: assume we aren't connected
                            hasRecentData = false;
                            Log.e(TAG, "Show Connecting Dialog by data check runnable");
                            showConnectDialog();
                        } else if (handler != null) {
                            // Re-posts itself only while data is fresh. Once stale it stops and
                            // leaves the next step to the connect timeout scheduled by
                            // showConnectDialog.
                            handler.postDelayed(this, 15000);
                        }
                    }
                    refreshUi();
                }
            }
        }
    };
    // hides the connecting dialog and shows no signal when no data arrived in time
    public Runnable connectTimeoutRunnable = new Runnable() {
        public void run() {
            synchronized (SensorFragment.this) {
                // Cleared whether or not it acts, so a later showConnectDialog can schedule a new
                // timeout.
                dialogPending = false;
                // Acts only if no data came in the 16000 ms since the dialog was shown and the
                // state is still BLE_CONNECTING. A SENSOR_UPDATE in between leaves everything as
                // is.
                if (!hasRecentData && connectionState == ConnectionState.BLE_CONNECTING) {
                    hideConnectDialog();
                    connectTimedOut = true;
                    // we have waited too long
                    if (sensor != null)
                        synchronized (sensor) {
                            // Marks the sensor as having no data while holding its own lock.
                            sensor.dataReceived = false;
                        }
                    refreshUi(); // update ui as no signal
                }
            }
        }
    };

    public synchronized void showConnectDialog() {
        // With Bluetooth not ready the dialog is hidden instead, so the user is not left waiting
        // on a connection that cannot start.
        if (DeviceActivity.instance != null && !DeviceActivity.instance.isBleReady()) {
            hideConnectDialog();
            return;
        }
        if (sensor != null) {
            sensor.lastSeenMillis = System.currentTimeMillis();
            Log.e("@@", "show connect dialog!! clean the wifi connect info");
            sensor.resetWifiStatus(); // reset wifi connection status
        }
        // Visibility changes are posted to the UI thread because callers include service callbacks
        // and handler runnables.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connectDialog != null) connectDialog.setVisibility(View.VISIBLE);
            }
        });

        // give up waiting for data after 16 seconds
        if (handler == null) {
            // This fallback uses the calling thread's looper. That looper is null if the caller
            // has none, so the handler is normally created on the main looper in the constructors,
            // onAttach() or onCreateView().
            handler = new Handler(Looper.myLooper());
        }

        // Only the first call while a timeout is pending schedules it. For example, a call at t=0
        // and another at t=10000 still time out at t=16000.
        if (!dialogPending) {
            dialogPending = true;
            handler.removeCallbacks(connectTimeoutRunnable);
            handler.postDelayed(connectTimeoutRunnable, 16000);
        }
    }

    public synchronized void hideConnectDialog() {
        // dialogPending is cleared only when a handler exists to cancel the timeout, keeping the
        // flag in step with whether connectTimeoutRunnable can still run.
        if (handler != null) {
            dialogPending = false;
            handler.removeCallbacks(connectTimeoutRunnable);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connectDialog != null) connectDialog.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the red dot only when the sensor's firmware falls in the range of some FirmwareItem
     * and auto-update is enabled for its serial number. Non-Lite sensors at or below version
     * 0.2.99 never get it.
     */
    public void updateRedDot() {
        if (redDot != null) {
            if (sensor == null) {
                redDot.setVisibility(View.GONE);
                return;
            } else if (sensor.isNotLite() && sensor.firmwareVersion <= CommonUtils.parseVersion("0.2.99")) {
                redDot.setVisibility(View.GONE);
                return;
            }
            boolean isVersionOnRange = false;
            FirmwareItem firmwareItem = null;

            // Takes the first FirmwareItem whose range contains the sensor; order in
            // FirmwareItem.items decides ties.
            for (FirmwareItem item : FirmwareItem.items) {

                if (item.inVersionRange(sensor)) {
                    firmwareItem = item;
                    break;
                }
            }

            if (firmwareItem != null) {
                isVersionOnRange = true;
            }

            boolean isEnable = false;
            if (isVersionOnRange) {
                FragmentActivity context = getActivity();
                String serialNum = sensor.serialNumber;
                boolean nonExist = true;
                if (serialNum != null) {
                    // The value -1 is passed as the default, so a missing preference reads as -1.
                    // That case stores 1 for non-empty serials and counts as enabled, 1 counts as
                    // enabled, and any other stored value leaves nonExist true, so the dot stays
                    // hidden. A null serial also leaves it hidden.
                    switch (CommonUtils.getIntPref(context, "AUTO_UPDATE_PREFIX_" + serialNum, -1)) {
                        case -1: {
                            // default value
                            nonExist = false;
                            if (serialNum.length() > 0) {
                                // commit() writes synchronously, so the stored 1 is visible to the
                                // next updateRedDot call.
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("AUTO_UPDATE_PREFIX_" + serialNum, 1).commit();
                            }
                            break;
                        }
                        case 1: {
                            nonExist = false;
                            break;
                        }
                    }
                }
                isEnable = !nonExist;
            }
            if (isVersionOnRange && isEnable) {
                // A firmware version of 0 returns without changing visibility, so the dot keeps
                // whatever state it had before.
                if (sensor.firmwareVersion == 0) return;
                redDot.setVisibility(View.VISIBLE);
            } else {
                redDot.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SENSOR_UPDATE always hides the dialog and marks a timeout exactly when no data was received,
     * so refreshUi shows "no signal" for it. Any other state hides the dialog if data arrived
     * within dataTimeoutMs. For example, data 5000 ms ago hides it, and lastDataTime 0 never does.
     * The dialog is shown when there is neither recent data nor a timeout.
     */
    synchronized public void setConnectionState(ConnectionState state, boolean dataReceived) {
        connectionState = state;
        if (connectionState == ConnectionState.SENSOR_UPDATE) {
            connectTimedOut = !dataReceived;
            hideConnectDialog();
        } else {
            long now = System.currentTimeMillis();
            if (now - lastDataTime < dataTimeoutMs) {
                // we have recent data, no need to show the Connecting dialog
                hasRecentData = true;
                hideConnectDialog();
            }
            // hasRecentData is not reset in this branch, so once set it keeps the dialog hidden
            // until dataCheckRunnable or onCreateView() clears it.
            if (!hasRecentData && !connectTimedOut) {
                Log.e(TAG, "show connect by update status");
                showConnectDialog();
            }
        }

        // Both branches end by redrawing the views and re-checking the firmware dot for the new
        // state.
        refreshUi();
        updateRedDot();
    }

    public final void refreshUi() {

        // Everything runs on the UI thread. lastSeenMillis is refreshed even when the fragment is
        // not added, but view work happens only while it is.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (sensor != null) {
                        // update the last seen time when refreshing
                        sensor.lastSeenMillis = System.currentTimeMillis();
                        if (isAdded()) {
                            settingIcon.setVisibility(View.VISIBLE);
                            if (showEngIcon)
                                ((RelativeLayout.LayoutParams) engIcon.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            int outdoorAqi = sensor.aqi;
                            // A pending connect dialog or a timeout both replace the reading with
                            // the red "no signal" image and the third AQI colour.
                            if (!connectTimedOut && !dialogPending) {
                                aqiImage.setImageResource(R.drawable.aqi_levels);
                                // The raw AQI becomes the drawable level, so the level-list image
                                // picks its band from the same number the text uses.
                                aqiImage.setImageLevel(outdoorAqi);
                                setAqiLevel(SensorFragment.this, outdoorAqi);
                            } else {
                                aqiImage.setImageResource(R.drawable.aqi_red);
                                iaqText.setTextColor(aqiColors[2]);
                                iaqText.setText(R.string.no_signal);
                            }

                            int blePositive100Level = 0;
                            if (connectionState == ConnectionState.BLE_CONNECTING) {
                                bleIcon.setImageResource(R.drawable.bluetooth_deactive);

                            } else {
                                bleIcon.setImageResource(R.drawable.bluetooth_active);
                                // Shifts RSSI into a non-negative image level. For example, -60
                                // dBm gives 140. While connecting the level stays 0.
                                blePositive100Level = sensor.rssi + 200;
                            }
                            bleRssiIcon.setImageLevel(blePositive100Level);

                            // No Wi-Fi RSSI shows the empty Wi-Fi icon. An RSSI in wifi-only mode
                            // shows bars at rssi + 200 (-70 gives 130), and an RSSI otherwise
                            // shows the Wi-Fi error icon.
                            Integer wifiRssi = sensor.getWifiRssi();
                            final boolean isLiteConnected = sensor.isWifiOnlyMode();
                            if (wifiRssi == null) {
                                rssiIcon.setImageResource(R.drawable.wifi_0);
                            } else {
                                if (isLiteConnected) { // show signal icon for lite wifi mode
                                    rssiIcon.setImageResource(R.drawable.ic_rssi_bar);
                                    rssiIcon.setImageLevel((int) (wifiRssi + 200));
                                } else {
                                    rssiIcon.setImageResource(R.drawable.wifi_error);
                                }
                            }


                            // Key such as "ABC123/7", combining serial number and sensor mask.
                            String modelName = sensor.serialNumber + "/" + sensor.sensorMask;
                            // The adapter gets the sensor again only when the serial number or
                            // the sensor mask changes (device info can bring the mask of a sensor
                            // whose serial was known). The same sensor only triggers the redraw below.
                            boolean isNewSensor = (lastSensorKey == null || !lastSensorKey.equals(modelName));
                            if (isNewSensor) {
                                adapter.setSensorData(sensor);
                                lastSensorKey = modelName;
                            }

                            // Redraws the list on every refresh, so values that changed inside the
                            // same sensor object appear without calling setSensorData again.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

            }
        });


    }

    /**
     * BLE_CONNECTING means waiting for the sensor, and it drives the dialog and timeout logic.
     * SENSOR_UPDATE means data is flowing and hides the dialog.
     */
    public enum ConnectionState {
        BLE_CONNECTING,
        SENSOR_UPDATE
    }

    public interface SensorActions {
    }

    /**
     * The object passed here must also be a SensorListener, because the casts elsewhere in this
     * class assume it.
     */
    public void setListener(SensorActions listener) {
        this.listener = listener;
    }

}
