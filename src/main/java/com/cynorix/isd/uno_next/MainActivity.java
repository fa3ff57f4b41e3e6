/*
 * Hosts the device list screen. It binds a BLE scanning service and an MQTT service, merges scan
 * results and MQTT updates into the shared devices list and its address map, and pushes row
 * changes to the RecyclerView adapter on the UI thread. Scans start through scanRunnable, posted
 * on handler, after checks for BLE permissions and an enabled Bluetooth adapter. setupDeviceList
 * runs once the BLE service connects, or on resume when it is already bound, and refreshDeviceList
 * rebuilds the list from SpeedScanHelper's feed, keeping only monitored devices. The paused flag,
 * set in onPause and cleared in onResume, gates the posted scan restarts, while row actions and
 * menus open device, mesh and settings screens.
 */
package com.cynorix.isd.uno_next;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cynorix.isd.uno_next.mesh.MeshAddConnectActivity;
import com.cynorix.isd.uno_next.mesh.MeshManageActivity;

import app.device.CommonUtils;
import app.device.DismissClickListener;
import app.device.ListInsertRunnable;
import app.device.ListUpdateRunnable;
import app.device.LoadingClickListener;
import app.device.OkButtonTextWatcher;
import app.device.OpenMeshRunnable;
import app.device.RenameClickListener;
import app.device.ToggleViewRunnable;
import app.device.list.DeviceAdapter;
import app.mesh.ble.MeshHelper;
import app.ble.scan.SensorDevice;
import app.ble.scan.SpeedScanHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as SpeedScanHelper's second listener once the BLE service connects, so the
 * ScanListener callbacks such as onScanRefresh reach this activity.
 */
public class
MainActivity extends AppCompatActivity implements SpeedScanHelper.ScanListener {
    public static final String TAG = MainActivity.class.getName();
    /**
     * Request code sent with ACTION_REQUEST_ENABLE and matched again in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    public RecyclerView deviceList;
    public SwipeRefreshLayout refreshLayout;

    public LinearLayoutManager layoutManager;
    public DeviceAdapter adapter;
    public Handler handler;
    public BluetoothAdapter bluetoothAdapter;
    public BleDeviceService bleService;

    public ImageView reloadButton;
    public ProgressBar loadingBar;
    /**
     * Counts taps on the device list title; only the fifth tap turns on CommonUtils.dialogShown,
     * which adds the engineering extra in openDeviceActivity and the build suffix in the version
     * title.
     */
    public int tapCount = 0;
    /**
     * Time of the last accepted reload click, used for the 2000 ms debounce.
     */
    public long lastReloadTime = 0;

    /**
     * Starts a BLE scan through the service; posted on handler by the reload button, RefreshTask
     * and restartScan. It stops early when paused, when BLE permissions are missing (showing the
     * location dialog) or when Bluetooth is off (asking to enable it).
     */
    public Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            if (paused)
                return;

            if (bleService != null) {
                Log.d(TAG, "scanRunnable:");
                // Stamped before the permission and Bluetooth checks, so the time moves even when
                // no scan starts.
                lastScanTime = System.currentTimeMillis();

                if (!CommonUtils.hasBlePermissions(MainActivity.this)) {
                    showLocationDialog();
                    return;
                }
                if (!bluetoothAdapter.isEnabled()) {
                    Log.i(TAG, "is REQUEST_ENABLE_BT by scanRunnable");
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent,
                            REQUEST_ENABLE_BT);
                    // RSSI stays hidden until a later pass finds Bluetooth enabled and sets it
                    // true again.
                    adapter.rssiVisible = false;
                    return;
                }
                adapter.rssiVisible = true;
                if (bleService != null) {
                    bleService.addListener(bleCallback);
                    // Refreshed right before startScan, so devices reported by this scan get this
                    // stamp in onScanProgress.
                    lastScanTime = System.currentTimeMillis();
                    bleService.startScan();
                }
            }
        }
    };

    /**
     * Static, so the chosen layout outlives one activity object; onCreate reloads it from the
     * inverted is_list_mode preference.
     */
    public static boolean cardMode = true;
    public MenuItem cardModeItem;
    public MenuItem listModeItem;

    /**
     * Rows shown by the adapter; each write in this class happens under the MainActivity.this
     * monitor, in refreshDeviceList, bleCallback and mqttCallback.
     */
    public final List<SensorDevice> devices = new ArrayList<>();
    /**
     * Fast lookup: address → device object.
     * Kept in sync with {@link #devices}.
     */
    public final Map<String, SensorDevice> deviceById =
            new HashMap<>();
    /**
     * 0 for Celsius and 1 for Fahrenheit; onCreate forces any other stored value to 0.
     */
    public int tempUnit;

    // Blue Tooth Listener
    public ServiceConnection bleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for the in-process binder returned by BleDeviceService.
            BleDeviceService.LocalBinder binder = (BleDeviceService.LocalBinder) service;
            bleService = binder.getService();
            // Cross-wire SpeedScanHelper second listener
            SpeedScanHelper.instance.secondListener = MainActivity.this;
            // setupDeviceList needs bleService to create the adapter, so the list is built here
            // rather than in onCreate.
            setupDeviceList();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is cleared; onResume sees null and binds again.
            bleService = null;
        }
    };

    // MQTT
    public MqttService mqttService;
    /**
     * On connect, replaces the MQTT service's device set with the monitored devices that have a
     * serial number, then subscribes mqttCallback.
     */
    public ServiceConnection mqttConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                MqttService.LocalBinder binder = (MqttService.LocalBinder) service;

                // The monitor here is this ServiceConnection object itself, while the list
                // callbacks lock MainActivity.this instead.
                synchronized (this) {
                    mqttService = binder.getService();
                    int deviceSize = devices.size();
                    // Cleared first so a reconnect does not keep devices from an earlier list.
                    mqttService.removeAllDevices();

                    for (int i = 0; i < deviceSize; i++) {
                        SensorDevice device = devices.get(i);
                        if (device != null && device.serialNumber != null &&
                                device.monitoring) {
                            mqttService.addDevice(device);
                        }
                    }

                    mqttService.addListener(mqttCallback);
                }
            } catch (Exception e) {
                Log.e(TAG, "MQTT Service connect fail", e);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mqttService = null;
        }
    };
    /**
     * The list's row-action handler; the row click listeners call onDeviceAction, and outer is the
     * activity that the handler's runnables start screens from.
     */
    public abstract class DeviceActionCallback implements DeviceAdapter.ActionListener {
        public final MainActivity outer = MainActivity.this;
    }

    /**
     * Reruns the list refresh and the scan, as the reload button does, unless the activity is
     * paused.
     */
    public static class RefreshTask implements Runnable {
        public final MainActivity activity;

        public RefreshTask(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            if (!activity.paused) {
                activity.refreshDeviceList();
                if (activity.adapter != null) {
                    activity.adapter.notifyDataSetChanged();
                }
                // Posted rather than run, so the scan executes on handler's looper after this task
                // returns.
                activity.handler.post(activity.scanRunnable);
            }
        }
    }

    /**
     * Builds a new adapter and its row-action handler when bleService is set, then checks
     * permissions and Bluetooth and starts a scan. Each call replaces the adapter with a new one
     * over the same devices list.
     */
    private void setupDeviceList() {
        // Without BLE hardware the dialog's OK finishes the activity, and nothing else in this
        // method runs.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.sym_def_app_icon);
            builder.setTitle(R.string.ble_not_supported);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                MainActivity.this.finish();
            });
            builder.show();
            return;
        }
        if (bleService != null) {
            bleService.addListener(bleCallback);
            // Service-side devices are dropped before refreshDeviceList rebuilds the list from
            // SpeedScanHelper's feed.
            bleService.clearDevices();
            adapter = new DeviceAdapter(this, devices, cardMode);

            // Only tempUnit 1 means Fahrenheit; 0 shows Celsius.
            boolean fahrenheit = tempUnit == 1;
            if (adapter.useFahrenheit != fahrenheit) {
                adapter.useFahrenheit = fahrenheit;
                adapter.notifyDataSetChanged();
            }

            refreshDeviceList();
            // Each tap re-checks permissions and Bluetooth first, then picks by action type; WIFI,
            // ERV and BIND may fall out of the switch into a confirmation dialog whose OK runs
            // okListener, while the other cases act or return directly.
            adapter.listener = new DeviceActionCallback() {
                @Override
                public void onDeviceAction(SensorDevice device, DeviceAdapter.ActionType action) {
                    if (!CommonUtils.hasBlePermissions(MainActivity.this)) {
                        showLocationDialog();
                        return;
                    }
                    if (!bluetoothAdapter.isEnabled()) {
                        Log.i(TAG, "is REQUEST_ENABLE_BT Send from item click");
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                        return;
                    }

                    // Confirmation dialogs share the buttons set up after the switch
                    AlertDialog.Builder confirmBuilder;
                    DialogInterface.OnClickListener okListener;
                    switch (action) {
                        case SENSOR:
                            openDeviceActivity(device, null);
                            return;
                        case WIFI:
                            // Lite models without Wi-Fi support ignore the WIFI action.
                            if (device.isLite() &&
                                    !device.isLiteWifi()) {
                                Log.i(TAG, "Block device for lite no wifi");
                                return;
                            }
                            // Monitored devices open straight into WIFI mode; unmonitored ones
                            // need a bind confirmation first.
                            if (device.monitoring) {
                                openDeviceActivity(device, "WIFI");
                                return;
                            }
                            confirmBuilder = new AlertDialog.Builder(MainActivity.this);
                            confirmBuilder.setTitle(R.string.bind_device);
                            confirmBuilder.setMessage(R.string.wifi_bind_confirm_message);
                            okListener = (dialog, id) -> {
                                // User clicked OK button
                                openDeviceActivity(device,
                                        "WIFI");
                            };
                            break;
                        case ERV: {
                            // A sensorCount of zero or less shows an informational dialog instead
                            // of the ERV screen.
                            if (device.sensorCount <= 0) {
                                AlertDialog.Builder noErvBuilder = new AlertDialog.Builder(MainActivity.this);
                                noErvBuilder.setTitle(R.string.no_erv_connected);
                                noErvBuilder.setMessage(R.string.no_erv_connected_message);
                                noErvBuilder.setPositiveButton(R.string.ok, null);
                                AlertDialog noErvDialog = noErvBuilder.create();
                                noErvDialog.show();
                                noErvDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                        .setTextColor(getColor(R.color.dialog_blue));
                                return;
                            }
                            if (device.monitoring) {
                                openDeviceActivity(device,
                                        "ERV");
                                return;
                            }
                            confirmBuilder = new AlertDialog.Builder(MainActivity.this);
                            confirmBuilder.setTitle(R.string.bind_device);
                            confirmBuilder.setMessage(R.string.erv_bind_confirm_message);
                            okListener = (dialog, id) ->
                            {
                                openDeviceActivity(device,
                                        "ERV");
                            };
                            break;
                        }

                        case BIND:
                            // BIND is inverted: an unmonitored device opens the binding flow
                            // directly, a monitored one asks to unbind.
                            if (!device.monitoring) {
                                openDeviceActivity(device,
                                        "BIND");
                                return;
                            }
                            confirmBuilder = new AlertDialog.Builder(MainActivity.this);
                            confirmBuilder.setTitle(R.string.unbind_the_device_title);
                            confirmBuilder.setMessage(R.string.unbind_the_device_message);
                            okListener = (dialog, id) ->
                            {
                                // Read once into a local, so the null check and the calls use the
                                // same reference even if the connection drops meanwhile.
                                BleDeviceService service = bleService;
                                if (service != null) {
                                    service.removeDevice(device);
                                    // Passing the adapter's current state makes restartScan
                                    // rebuild the list and set RSSI visibility to match.
                                    restartScan(bluetoothAdapter.isEnabled());
                                }

                            };
                            break;
                        case RENAME:
                            showRenameDialog(device);
                            return;

                        case MESH: {
                            Activity currentActivity =
                                    MeshHelper.currentActivity;
                            // A device that advertises the mesh proxy service but whose serial
                            // number MeshHelper has no node for gets a reset prompt running
                            // OpenMeshRunnable; all others open MeshAddConnectActivity.
                            if (!MeshHelper.hasNode(device.serialNumber) &&
                                    MeshHelper.isMeshProxyService(device.scanResult))
                            {
                                CommonUtils.showResetDialog(MainActivity.this,
                                        MainActivity.this.getString(R.string.mesh_cannot_select),
                                        new OpenMeshRunnable(this, device));
                            } else {
                                // Scanning stops and its state resets before the next screen takes
                                // over, as openDeviceActivity also does.
                                SpeedScanHelper.instance.stopScan();
                                SpeedScanHelper.instance.resetState(true);
                                // The target device and the cleared rebind fields go to
                                // MeshAddConnectActivity through its static fields, not intent
                                // extras.
                                MeshAddConnectActivity.bleDevice2 = device;
                                MeshAddConnectActivity.rebindPending = false;
                                MeshAddConnectActivity.pendingTask = null;
                                MeshAddConnectActivity.onComplete = null;
                                Intent intent2 = new Intent(MainActivity.this,
                                        MeshAddConnectActivity.class);
                                MainActivity.this.startActivity(intent2);
                            }
                            return;
                        }
                        default:
                            return;
                    }

                    // Reached only from WIFI, ERV and BIND, the cases that leave both
                    // confirmBuilder and okListener set.
                    confirmBuilder.setPositiveButton(R.string.ok, okListener);
                    confirmBuilder.setNegativeButton(R.string.cancel, null);
                    AlertDialog confirmDialog = confirmBuilder.create();
                    confirmDialog.show();
                    // AlertDialog buttons exist only once the dialog is shown, so the colours are
                    // applied after show.
                    confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                            .setTextColor(getColor(R.color.dialog_red));
                    confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setTextColor(getColor(R.color.dialog_blue));
                }
            };

            deviceList.setAdapter(adapter);

        }

        // Without BLE permissions the app settings screen opens instead of a scan.
        if (!
                CommonUtils.hasBlePermissions(MainActivity.this)) {
            CommonUtils.openAppSettings(MainActivity.this);
            adapter.rssiVisible = false;
            return;
        }
        // With Bluetooth on, the scan starts right away, without the paused check that
        // scanRunnable makes.
        if (bluetoothAdapter.isEnabled()) {
            adapter.rssiVisible = true;
            if (bleService != null) {
                bleService.addListener(bleCallback);
                lastScanTime = System.currentTimeMillis();
                bleService.startScan();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            Log.i(TAG, "REQUEST_ENABLE_BT by init()");
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent,
                    REQUEST_ENABLE_BT);
            adapter.rssiVisible = false;
            return;
        }
    }

    /**
     * Prompts for a new name, prefilled with the custom name when the device is monitored and has
     * one, otherwise with the serial number. RenameClickListener saves it, and OkButtonTextWatcher
     * receives the dialog, which exists only after create.
     */
    private void showRenameDialog(SensorDevice device) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.rename_device);
        builder.setMessage(R.string.inpute_device_name);
        EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        String customName = device.deviceName;
        editText.setText(!device.monitoring || TextUtils.isEmpty(customName) ? device.serialNumber : customName);
        // Names are capped at 16 characters as typed.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        editText.setTextAppearance(R.style.TextView_textAppearance);
        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // 20dp side margins
        float margin = 20;
        // 20 dp turned into pixels with the system display density; at density 2.0 each side
        // margin is 40 px.
        params.setMargins((int) (Resources.getSystem().getDisplayMetrics().density * margin), 0,
                (int) (margin * Resources.getSystem().getDisplayMetrics().density), 0);
        layout.addView(editText, params);
        builder.setView(layout);
        builder.setPositiveButton(R.string.save, new RenameClickListener(this, editText, device));
        builder.setNegativeButton(R.string.cancel, new DismissClickListener(this));
        AlertDialog dialog = builder.create();
        editText.addTextChangedListener(new OkButtonTextWatcher(this, dialog));
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor(R.color.dialog_red));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.dialog_blue));
    }

    /**
     * Stops scanning and hands the device to DeviceActivity through bleService.pendingDevice plus
     * its address. SHOW_BINDING is true for unmonitored devices, IS_ENGINEERING_MOD is added only
     * after the five-tap unlock, and START_MODE only for a non-null type such as WIFI, ERV or
     * BIND.
     */
    private void openDeviceActivity(SensorDevice device,
                                    String type) {
        SpeedScanHelper.instance.stopScan();
        SpeedScanHelper.instance.resetState(true);
        bleService.pendingDevice = device;
        Intent intent = new Intent(getApplicationContext(),
                DeviceActivity.class);
        intent.putExtra("DEVICE_ADDRESS",
                device.getAddress());
        intent.putExtra("SHOW_BINDING",
                !device.monitoring);
        if (CommonUtils.dialogShown) {
            intent.putExtra("IS_ENGINEERING_MOD", true);
        }
        if (type != null) {
            intent.putExtra("START_MODE", type);
        }
        startActivity(intent);
    }
    /**
     * Rebuilds devices and deviceById from SpeedScanHelper.feedDevices after a refresh, keeping
     * only non-null monitored devices and adding them back to the MQTT service. Does nothing while
     * bleService is null. Marks the adapter as scanning, which events 2 and 3 in bleCallback turn
     * off.
     */
    public final void refreshDeviceList() {
        synchronized (this) {
            if (bleService != null) {
                synchronized (this) {
                    if (adapter != null) {
                        adapter.scanning = true;
                    }
                    SpeedScanHelper.instance
                            .refresh();
                    bleService.clearDevices();
                    synchronized (bleService) {
                        bleService.clearDevices();
                    }
                    // Stamped before the copy, so every kept device gets the same lastSeenMillis.
                    lastScanTime = System.currentTimeMillis();
                    devices.clear();
                    deviceById.clear();

                    // MQTT
                    if (mqttService != null) {
                        mqttService.removeAllDevices();
                    }
                    // The feed is copied into this list, so removals below leave SpeedScanHelper's
                    // list as it was.
                    devices.addAll(SpeedScanHelper.instance.feedDevices);

                    int count = devices.size();
                    // Runs from the end so removing index i shifts no entry still to visit; with
                    // three entries where index 1 is unmonitored, indices 2, 1, 0 are visited and
                    // only index 1 is dropped.
                    for (int i = count - 1; i >= 0; i--) {
                        SensorDevice device = devices.get(i);
                        if (device != null) {
                            device.lastSeenMillis = lastScanTime;
                            device.resetWifiStatus();

                            if (device.monitoring) {
                                // After the engineering unlock, paired devices get an rssi of
                                // -999, set under the device's own lock.
                                if (CommonUtils.dialogShown && device.paired) {
                                    synchronized (device) {
                                        device.rssi = -999;
                                    }
                                }
                                // Only monitored devices enter the address map, so scan results
                                // for others take the new-device branch in bleCallback.
                                deviceById.put(device.getAddress(), device);

                                if (mqttService != null) {
                                    mqttService.addDevice(device);
                                }
                                continue;
                            }
                        }
                        // Drop empty entries and devices that are not monitored
                        devices.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Receives BLE service events: event 1 in onScanProgress adds or replaces one device, while
     * events 2 and 3 clear the scanning flag and redraw rows whose data is not fresh. List changes
     * here happen under MainActivity.this, and row updates go to the UI thread through
     * runOnUiThread.
     */
    public BleDeviceService.ConnectionListener bleCallback = new BleDeviceService.ConnectionListener() {
        @Override
        public void onScanProgress(SensorDevice device, int event, int RSSL) {
            synchronized (MainActivity.this) {
                switch (event) {
                    case 1: {
                        // Find current device is already exist
                        SensorDevice oldDev = deviceById.get(device.getAddress());

                        int index = 0;
                        if (oldDev != null) {
                            if (!oldDev.getAddress()
                                    .equals(device.getAddress())) {
                                Log.e(TAG, "onScanResult" +
                                        ", NOT the same device!!!!!");
                            }

                            // The new object takes the old one's position, so row order stays
                            // stable across scan results.
                            index = devices.indexOf(oldDev);
                            deviceById.put(device.getAddress(),
                                    device);
                            // The new object gets the current scan stamp, as in refreshDeviceList.
                            device.lastSeenMillis = lastScanTime;

                            if (index >= 0) {
                                devices.remove(index);
                                devices.add(index, device);
                                updateDeviceItem(index);

                            } else {
                                Log.e(TAG, "onScanResult" +
                                        ", NOT found previous device");
                                // The map and list disagree here; the device is appended at the
                                // old size, so with 4 rows it lands at index 4 and is announced as
                                // a new row.
                                index =
                                        devices.size();
                                devices.add(device);
                                runOnUiThread(new ListUpdateRunnable(MainActivity.this, index));
                            }
                        } else {
                            index = devices.size();
                            device.lastSeenMillis = lastScanTime;
                            devices.add(device);
                            deviceById.put(device.getAddress(),
                                    device);
                            runOnUiThread(new ListUpdateRunnable(MainActivity.this, index));
                        }
                        break;
                    }

                    case 2:
                    case 3:
                        // With no adapter yet, these events change nothing, and adapter.scanning
                        // stays as it was.
                        if (adapter != null) {
                            int count = devices.size();
                            adapter.scanning = false;

                            for (int i = 0; i < count; i++) {
                                SensorDevice dev = devices.get(i);
                                // Only stale rows are redrawn; with five rows where rows 1 and 3
                                // are not fresh, updateDeviceItem runs for 1 and 3.
                                if (dev != null && !dev.isDataFresh(true)) {
                                    updateDeviceItem(i);
                                }
                            }
                        }
                        break;
                }
            }
        }

        private void updateDeviceItem(final int index) {
            // A negative index from a failed lookup is skipped.
            if (index >= 0) {
                runOnUiThread(new ListInsertRunnable(MainActivity.this, index));
            }
        }

        @Override
        public void onStageChanged(SensorDevice device, int stage,
                                   BluetoothGatt gatt,
                                   BluetoothGattCharacteristic modelNameChara,
                                   BluetoothGattCharacteristic snChara) {
            // Only stage 2 with a GATT and both characteristics triggers the ERV status read.
            if (stage == 2 &&
                    gatt != null &&
                    modelNameChara != null &&
                    snChara != null) {
                bleService.getErvStatus(device, gatt,
                        modelNameChara, snChara);
            }
        }

        @Override
        public void onEnabledChanged(boolean enabled) {
            // A Bluetooth on or off change rebuilds the list and posts the scan again.
            restartScan(enabled);
        }
    };

    /**
     * Rebuilds the list, sets RSSI visibility from enabled and posts scanRunnable, unless paused.
     * Uses adapter without a null check, so setupDeviceList must have built one first.
     */
    private void restartScan(boolean enabled) {
        if (paused)
            return;

        refreshDeviceList();

        adapter.rssiVisible = enabled;
        adapter.notifyDataSetChanged();

        handler.post(scanRunnable);
    }

    /**
     * Kept so the dialog is not shown twice and so locationReceiver can dismiss it once location
     * is turned on.
     */
    public AlertDialog locationDialog = null;
    /**
     * Set after registerReceiver in onResume; onPause checks it before unregistering.
     */
    public boolean receiverRegistered = false;

    /**
     * Shows a dialog asking the user to enable location,
     * unless one is already showing.
     */
    public final void showLocationDialog() {
        if (locationDialog != null && locationDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.location_not_enabled_title);
        builder.setMessage(R.string.location_not_enabled_msg);
        builder.setPositiveButton(R.string.ok, (dialog,
                                                which) -> CommonUtils.openLocationSettings(MainActivity.this));
        // Not cancelable, so the only way out is the OK button to location settings.
        builder.setCancelable(false);

        locationDialog = builder.show();
    }

    // ========= UI Lifecycle =========

    public MainActivity() {
        super();
    }

    /**
     * Loads preferences, wires views and listeners, then starts and binds both services; the
     * device list itself is built later in onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        instance = this;
        CommonUtils.currentActivity = this;

        // Runs before the services are bound, since onServiceConnected and the later scan calls
        // use SpeedScanHelper.instance.
        SpeedScanHelper.init(MainActivity.this);

        // Pass current activity instance into MeshHelper
        MeshHelper.getMeshManager(this);

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);

        // The intro screen opens on top while UNOnext_intro is false or absent.
        if (!prefs.getBoolean("UNOnext_intro", false)) {
            startActivity(new Intent(getApplicationContext(),
                    IntroViewPagerActivity.class));
        }

        // The -1 default marks a missing value; it and any value other than 0 or 1 are replaced
        // with 0 and stored.
        tempUnit =
                prefs.getInt("UNOnext_temp_unit", -1);
        if (tempUnit != 0 &&
                tempUnit != 1) {
            prefs.edit().putInt("UNOnext_temp_unit", tempUnit = 0).commit();
        }
        // Stored as list mode, so card mode is its negation; the default false means card mode.
        cardMode =
                !prefs.getBoolean("is_list_mode", false);

        // Bound to the looper of the thread running onCreate, the UI thread, so scanRunnable and
        // ToggleViewRunnable run there.
        handler = new Handler(Looper.myLooper());

        // Initializes Bluetooth adapter.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        setContentView(R.layout.activity_main);

        Toolbar toolbar =
                (Toolbar)findViewById(R.id.toolbar);
        deviceList =
                (RecyclerView)findViewById(R.id.device_list);

        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        deviceList.setLayoutManager(layoutManager);
        deviceList.setHasFixedSize(false);
        // No item animator, so replaced rows redraw without change animations.
        deviceList.setItemAnimator(null);

        refreshLayout =
                (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        // Offset the refresh spinner to -200
        refreshLayout.setProgressViewOffset(false, -200, -200);

        // Pull-to-refresh does nothing; reloading goes through the reload button.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {

            @Override
            public void onRefresh() {
            }
        });
        reloadButton = findViewById(R.id.reload);
        loadingBar = findViewById(R.id.pbLoading);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce
                if (System.currentTimeMillis() - lastReloadTime < 2000) {
                    return;
                }
                // Stamped before the paused check, so a click while paused still starts a new 2000
                // ms window.
                lastReloadTime = System.currentTimeMillis();
                // Trigger scan
                if (!paused) {
                    refreshDeviceList();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    handler.post(scanRunnable);
                }
            }
        });

        loadingBar.setOnClickListener(new LoadingClickListener(this));

        ((TextView) findViewById(R.id.tv_device_list)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCount++;

                // Fires only on exactly the fifth tap; later taps keep counting but show nothing,
                // and nothing here clears dialogShown again.
                if (tapCount == 5) {
                    CommonUtils.dialogShown = true;
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                    alertDialog.setTitle("UNO IAQ");
                    alertDialog.setMessage(getString(R.string.eng_mode)+ " " +getString(R.string.enable));
                    alertDialog.setCancelable(false);

                    alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog dialog = alertDialog.create();
                    dialog.show();
                }
            }
        });
        ImageView menuIcon = (ImageView) findViewById(R.id.menu_icon);
        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(MainActivity.this, menuIcon,
                        Gravity.BOTTOM);
                Menu menu = popup.getMenu();
                popup.getMenuInflater()
                        .inflate(R.menu.menu_popup, menu);

                MenuItem appVerItem = menu.findItem(R.id.app_version);
                MenuItem tempUnitItem = menu.findItem(R.id.temp_unit);
                appVerItem.setTitle(MainActivity.this.getString(R.string.app_version) + "1.2.22");
                // After the five-tap unlock the version title also carries the build number.
                if (CommonUtils.dialogShown) {
                    appVerItem.setTitle(MainActivity.this.getString(R.string.app_version) + "1.2.22 build 70");
                }

                if (tempUnit == 1) {
                    tempUnitItem.setTitle(getString(R.string.temp_unit) + ": " + getString(R.string.fahrenheit));
                } else {
                    tempUnitItem.setTitle(getString(R.string.temp_unit) + ": " + getString(R.string.celsius));
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item == null) {
                            return false;
                        }
                        Dialog dialog = null;
                        switch (item.getItemId()) {
                            // Scanning stops before the mesh screen takes over.
                            case R.id.menu_mesh: {
                                SpeedScanHelper.instance.stopScan();
                                SpeedScanHelper.instance.resetState(true);
                                Intent mMeshActivity = new Intent(MainActivity.this,MeshManageActivity.class);
                                MainActivity.this.startActivity(mMeshActivity);
                                return false;
                            }

                            case R.id.menu_night: {
                                CharSequence[] nightModes = {
                                        MainActivity.this.getString(R.string.night_mode_disable),
                                        MainActivity.this.getString(R.string.night_mode_enable),
                                        MainActivity.this.getString(R.string.night_follow_system)
                                };
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                // Stored mode to row: 1 gives row 0 (disable), 2 gives row 1
                                // (enable), anything else row 2 (follow system), so a stored 2
                                // selects the second row.
                                int checkedIdx = 2;
                                int mode = CommonUtils.getIntPref(MainActivity.this, "UNOnext_NIGHT_MODE", 1);
                                if (mode != -1) {
                                    checkedIdx = mode == 2 ? 1 : (mode == 1 ? 0 : 2);
                                }

                                builder.setTitle(R.string.night_mode);
                                builder.setSingleChoiceItems(nightModes, checkedIdx, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                        // Row index maps back to the stored value, so choosing row
                                        // 2 stores -1.
                                        int[] nightModeValues = {1, 2, -1};
                                        int newMode = nightModeValues[which];
                                        int oldMode = CommonUtils.getIntPref(MainActivity.this, "UNOnext_NIGHT_MODE", -1);
                                        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                                                .putInt("UNOnext_NIGHT_MODE", newMode).commit();
                                        // A changed mode restarts through LauncherActivity and
                                        // finishes this activity rather than updating it in place.
                                        if (newMode != oldMode) {
                                            Intent intent = new Intent(MainActivity.this, LauncherActivity.class);
                                            MainActivity.this.startActivity(intent);
                                            MainActivity.this.finish();
                                        }
                                        dialog.dismiss();
                                    }
                                });
                                dialog = builder.create();
                                break;
                            }

                            case R.id.temp_unit: {
                                CharSequence[] newTempUnit = {
                                        MainActivity.this.getString(R.string.celsius),
                                        MainActivity.this.getString(R.string.fahrenheit)
                                };

                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                                int checkedIdx = 0;
                                if (tempUnit == 1) {
                                    checkedIdx = 1;
                                }
                                builder.setTitle(R.string.temp_unit);
                                builder.setSingleChoiceItems(newTempUnit, checkedIdx, new
                                        DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // which is the row index, 0 for Celsius and 1 for
                                                // Fahrenheit, the same values as tempUnit, so they
                                                // compare directly.
                                                if (which != tempUnit) {
                                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                                    SharedPreferences.Editor editor = prefs.edit();
                                                    if (which == 1) {
                                                        editor.putInt("UNOnext_temp_unit", 1);
                                                    } else {
                                                        editor.putInt("UNOnext_temp_unit", 0);
                                                    }
                                                    editor.commit();

                                                    // The field, the stored preference and the adapter
                                                    // flag are updated together, so the popup title and
                                                    // later adapters agree.
                                                    tempUnit = which;
                                                    boolean fahrenheit = which == 1;
                                                    if (adapter.useFahrenheit != fahrenheit) {
                                                        adapter.useFahrenheit = fahrenheit;
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                }
                                                dialog.dismiss();
                                            }
                                        });
                                dialog = builder.create();
                                break;
                            }
                            case R.id.app_guide:
                                Intent intent = new Intent(getApplicationContext(),
                                        IntroViewPagerActivity.class);
                                MainActivity.this.startActivity(intent);
                                return true;
                            default:
                                return false;
                        }

                        // Only the night mode and temperature unit cases reach here, both with a
                        // created dialog.
                        dialog.show();
                        return false;
                    }
                });
                popup.show();
            }
        });

        setSupportActionBar(toolbar);

        // The services are started as well as bound, so they keep running after onDestroy unbinds
        // them.
        startService(new Intent(this, BleDeviceService.class));
        bindService(new Intent(this, BleDeviceService.class),
                bleServiceConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, MqttService.class),
                mqttConnection, Context.BIND_AUTO_CREATE);
        startService(new Intent(this, MqttService.class));
    }

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Ignore the system font scale
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        // A font scale of 1.0 makes text ignore the user's system font size setting.
        configuration.fontScale = 1.0F;
        applyOverrideConfiguration(configuration);
    }

    @Override
    public void onDeviceUpdated(SensorDevice device) {
    }

    @Override
    public void onScanRefresh() {
        // Posted to handler, so ToggleViewRunnable runs on the main looper whichever thread calls.
        handler.post(new ToggleViewRunnable(this));
    }

    @Override
    public void onScanEnded() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // A result reported as OK while the adapter is still off stops here without reaching the
        // superclass.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK && !bluetoothAdapter.isEnabled()) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Kept so onOptionsItemSelected can swap the icons later.
        cardModeItem = menu.findItem(R.id.card_mode);
        listModeItem = menu.findItem(R.id.list_mode);
        if (cardMode) {
            cardModeItem.setIcon(R.drawable.card_mode_active);
            listModeItem.setIcon(R.drawable.list);
        } else {
            cardModeItem.setIcon(R.drawable.card_mode);
            listModeItem.setIcon(R.drawable.list_active);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean toChange = false;
        int id = item.getItemId();
        // Only a real switch sets toChange, so tapping the active mode changes nothing before
        // super runs.
        if (id == R.id.card_mode) {
            if (!cardMode) {
                toChange = true;
                cardMode = true;
            }
        } else if (id == R.id.list_mode) {
            if (cardMode) {
                toChange = true;
                cardMode = false;
            }
        }
        if (toChange) {
            // Stored inverted as is_list_mode, matching onCreate's read.
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putBoolean("is_list_mode", !cardMode)
                    .commit();

            if (cardMode) {
                cardModeItem.setIcon(R.drawable.card_mode_active);
                listModeItem.setIcon(R.drawable.list);
            } else {
                cardModeItem.setIcon(R.drawable.card_mode);
                listModeItem.setIcon(R.drawable.list_active);
            }

            if (adapter != null) {
                // expanded follows cardMode; rows rebind only when it differs.
                if (adapter.expanded != cardMode) {
                    adapter.expanded = cardMode;
                    adapter.notifyDataSetChanged();
                }

                // Scrolls back to the top after the layout changes.
                deviceList.getLayoutManager()
                        .smoothScrollToPosition(deviceList,
                                null, 0);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks paused, cancels a pending scanRunnable, stops the service scan, detaches both
     * listeners and unregisters the location receiver.
     */
    @Override
    public void onPause() {
        super.onPause();

        paused = true;
        handler.removeCallbacks(scanRunnable);

        if (bleService != null) {
            bleService.resetScan();
            bleService.removeListener(bleCallback);
        }
        if (mqttService != null) {
            mqttService.removeAllDevices();
            mqttService.removeListener(mqttCallback);
        }
        if (receiverRegistered) {
            // receiverRegistered stays true after this, so later pauses try again and a failure is
            // only logged.
            try {
                unregisterReceiver(locationReceiver);
            } catch (Exception e) {
                Log.e(TAG, "Force skip unregister error", e);
            }
        }

    }

    /**
     * False until onPause; read by scanRunnable, RefreshTask, restartScan and the reload button
     * before a scan is posted.
     */
    public boolean paused;

    /**
     * Clears paused first; without permissions, or with Bluetooth off, it returns right after
     * super.onResume. Otherwise it checks location, registers locationReceiver, and reattaches or
     * rebinds both services.
     */
    @Override
    public void onResume() {

        Log.e(TAG, "On Resume");
        paused = false;
        if (!CommonUtils.hasBlePermissions(this)) {
            super.onResume();
            return;
        }

        boolean isBluetoothOn = bluetoothAdapter.isEnabled();
        super.onResume();

        if (!isBluetoothOn) {
            return;
        }

        Log.d(TAG, "Android SDK version = " + Build.VERSION.SDK_INT);

        // LOCATION_MODE_OFF is also the fallback, so an unreadable setting counts as off.
        if (Settings.Secure.getInt(getContentResolver(),
                Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF) == Settings.Secure.LOCATION_MODE_OFF) {
            showLocationDialog();
        }

        // Register for changes
        IntentFilter filter = new IntentFilter();

        filter.addAction(LocationManager.MODE_CHANGED_ACTION);
        registerReceiver(locationReceiver, filter);
        receiverRegistered = true;
        // A null service means not yet connected or disconnected, so binding again leads to
        // onServiceConnected, which rebuilds the MQTT device set.
        if (mqttService == null) {
            bindService(new Intent(this, MqttService.class), mqttConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Devices are only removed here; refreshDeviceList, reached through the BLE setup
            // below, adds the monitored ones back.
            mqttService.removeAllDevices();
            mqttService.addListener(mqttCallback);
        }
        if ( bleService == null) {
            bindService(new Intent(this, BleDeviceService.class), bleServiceConnection,
                    Context.BIND_AUTO_CREATE);
        } else{
            // Rebuilds the adapter and restarts the scan whenever a resume gets this far with a
            // bound service.
            setupDeviceList();
        }
    }

    @Override
    public void onDestroy() {
        // Removes any pending scan before the service references are dropped.
        handler.removeCallbacks(scanRunnable);
        if (bleService != null) {
            bleService.resetScan();
            bleService.removeListener(bleCallback);
        }
        // Both connections are unbound even if the service never connected, since onCreate
        // requested both bindings.
        unbindService(bleServiceConnection);
        bleService = null;
        if (mqttService != null) {
            mqttService.removeListener(mqttCallback);
        }
        unbindService(mqttConnection);
        mqttService = null;
        super.onDestroy();
    }

    /**
     * Static reference to this activity, set in onCreate.
     */
    public static AppCompatActivity instance;

    /**
     * Time of the last scan start or list rebuild; copied into each device's lastSeenMillis.
     */
    public long lastScanTime;

    /**
     * Applies MQTT data to rows: a device found in deviceById replaces its list entry and redraws.
     * One missing from the map, or whose mapped entry is missing from the list, is removed from
     * the MQTT service instead.
     */
    public MqttService.DeviceListener mqttCallback = new
            MqttService.DeviceListener() {
        @Override
        public void onDeviceDataUpdated(SensorDevice device) {

            synchronized (MainActivity.this) {
                SensorDevice oldDev =
                        deviceById.get(device.getAddress());
                int index = 0;
                if (oldDev != null) {
                    if (!oldDev.getAddress()
                            .equals(device.getAddress())) {
                        Log.e(TAG, "deviceUpdate" +
                                ", NOT the same device!!!!!");
                    }

                    index = devices.indexOf(oldDev);
                    deviceById.put(device.getAddress(),
                            device);
                    if (index >= 0) {
                        // Replaced only when a different object arrives; the row redraws either
                        // way.
                        if (devices.get(index) != device) {
                            devices.set(index, device);
                        }
                        updateDeviceItem(index);
                    } else {
                        Log.e(TAG, "onScanResult" +
                                ", NOT found previous device");
                        if (mqttService != null) {
                            mqttService.removeDevice(device);
                        }
                    }
                } else {
                    if (mqttService != null) {
                        mqttService.removeDevice(device);
                    }
                }
            }

        }

        @Override
        public void onErvDataReceived(SensorDevice device, String reason) {
            if (mqttService != null) {
                Log.e(TAG, "removeErvBleDevice");
                // ERV data and action responses only release the device in the MQTT service;
                // neither touches the list.
                mqttService.releaseErvDevice(device);
            }
        }

        @Override
        public void onActionResponse(SensorDevice device, SensorDevice.HistoryData h) {
            if (mqttService != null) mqttService.releaseActionDevice(device);
        }

        @Override
        public void onActionReply(SensorDevice d, int deviceState, int newValue) {

        }

        private void updateDeviceItem(final int index) {
            if (index >= 0) {
                runOnUiThread(new ListInsertRunnable(MainActivity.this, index));
            }
        }
    };

    /**
     * On a location mode change, shows the location dialog when location is off and dismisses it
     * when on, working on the UI thread.
     */
    public final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (this) {
                if (intent.getAction().equals(LocationManager.MODE_CHANGED_ACTION)) {

                    Log.d(TAG, "Location Changed");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (Settings.Secure.getInt(getContentResolver(),
                                    Settings.Secure.LOCATION_MODE,
                                    Settings.Secure.LOCATION_MODE_OFF) == Settings.Secure.LOCATION_MODE_OFF) {
                                showLocationDialog();
                            } else {
                                if (locationDialog != null && locationDialog.isShowing()) {
                                    locationDialog.dismiss();
                                }
                                // Cleared so the next showLocationDialog builds a fresh dialog.
                                locationDialog = null;
                            }
                        }
                    });
                }
            }
        }
    };
}
