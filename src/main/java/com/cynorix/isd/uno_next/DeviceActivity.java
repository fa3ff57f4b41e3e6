/*
 * Shows and drives the screens for one Bluetooth LE sensor chosen by the intent's address. It
 * swaps fragments in one container and routes replies from a bound BleDeviceService to whichever
 * fragment is current. onCreate picks the first screen from the intent and saved state, then binds
 * the service. onServiceConnected and onResume call bindDevice, which finds the SensorDevice,
 * attaches the listeners and starts the link. At stage 2 the connection listener stores the gatt
 * and characteristics and posts the poll runnable for the current screen; all polls share one
 * Handler. A sensor firmware update streams a picked file in 200-byte pieces, one per accepted
 * reply.
 */
package com.cynorix.isd.uno_next;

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
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.device.BindFragment;
import app.device.BindFragment.BindState;
import app.device.DeviceBindListener;
import app.device.CharacteristicWriteRunnable;
import app.device.CommonUtils;
import app.device.CrashHandler;
import app.device.DeviceClickListener;
import app.device.DeviceListFragment;
import app.device.DeviceUpdateRunnable;
import app.device.DfuProgressRunnable;
import app.device.AppController;
import app.device.AppController.ControlState;
import app.device.DeviceStateListener;
import app.device.ErvThresholdFragment;
import app.device.ErvThresholdFragment.ThresholdStatus;
import app.device.FwDfuLaunchListener;
import app.device.GattCheckRunnable;
import app.device.HelperRunTask;
import app.device.EngineeringMenuCallback;
import app.device.DeviceActivityHandler;
import app.device.EngineeringModeSelectListener;
import app.device.MqttBrokerCommandCallback;
import app.device.MqttSettingsFragment;
import app.device.NoopDialogListener;
import app.device.ScanListenerAdapter;
import app.device.SensorAdapter;
import app.device.ScreenController;
import app.device.EngineeringFragment;
import app.device.SensorListener;
import app.device.SettingSendFragment;
import app.device.SettingSendFragment.SendState;
import app.device.SettingsFragment;
import app.device.SettingsFragment.RequestState;
import app.device.VersionCheckRunnable;
import app.device.WifiScreen;
import app.device.WifiScreen.WifiState;
import app.device.list.CalibrationData;
import app.device.list.DeviceSettings;
import app.device.list.EngModeAdapter;
import app.ble.scan.SensorDevice;
import app.ble.scan.SpeedScanHelper;
import app.device.settings.CommandPacket;
import app.device.settings.FirmwareItem;
import app.device.settings.RemoteLogger;

import com.cynorix.isd.uno_next.ErvErrorFragment.State;
import com.cynorix.isd.uno_next.SensorFragment.ConnectionState;
import com.cynorix.isd.uno_next.WifiScanFragment.ScanState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class DeviceActivity extends AppCompatActivity {
    /**
     * Set to the newest activity in onCreate. Runnables and click listeners call
     * instance.isBleReady(), and sendPacketWithCallback sends through instance rather than through
     * this, so with two live activities those calls reach the most recently created one.
     */
    public static DeviceActivity instance;
    public static final String TAG = DeviceActivity.class.getName();
    public static final CharSequence[] MODEL_OPTIONS = {"UNO-**R (E.g. 6SR, 7TR)", "UNO-**W (E.g. 9SW, 6SW, 7HW)",
            "UNO-**B (E.g. 7TB)"};
    /**
     * Counts onCreate calls across all activities. activityId takes the value before the
     * increment, so the first activity gets 0, the next 1, and so on; the id only appears in log
     * lines.
     */
    public static int instanceCount = 0;
    /**
     * Read from the DEVICE_ADDRESS extra and used by bindDevice as the key into the service's
     * deviceMap and the scan helper's readyDevices. A null value makes onCreate finish before any
     * layout is set.
     */
    public String deviceAddress;
    /**
     * Becomes true when device info arrives with a non-empty serial number. While it is false,
     * every poll runnable sends a device-info request instead of its normal request.
     */
    public boolean deviceReady;
    public TextView titleText;
    /**
     * Reset at each stage-2 connect and set by the first sensor data that arrives after
     * deviceReady. statusPollRunnable uses it to ask for sensor status first and ERV status
     * afterwards.
     */
    public boolean initialPollDone;
    /**
     * Holds the IAQ and ERV tabs. updateTabsVisibility shows it only when the device reports ERV
     * on, and several screens hide it when they open.
     */
    public View tabGroup;
    public boolean extraFlag;
    public ImageView ervErrorIcon;
    public TextView iaqTab;
    public TextView ervTab;
    public TextView fanHeaterTab;
    public View ervTabGroup;
    public ImageView reloadButton;
    /**
     * The fragment now shown in fragment_container. Every callback compares identity against it to
     * pick where a reply goes. The remove methods null it when they remove the current fragment,
     * so a null value means no screen matches and replies are dropped.
     */
    public Fragment currentFragment;
    public BindFragment bindFragment;
    public SensorFragment sensorFragment;
    public AppController ervFragment;
    public ErvErrorFragment ervErrorFragment;
    public ErvThresholdFragment ervThresholdFragment;
    /**
     * Built once on first need and reused. onPause dismisses it and drops the reference, so it is
     * rebuilt after the next resume.
     */
    public AlertDialog noErvDialog;
    public WifiScanFragment wifiScanFragment;
    public WifiScreen wifiSetupFragment;
    public DeviceListFragment engModeFragment;
    /**
     * The calibration screen of engineering mode. engPollRunnable keeps polling only while this
     * fragment is current.
     */
    public EngineeringFragment sensorFragment2;
    public AlertDialog secondDialog;
    public MqttSettingsFragment mqttFragment;
    public BluetoothAdapter bluetoothAdapter;
    public SettingsFragment settingsFragment;
    /**
     * Reused across visits unless its weekMode differs from the mode needed. onDestroy only drops
     * the reference.
     */
    public ScreenController chartFragment;
    /**
     * Created in onCreate on that thread's looper. Every poll runnable and delayed task in this
     * class is posted here, so they run one at a time on that thread.
     */
    public Handler handler;
    /**
     * Set in onPause and cleared in onResume. Most runnables and callbacks check it so that no
     * request is sent and no poll is posted while the activity is in the background.
     */
    public boolean paused;
    // Set while the low-power mode dialog of the engineering menu is open, until a choice is sent.
    public boolean lowPowerPending = false;
    /**
     * A copy of device.monitoring taken in bindDevice. It decides whether the bind screen or the
     * normal screens are prepared.
     */
    public boolean deviceMonitoring;
    /**
     * Non-null only from a stage-2 report for this device until a later stage clears it. Requests
     * sent while it is null pass null to the service.
     */
    public BluetoothGatt gatt;
    // The service's notify and write characteristics, as onStageChanged hands them over; every
    // request passes them back in that order.
    public BluetoothGattCharacteristic notifyCharacteristic;
    public BluetoothGattCharacteristic writeCharacteristic;
    /**
     * When true, onPause and onDestroy keep the link up, no poll starts at stage 2, and a
     * reconnect restarts the transfer from the first byte. resetDfu clears it, and startDfu clears
     * it when its preconditions fail.
     */
    public boolean dfuInProgress;
    /**
     * When true, sendDfuChunk sends an empty final piece (stage 2) without reading the file.
     * resetDfu clears it.
     */
    public boolean dfuFinished;
    /**
     * Lets onPause keep the connection up once. onResume clears it again.
     */
    public boolean skipStopConnect;
    /**
     * The picked firmware file. Kept so that a reconnect during the transfer can reopen it through
     * startDfu.
     */
    public Uri dfuUri;
    /**
     * The transfer progress dialog and its views. They are built in onActivityResult and all
     * cleared together by dismissDfuDialog.
     */
    public AlertDialog progressDialog;
    public TextView progressMsg;
    public ProgressBar progressLoader;
    /**
     * 紀錄目前的模式
     *  0:SENSOR, 1:BIND, 2:WIFI SETUP, 3:ERV, 6:MESH
     */
    public int startMode;
    /**
     * Hidden when the dialog is built; the loader view shows activity instead.
     */
    public ProgressBar progressBar;
    public BleDeviceService bleService;
    public Button progressCancelButton;
    /**
     * Set only by bindDevice, so it stays null until the service is connected. bindDevice finishes
     * the activity when no match is found.
     */
    public SensorDevice device;
    /**
     * The last ervModelId applied to the ERV tab label. Starting at 7 means the first device with
     * any other id triggers a relabel; id 5 selects the alternate label and every other id selects
     * ventilation.
     */
    public int ervModel = 7;
    /**
     * Kept so that only one location dialog exists at a time. onServiceConnected skips connecting
     * while it is showing.
     */
    public AlertDialog locationDialog = null;
    /**
     * Guards unregisterReceiver in onPause, which throws IllegalArgumentException for a receiver
     * that is not registered.
     */
    public boolean receiverRegistered = false;
    /**
     * Listens for location mode changes. When the secure setting location_mode reads 0 (location
     * off), it shows the location dialog on the UI thread, because dialogs must be created there.
     */
    public final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (this) {
                if (intent.getAction().equals("android.location.MODE_CHANGED")) {
                    Log.d(TAG, "Location Changed");
                    DeviceActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (Settings.Secure.getInt(DeviceActivity.this.getContentResolver(), "location_mode", 0)
                                    == 0) {
                                DeviceActivity.this.showLocationDisabledDialog();
                            }
                        }
                    });
                }
            }
        }
    };
    /**
     * Delay between wifiPollRunnable runs. It is 5000 ms on the Wi-Fi screens and drops to 2000 ms
     * once the device accepts a Wi-Fi setup (onModeCommand).
     */
    public int pollIntervalMs = 5000;
    /**
     * Read from the IS_ENGINEERING_MOD extra. Together with device.paired it selects the
     * engineering screen, the boot-mode title and the deviceInfoPollRunnable path.
     */
    public boolean engineeringMode = false;
    /**
     * Transfer state for sendDfuChunk. dfuFileSize comes from getStatSize, dfuWritten counts the
     * bytes read so far, dfuAllSent marks the end, and dfuMsgId holds the id returned for the last
     * piece, with -1 when the send failed.
     */
    public ParcelFileDescriptor dfuFileDescriptor = null;
    public InputStream dfuInput = null;
    public OutputStream dfuOutput = null;
    public long dfuFileSize = 0L;
    public boolean dfuAllSent = false;
    public long dfuWritten = 0L;
    public int dfuMsgId = -1;
    /**
     * Receives the device's reply to each firmware piece. A reply whose id differs from dfuMsgId
     * is logged and ignored, so a late answer to an earlier piece cannot advance the transfer.
     */
    public BleDeviceService.ResponseCallback dfuCallback = new BleDeviceService.ResponseCallback() {
        @Override
        public void onResponse(byte msgId, byte state) {
            // Masks the signed byte to 0..255 before comparing it with the int id; for example,
            // byte -56 becomes 200.
            int id = msgId & 0xff;
            Log.d(TAG, "onDfuResponse: msgId=" + id + " result=" + state);
            if (id != dfuMsgId) {
                Log.e("@@~", "onDfuResponse: dfu_MsgId=" + dfuMsgId + ", response msgId =" + msgId);
                return;
            }
            synchronized (DeviceActivity.this) {
                if (dfuInProgress && dfuUri != null) {
                    // State 0 with data left sends the next piece. Any other state, or a reply to
                    // the last piece, ends the transfer through resetDfu, which closes the streams
                    // and dismisses the dialog. In both cases the progress view is refreshed on
                    // the UI thread.
                    if (state == 0 && !dfuAllSent) {
                        sendDfuChunk();
                    } else {
                        resetDfu();
                    }
                    runOnUiThread(new DfuProgressRunnable(DeviceActivity.this));
                }
            }
        }
    };
    /**
     * Poll loop for the three ERV screens. It repeats every second and sends a different request
     * by phase: device info until deviceReady, then sensor status until the first sensor data,
     * then ERV status. Unlike the other loops it reposts itself even while the device is not
     * ready.
     */
    public Runnable statusPollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!paused && bleService != null) {
                if (!deviceReady) {
                    bleService.getDeviceInfo(device, gatt, notifyCharacteristic, writeCharacteristic);
                } else if (!initialPollDone) {
                    bleService.getSensorStatus(device, gatt, notifyCharacteristic, writeCharacteristic);
                } else {
                    bleService.getErvStatus(device, gatt, notifyCharacteristic, writeCharacteristic);
                }
                // Clears all seven poll runnables before reposting, so afterwards this is the only
                // poll left in the queue.
                cancelPendingPolls();
                handler.postDelayed(statusPollRunnable, 1000L);
            }
        }
    };
    /**
     * Posted from outside this class. It acts only while the engineering screen is current: it
     * closes that screen's dialog and asks the user to reboot the device.
     */
    public Runnable rebootRunnable = new Runnable() {
        @Override
        public void run() {
            DeviceListFragment fragment = engModeFragment;
            if (fragment == currentFragment) {
                fragment.hideDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceActivity.this);
                builder.setTitle(R.string.please_reboot_the_device);
                builder.setPositiveButton(R.string.ok, null);
                builder.create().show();
            }
        }
    };
    /**
     * Closes the engineering screen's dialog if that screen is still current; otherwise it does
     * nothing.
     */
    public Runnable hideConnectingRunnable = new Runnable() {
        @Override
        public void run() {
            DeviceListFragment fragment = engModeFragment;
            if (fragment == currentFragment) {
                fragment.hideDialog();
            }
        }
    };
    /**
     * Closes the engineering dialog when that screen is current, then starts
     * deviceInfoPollRunnable at once whatever screen is shown; that runnable checks the screen
     * again itself.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            DeviceListFragment fragment = engModeFragment;
            if (fragment == currentFragment) {
                fragment.hideDialog();
            }
            handler.postDelayed(deviceInfoPollRunnable, 0L);
        }
    };
    /**
     * Poll loop for the sensor screen, every 5 seconds. When the device is not ready it sends
     * device info and does not repost; onDeviceInfoUpdated restarts the loop when that answer
     * arrives.
     */
    public Runnable sensorPollRunnable = new Runnable() {
        @Override
        public void run() {
            //if BT not ready dont get anything
            if (instance != null && !instance.isBleReady()) {
                Log.i(TAG, "Skip at sensor status runnable");
                return;
            }
            if (!paused && bleService != null) {
                if (!deviceReady) {
                    bleService.getDeviceInfo(device, gatt, notifyCharacteristic, writeCharacteristic);
                } else {
                    bleService.getSensorStatus(device, gatt, notifyCharacteristic, writeCharacteristic);
                    cancelPendingPolls();
                    // Stops the loop when the device is no longer monitoring, for example after
                    // being unbound.
                    if (device.monitoring && deviceReady) {
                        handler.postDelayed(sensorPollRunnable, 5000L);
                    }
                }
            }
        }
    };
    /**
     * Poll loop for the Wi-Fi screens at pollIntervalMs. It follows the same not-ready rule as
     * sensorPollRunnable, so onDeviceInfoUpdated restarts it.
     */
    public Runnable wifiPollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!paused && bleService != null) {
                if (!deviceReady) {
                    bleService.getDeviceInfo(device, gatt, notifyCharacteristic, writeCharacteristic);
                } else {
                    bleService.getWifiStatus(device, gatt, notifyCharacteristic, writeCharacteristic);
                    cancelPendingPolls();
                    if (device.monitoring && deviceReady) {
                        handler.postDelayed(wifiPollRunnable, pollIntervalMs);
                    }
                }
            }
        }
    };
    /**
     * Poll loop for the MQTT broker screen, every 3 seconds while the device is monitoring. It
     * sends a broker request with a zero flag and no values; the replies are handled by
     * onMqttBrokerChanged.
     */
    public Runnable ervPollRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (DeviceActivity.this) {
                if (!paused && bleService != null) {
                    if (!deviceReady) {
                        bleService.getDeviceInfo(device, gatt, notifyCharacteristic, writeCharacteristic);
                    } else if (device.monitoring) {
                        bleService.setMqttBrokerRequest(device, gatt, notifyCharacteristic, writeCharacteristic, (byte) 0, null, (short) 0, null, null);
                        cancelPendingPolls();
                        handler.postDelayed(ervPollRunnable, 3000L);
                    }
                }
            }
        }
    };
    /**
     * Poll loop for the calibration screen, every 5 seconds. It sends a calibration request with
     * zero values and -1 in one field. Once another screen is current it sends nothing and does
     * not repost, so the loop ends by itself.
     */
    public Runnable engPollRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (DeviceActivity.this) {
                if (!paused && bleService != null) {
                    if (!deviceReady) {
                        bleService.getDeviceInfo(device, gatt, notifyCharacteristic, writeCharacteristic);
                    } else if (device.monitoring) {
                        if (sensorFragment2 == currentFragment) {
                            bleService.calibrationRequest(device, gatt, notifyCharacteristic, writeCharacteristic, (short) 0, 0, 0, -1, 0, 0, 0, 0, 0);
                            cancelPendingPolls();
                            handler.postDelayed(engPollRunnable, 5000L);
                        }
                    }
                }
            }
        }
    };
    /**
     * Set by onLightResponse when a light poll is already queued. The next lightPollRunnable run
     * then asks for device info instead of light and clears the flag.
     */
    public boolean lightPending = false;
    /**
     * Poll loop for the settings screen, every 2 seconds. While the screen's pendingFlag is set it
     * only reschedules. Otherwise it sends a light request when the firmware is 518 or later or
     * the device is lite; for example, firmware 517 on a non-lite device falls through and asks
     * for device info on every run.
     */
    public Runnable lightPollRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (DeviceActivity.this) {
                if (!paused && bleService != null) {
                    if (!deviceReady) {
                        lightPending = false;
                        bleService.getDeviceInfo(device, gatt, notifyCharacteristic, writeCharacteristic);
                        return;
                    }
                    //if isShowDialog, skip get light
                    if (settingsFragment != null && settingsFragment.pendingFlag) {
                        Log.i(TAG, "if is show dialog, skip get light");
                        if (device.monitoring && deviceReady) {
                            handler.postDelayed(lightPollRunnable, 2000L);
                        }
                        return;
                    }
                    if (!lightPending && device.firmwareVersion >= 518) {
                        bleService.sendLightRequest(device, gatt, notifyCharacteristic, writeCharacteristic, (byte) 0, (byte) 0);
                    } else if (!lightPending && device.isLite()) {
                        bleService.sendLightRequest(device, gatt, notifyCharacteristic, writeCharacteristic, (byte) 0, (byte) 0);
                    } else {
                        lightPending = false;
                        bleService.getDeviceInfo(device, gatt, notifyCharacteristic, writeCharacteristic);
                        // The device-info branch also pushes a status update with item 0, so the
                        // settings screen refreshes even when no light reply comes.
                        settingsFragment.updateState(RequestState.STATUS_UPDATE, true, 0);
                    }
                    cancelPendingPolls();
                    if (device.monitoring && deviceReady) {
                        handler.postDelayed(lightPollRunnable, 2000L);
                    }
                }
            }
        }
    };
    /**
     * Poll loop for the engineering screen only. Outside paired engineering mode it sends device
     * info every 5 seconds. In paired engineering mode with a live link it delivers one status
     * update and stops.
     */
    public Runnable deviceInfoPollRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (DeviceActivity.this) {
                if (!paused && bleService != null && engModeFragment == currentFragment) {
                    if (!engineeringMode || !device.paired) {
                        bleService.getDeviceInfo(device, gatt, notifyCharacteristic, writeCharacteristic);
                        cancelPendingPolls();
                        handler.postDelayed(deviceInfoPollRunnable, 5000L);
                    } else if (bleService.isConnectedTo(device)) {
                        engModeFragment.handleStatus(SendState.STATUS_UPDATE, 0, device);
                    }
                }
            }
        }
    };
    public Runnable noopRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };
    /**
     * The activity's listener on the service. Runnables it posts (CharacteristicWriteRunnable)
     * reach the activity through it.
     */
    public abstract class ConnectionHandler implements BleDeviceService.ConnectionListener {
        public final DeviceActivity activity = DeviceActivity.this;
    }

    /**
     * Receives link events from the service. Added in bindDevice(true) and removed in onPause and
     * onDestroy.
     */
    public ConnectionHandler connectionListener = new ConnectionHandler() {
        // Reacts to the adapter being switched on or off. Switching on reconnects the device.
        // Switching off shows a dialog, but only if the adapter is still off when the UI thread
        // runs the check.
        @Override
        public void onEnabledChanged(boolean enabled) {
            synchronized (DeviceActivity.this) {
                if (paused) {
                    return;
                }
                if (enabled) {
                    bleService.startConnect(device);
                } else {
                    DeviceActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!bluetoothAdapter.isEnabled()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceActivity.this);
                                builder.setTitle(R.string.ble_not_enabled);
                                builder.setMessage(R.string.make_sure_ble_is_on);
                                builder.setPositiveButton(R.string.ok, new NoopDialogListener(DeviceActivity.this));
                                builder.setCancelable(false);
                                builder.create().show();
                            }
                        }
                    });
                }
            }
        }

        // Tracks the link stage. Stage 2 is the only stage that hands over a gatt and both
        // characteristics. Stages 0 and 4 take the last branch, and every other stage takes the
        // middle one. Ignored reports come from other devices.
        @Override
        public void onStageChanged(SensorDevice dev, int stage, BluetoothGatt gatt,
                BluetoothGattCharacteristic notifyCharacteristic, BluetoothGattCharacteristic writeCharacteristic) {
            // Reported to the engineering, calibration and MQTT screens in the middle branch.
            SendState connecting = SendState.BLE_CONNECTING;
            synchronized (DeviceActivity.this) {
                if (stage == 2) {
                    // The link is accepted only for this activity's own device and only with all
                    // three handles present.
                    if (device == dev && gatt != null && notifyCharacteristic != null && writeCharacteristic != null) {
                        DeviceActivity.this.gatt = gatt;
                        DeviceActivity.this.notifyCharacteristic = notifyCharacteristic;
                        DeviceActivity.this.writeCharacteristic = writeCharacteristic;
                        // Both flags are reset so that every poll begins with a device-info
                        // request for the new link.
                        initialPollDone = false;
                        deviceReady = false;
                        // A device that is not monitoring goes to the bind flow. The bind screen
                        // waits for a bind request, and device info is asked straight away so the
                        // serial number becomes known.
                        if (!device.monitoring) {
                            if (bindFragment != null) {
                                bindFragment.state = BindState.WAIT_BIND_REQ;
                                runOnUiThread(new HelperRunTask(bindFragment));
                                bleService.getDeviceInfo(device, DeviceActivity.this.gatt,
                                        DeviceActivity.this.notifyCharacteristic, DeviceActivity.this.writeCharacteristic);
                            }
                        } else {
                            runOnUiThread(new GattCheckRunnable(DeviceActivity.this));
                            // A transfer interrupted by a disconnect restarts from the first byte,
                            // because startDfu reopens the file and zeroes the counters. Without a
                            // Uri the flag is simply dropped.
                            if (dfuInProgress) {
                                if (dfuUri != null) {
                                    startDfu(dfuUri);
                                } else {
                                    dfuInProgress = false;
                                }
                            } else {
                                dfuInProgress = false;
                            }
                        }
                        // Whatever was queued for the old link is cleared before the loop for the
                        // current screen is posted.
                        cancelPendingPolls();
                        // The && binds tighter than ||, so polls start for a monitoring device or
                        // for a paired device in engineering mode, and in neither case while a
                        // transfer runs.
                        if (!paused && (device.monitoring || engineeringMode && device.paired) && !dfuInProgress) {
                            if (sensorFragment != null && currentFragment == sensorFragment) {
                                handler.postDelayed(sensorPollRunnable, 0L);
                            } else if (ervFragment != null && currentFragment == ervFragment) {
                                handler.postDelayed(statusPollRunnable, 0L);
                            } else if (ervErrorFragment != null && currentFragment == ervErrorFragment) {
                                handler.postDelayed(statusPollRunnable, 0L);
                            } else if (ervThresholdFragment != null && currentFragment == ervThresholdFragment) {
                                handler.postDelayed(statusPollRunnable, 0L);
                            } else if (wifiSetupFragment != null && currentFragment == wifiSetupFragment) {
                                // The setup screen gets no poll; it only moves to its START state.
                                wifiSetupFragment.setStatus(WifiState.START);
                            } else if (wifiScanFragment != null && currentFragment == wifiScanFragment) {
                                pollIntervalMs = 5000;
                                handler.postDelayed(wifiPollRunnable, 0L);
                            } else if (settingsFragment != null && currentFragment == settingsFragment) {
                                handler.postDelayed(lightPollRunnable, 0L);
                            } else if (chartFragment == null || currentFragment != chartFragment) {
                                // The chart screen starts no loop; the remaining engineering-side
                                // screens each get their own loop.
                                if (engModeFragment != null && engModeFragment == currentFragment) {
                                    handler.postDelayed(deviceInfoPollRunnable, 0L);
                                } else if (sensorFragment2 != null && sensorFragment2 == currentFragment) {
                                    handler.postDelayed(engPollRunnable, 0L);
                                } else if (mqttFragment != null && mqttFragment == currentFragment) {
                                    handler.postDelayed(ervPollRunnable, 0L);
                                }
                            }
                        }
                    } else if (device.paired) {
                        // Reached when the report is not for this device or lacks a handle. A
                        // paired device still gets the engineering poll in 2 seconds.
                        Log.e("@@H", "Force add eng mode runnable");
                        handler.postDelayed(deviceInfoPollRunnable, 2000L);
                    }
                    // While the device is not ready, a CharacteristicWriteRunnable runs 100 ms
                    // later with this listener and the handles reported in this call, not the
                    // fields.
                    if (!deviceReady) {
                        handler.postDelayed(new CharacteristicWriteRunnable(this, dev, notifyCharacteristic, writeCharacteristic), 100L);
                    }
                } else if (stage != 0 && stage != 4) {
                    // Any stage other than 0, 2 and 4 closes both dialogs. For this device it also
                    // drops the handles and shows a connecting state on the current screen.
                    dismissFirstDialog(DeviceActivity.this);
                    dismissSecondDialog(DeviceActivity.this);
                    if (device == dev) {
                        cancelPendingPolls();
                        DeviceActivity.this.gatt = null;
                        DeviceActivity.this.notifyCharacteristic = null;
                        DeviceActivity.this.writeCharacteristic = null;
                        // Outside monitoring and engineering mode, the bind screen goes back to
                        // CONNECTING.
                        if (!device.monitoring && !engineeringMode) {
                            if (bindFragment != null) {
                                bindFragment.state = BindState.CONNECTING;
                                runOnUiThread(new HelperRunTask(bindFragment));
                            }
                        } else if (sensorFragment != null && sensorFragment == currentFragment) {
                            sensorFragment.setConnectionState(ConnectionState.BLE_CONNECTING, false);
                        } else if (ervFragment != null && ervFragment == currentFragment) {
                            ervFragment.setState(ControlState.BLE_CONNECTING, true);
                        } else if (ervErrorFragment != null && ervErrorFragment == currentFragment) {
                            ervErrorFragment.setState(State.BLE_CONNECTING);
                        } else if (ervThresholdFragment != null && ervThresholdFragment == currentFragment) {
                            ervThresholdFragment.updateStatus(ThresholdStatus.BLE_CONNECTING, true);
                        } else if (wifiSetupFragment != null && wifiSetupFragment == currentFragment) {
                            wifiSetupFragment.setStatus(WifiState.BLE_CONNECTING);
                        } else if (wifiScanFragment != null && wifiScanFragment == currentFragment) {
                            wifiScanFragment.updateState(ScanState.BLE_CONNECTING);
                        } else if (settingsFragment != null && settingsFragment == currentFragment) {
                            settingsFragment.updateState(RequestState.BLE_CONNECTING, true, 0);
                        } else if (chartFragment == null || chartFragment != currentFragment) {
                            if (engModeFragment != null && engModeFragment == currentFragment) {
                                engModeFragment.handleStatus(connecting, 0, null);
                            } else if (sensorFragment2 != null && sensorFragment2 == currentFragment) {
                                sensorFragment2.handleStateChange(connecting, 0, null);
                            } else if (mqttFragment != null && mqttFragment == currentFragment) {
                                mqttFragment.setState(connecting, 0, null);
                            }
                        }
                        // The gatt check is posted whichever screen handled the state.
                        runOnUiThread(new GattCheckRunnable(DeviceActivity.this));
                        if (bleService != null && stage == 0) {
                            bleService.startConnect(device);
                        }
                    }
                } else {
                    // Stages 0 and 4 close the dialogs and mark the device not ready. Stage 4 also
                    // drops the handles and ends any firmware transfer.
                    dismissFirstDialog(DeviceActivity.this);
                    dismissSecondDialog(DeviceActivity.this);
                    deviceReady = false;
                    if (stage == 4) {
                        cancelPendingPolls();
                        DeviceActivity.this.gatt = null;
                        DeviceActivity.this.notifyCharacteristic = null;
                        DeviceActivity.this.writeCharacteristic = null;
                        if (dfuInProgress) {
                            resetDfu();
                        }
                    } else {
                        // Stage 0 only logs and reconnects, unless the activity is paused or
                        // finishing.
                        Log.e(TAG, "@@~ , DISCONNECTED!!! id =" + activityId);
                        if (bleService != null && stage == 0 && !paused && !isFinishing()) {
                            bleService.startConnect(device);
                            Log.e(TAG, "@@~ , Start Connect !!! id =" + activityId);
                        }
                    }
                }
            }
        }

        @Override
        public void onScanProgress(SensorDevice dev, int countReceived, int countValued) {
        }
    };
    public String lastSerial = null;
    /**
     * Receives decoded replies from the device. Registered in bindDevice(true) and removed in
     * onPause and onDestroy. All UI work in these callbacks goes through runOnUiThread.
     */
    public SensorDevice.DeviceListener deviceListener = new SensorDevice.DeviceListener() {
        // Sets deviceReady from the serial number and restarts the poll for the current screen. A
        // ready device gets delay 0. An empty serial gives 200 ms, and on the sensor screen it
        // also sends a sensor-status request and waits 500 ms.
        @Override
        public void onDeviceInfoUpdated(SensorDevice dev) {
            String sn = dev.serialNumber;
            int delay;
            if (sn != null && !sn.equals("")) {
                deviceReady = true;
                delay = 0;
            } else {
                deviceReady = false;
                delay = 200;
            }
            // The title is refreshed when the serial differs from lastSerial. lastSerial is only
            // written when the device has no name, so a named device refreshes its title on every
            // info reply.
            if (lastSerial == null || !lastSerial.equals(sn)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (this) {
                            updateTitle();
                        }
                    }
                });
            }
            cancelPendingPolls();
            // The version check runs on each info reply; checkVersion skips lite devices.
            checkVersion(DeviceActivity.this);
            if (sensorFragment != null && sensorFragment == currentFragment) {
                if (!deviceReady && !paused && bleService != null) {
                    delay = 500;
                    bleService.getSensorStatus(device, gatt, notifyCharacteristic, writeCharacteristic);
                }
                handler.postDelayed(sensorPollRunnable, delay);
            } else if (wifiSetupFragment != null && wifiSetupFragment == currentFragment) {
                // After the user has sent the Wi-Fi settings, status polling resumes in 3 seconds
                // instead of resetting the screen to START.
                if (wifiSetupFragment.sendPressed) {
                    handler.postDelayed(wifiPollRunnable, 3000L);
                    return;
                }
                wifiSetupFragment.setStatus(WifiState.START);
            } else if (wifiScanFragment != null && wifiScanFragment == currentFragment) {
                pollIntervalMs = 5000;
                handler.postDelayed(wifiPollRunnable, delay);
            } else if (settingsFragment != null && settingsFragment == currentFragment) {
                handler.postDelayed(lightPollRunnable, delay);
            } else if (chartFragment == null || chartFragment != currentFragment) {
                if (ervFragment != null && ervFragment == currentFragment) {
                    handler.postDelayed(statusPollRunnable, delay);
                } else if (ervErrorFragment != null && ervErrorFragment == currentFragment) {
                    handler.postDelayed(statusPollRunnable, delay);
                } else if (ervThresholdFragment != null && ervThresholdFragment == currentFragment) {
                    handler.postDelayed(statusPollRunnable, delay);
                } else if (engModeFragment != null && engModeFragment == currentFragment) {
                    // Firmware 521 and later is asked for its control mode instead. The poll loop
                    // then restarts from onModeChanged.
                    if (deviceReady && device.firmwareVersion >= 521) {
                        bleService.sendControlModeRequest(device, gatt, notifyCharacteristic, writeCharacteristic, (byte) 0, false);
                        return;
                    }
                    // Older firmware gets its status update here and a 5-second device-info poll.
                    engModeFragment.handleStatus(SendState.STATUS_UPDATE, 0, device);
                    handler.postDelayed(deviceInfoPollRunnable, 5000L);
                } else if (sensorFragment2 != null && sensorFragment2 == currentFragment) {
                    handler.postDelayed(engPollRunnable, delay);
                } else if (mqttFragment != null && mqttFragment == currentFragment) {
                    handler.postDelayed(ervPollRunnable, delay);
                }
            }
        }

        // Forwards the raw result as 0..255 to the engineering screen; other screens ignore it.
        @Override
        public void onAckReceived(SensorDevice dev, final byte result) {
            Log.d(TAG, "onErvFilterResetResponse: result=" + result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (engModeFragment != null && engModeFragment == currentFragment) {
                        engModeFragment.handleStatus(SendState.STATUS_UPDATE, result & 0xff, device);
                    }
                }
            });
        }

        // Refreshes the tabs first, because the ERV state may have changed, then tells the current
        // ERV screen that new status has arrived.
        @Override
        public void onSensorChannelsUpdated(SensorDevice dev) {
            updateTabsVisibility();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ervFragment != null && ervFragment == currentFragment) {
                        ervFragment.setState(ControlState.STATUS_UPDATE, true);
                    } else if (ervErrorFragment != null && ervErrorFragment == currentFragment) {
                        ervErrorFragment.setState(State.STATUS_UPDATE);
                    } else if (ervThresholdFragment != null && ervThresholdFragment == currentFragment) {
                        ervThresholdFragment.updateStatus(ThresholdStatus.ERV_STATUS, true);
                    }
                }
            });
            updateModeLabel();
        }

        // The first sensor data after the device is ready ends the sensor-status phase of
        // statusPollRunnable. The loop is restarted at once so the ERV screens move to ERV status
        // without waiting the full second.
        @Override
        public void onSensorDataReceived(SensorDevice dev) {
            if (!initialPollDone && deviceReady) {
                initialPollDone = true;
                if ((ervFragment != null && ervFragment == currentFragment)
                        || (ervErrorFragment != null && ervErrorFragment == currentFragment)
                        || (ervThresholdFragment != null && ervThresholdFragment == currentFragment)) {
                    // Removing before posting keeps a single copy in the queue.
                    handler.removeCallbacks(statusPollRunnable);
                    handler.postDelayed(statusPollRunnable, 0L);
                }
            }
            updateTabsVisibility();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (sensorFragment != null && sensorFragment == currentFragment) {
                        // initialPollDone is passed along so the sensor screen can tell the first
                        // update from later ones.
                        sensorFragment.setConnectionState(ConnectionState.SENSOR_UPDATE, initialPollDone);
                    }
                }
            });
            updateModeLabel();
        }

        // Forwards the Wi-Fi firmware reply to the engineering screen as 0..255.
        @Override
        public void onDfuResponse(SensorDevice dev, final byte result) {
            Log.d(TAG, "onWifiDfuResponse: result=" + result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (engModeFragment != null && engModeFragment == currentFragment) {
                        engModeFragment.handleStatus(SendState.STATUS_UPDATE, result & 0xff, device);
                    }
                }
            });
        }

        // Drives the bind screen, and only while its bindPending is set. Result 0 waits for
        // confirmation, 1 is success, and any other value is failure, which also sends a
        // bind-cancel command when the activity is active.
        @Override
        public void onStateChanged(SensorDevice dev, byte result) {
            if (bindFragment == null) {
                return;
            }
            if (bindFragment.bindPending) {
                if (bindFragment == null) {
                    return;
                }
                if (bindFragment.bindPending) {
                    if (result == (byte) 0) {
                        bindFragment.state = BindState.WAIT_BIND_CONFIRM;
                        runOnUiThread(new HelperRunTask(bindFragment));
                    } else if (result == (byte) 1) {
                        bindFragment.state = BindState.BIND_SUCCESS;
                        runOnUiThread(new HelperRunTask(bindFragment));
                    } else {
                        bindFragment.state = BindState.BIND_FAIL;
                        runOnUiThread(new HelperRunTask(bindFragment));
                        if (!paused && bleService != null) {
                            bleService.sendBindCancelCommand(device, gatt, notifyCharacteristic, writeCharacteristic);
                        }
                    }
                }
            }
        }

        // Handles the reply to a Wi-Fi setup. On success, and only while the screen waits for that
        // reply, polling switches to 2-second Wi-Fi status checks starting after 1 second. Any
        // other result marks the setup failed.
        @Override
        public void onModeCommand(SensorDevice dev, byte result) {
            Log.d(TAG, "onWifiSetupResponse: result=" + result);
            final boolean ok = result == (byte) 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (wifiSetupFragment != null && wifiSetupFragment == currentFragment) {
                        if (ok) {
                            if (wifiSetupFragment.getStatus() == WifiState.WAIT_RSP) {
                                wifiSetupFragment.setStatus(WifiState.WAIT_STATUS);
                                pollIntervalMs = 2000;
                                handler.postDelayed(wifiPollRunnable, 1000L);
                            }
                        } else {
                            wifiSetupFragment.setStatus(WifiState.FAIL);
                        }
                    }
                }
            });
        }

        // While the engineering screen is not waiting for its own reply, this restarts the
        // 5-second device-info poll, then passes the result on.
        @Override
        public void onModeChanged(SensorDevice dev, final byte result, byte mode) {
            Log.d(TAG, "onControlModeResponse: result=" + result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (engModeFragment != null && engModeFragment == currentFragment) {
                        if (engModeFragment.state != SendState.WAIT_RSP) {
                            cancelPendingPolls();
                            handler.postDelayed(deviceInfoPollRunnable, 5000L);
                        }
                        engModeFragment.handleStatus(SendState.STATUS_UPDATE, result & 0xff, device);
                    }
                }
            });
        }

        // Packs the three shorts into CalibrationData as co2, tempRaw and tempDelta for the
        // calibration screen.
        @Override
        public void onCalibrationResponse(SensorDevice dev, final byte result, final short c, final short t, final short h) {
            Log.d(TAG, "onCalibrationResponse: result=" + result);
            // Posted, not run at once: SensorDevice reads the reply's later values after this call.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (sensorFragment2 != null && sensorFragment2 == currentFragment) {
                        CalibrationData data = new CalibrationData();
                        data.co2 = c;
                        data.tempRaw = t;
                        data.tempDelta = h;
                        sensorFragment2.handleStateChange(SendState.STATUS_UPDATE, result & 0xff, data);
                    }
                }
            });
        }

        // Reuses DeviceSettings to carry the broker reply: port goes into level, URL into address,
        // and the TCP/TLS flag into locked.
        @Override
        public void onMqttBrokerChanged(SensorDevice dev, final byte result, final short port, final String url, final boolean tcpTls) {
            Log.d(TAG, "onMqttBrokerResponse: result=" + result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mqttFragment != null && mqttFragment == currentFragment) {
                        DeviceSettings data = new DeviceSettings();
                        data.level = port;
                        data.address = url;
                        data.locked = tcpTls;
                        mqttFragment.setState(SendState.STATUS_UPDATE, result & 0xff, data);
                    }
                }
            });
        }

        // Forwards the result to the engineering screen as 0..255.
        @Override
        public void onCommandResponse(SensorDevice dev, final byte result) {
            Log.d(TAG, "onBaudRateResetResponse: result=" + result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (engModeFragment != null && engModeFragment == currentFragment) {
                        engModeFragment.handleStatus(SendState.STATUS_UPDATE, result & 0xff, device);
                    }
                }
            });
        }

        // The two screens are checked separately rather than with else-if, although only one can
        // be current.
        @Override
        public void onWifiStatusChanged(SensorDevice dev) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (wifiSetupFragment != null && wifiSetupFragment == currentFragment) {
                        wifiSetupFragment.setStatus(WifiState.WIFI_STATUS_UPDATE);
                    }
                    if (wifiScanFragment != null && wifiScanFragment == currentFragment) {
                        wifiScanFragment.updateState(ScanState.WIFI_STATUS_UPDATE);
                    }
                }
            });
        }

        // Reports success (result 0) or failure to the threshold screen.
        @Override
        public void onErvThresholdUpdated(SensorDevice dev, byte result) {
            final boolean ok = result == (byte) 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ervThresholdFragment != null && ervThresholdFragment == currentFragment) {
                        ervThresholdFragment.updateStatus(ThresholdStatus.ERV_THRESHOLD_STATUS, ok);
                    }
                }
            });
        }

        // Reports the light result to the settings screen as item 1. While the sensor or Wi-Fi
        // version is still 0 it asks for device info. If a light poll is already queued, it only
        // sets lightPending, so that queued run asks for the info instead.
        @Override
        public void onLightResponse(SensorDevice dev, byte result) {
            final boolean ok = result == (byte) 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (settingsFragment != null && settingsFragment == currentFragment) {
                        if (settingsFragment.state == RequestState.WAIT_RSP) {
                            int requestType = settingsFragment.settingItem;
                        }
                        settingsFragment.updateState(RequestState.STATUS_UPDATE, ok, 1);
                        if (device.sensorVersion == 0 || device.wifiVersion == 0) {
                            synchronized (DeviceActivity.this) {
                                if (!paused && bleService != null) {
                                    if (handler.hasCallbacks(lightPollRunnable)) {
                                        lightPending = true;
                                        return;
                                    }
                                    handler.removeCallbacks(lightPollRunnable);
                                    if (!paused && bleService != null) {
                                        bleService.getDeviceInfo(device, gatt, notifyCharacteristic, writeCharacteristic);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }

        // The engineering screen gets the raw result; the settings screen gets success or failure
        // as item 2.
        @Override
        public void onUnitChanged(SensorDevice dev, final byte result, byte unit) {
            final boolean ok = result == (byte) 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (engModeFragment != null && engModeFragment == currentFragment) {
                        engModeFragment.handleStatus(SendState.STATUS_UPDATE, result & 0xff, device);
                    } else if (settingsFragment != null && settingsFragment == currentFragment) {
                        settingsFragment.updateState(RequestState.STATUS_UPDATE, ok, 2);
                    }
                }
            });
        }

        // Moves the ERV screen to WAIT_STATUS with the result as success or failure.
        @Override
        public void onResultResponse(SensorDevice dev, byte result) {
            final boolean ok = result == (byte) 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ervFragment != null && ervFragment == currentFragment) {
                        ervFragment.setState(ControlState.WAIT_STATUS, ok);
                    }
                }
            });
        }
    };
    public AlertDialog firstDialog = null;
    public int activityId = 0;
    /**
     * onServiceConnected always stores the service. When not paused it binds the device, but it
     * connects only when no location dialog is showing; with the dialog up, bindDevice(false)
     * fills the screens without adding listeners or connecting.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            bleService = ((BleDeviceService.LocalBinder) service).getService();
            if (!paused) {
                boolean start = true;
                Dialog dialog = locationDialog;
                if (dialog != null && dialog.isShowing()) {
                    start = false;
                }
                bindDevice(start);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the service and stops polling. Polls also check for a null service on each
            // run.
            bleService = null;
            cancelPendingPolls();
        }
    };

    /**
     * The reference is cleared only when the dialog is showing, so a closed dialog stays
     * referenced until the next call that finds it showing.
     */
    public static void dismissFirstDialog(DeviceActivity dao) {
        synchronized (dao) {
            Dialog dialog = dao.firstDialog;
            if (dialog != null && dialog.isShowing()) {
                dao.firstDialog.dismiss();
                dao.firstDialog = null;
            }
        }
    }

    public static void dismissSecondDialog(DeviceActivity dao) {
        synchronized (dao) {
            Dialog dialog = dao.secondDialog;
            if (dialog != null && dialog.isShowing()) {
                dao.secondDialog.dismiss();
                dao.secondDialog = null;
            }
        }
    }

    /**
     * Lite devices skip the version check.
     */
    public static void checkVersion(DeviceActivity dao) {
        if (!dao.device.isLite()) {
            dao.runOnUiThread(new VersionCheckRunnable(dao));
        }
    }

    /**
     * Builds a file name from a head, a version and a tail, and asks the user to pick that file.
     * The test version is the current firmware plus one when it is 516 or higher, and otherwise
     * 516; for example, 520 gives 521 and 400 gives 516.
     */
    public static void showFirmwareSelection(DeviceActivity dao, String proFirmWareHead, String proFirmWareTail) {
        int version = dao.device.firmwareVersion;
        int nextVersion = version >= 516 ? version + 1 : 516;
        String testFirmwareV = "v" + EngModeAdapter.formatVersion(dao, nextVersion, ".");
        dao.showFileSelectDialog(proFirmWareHead + "v******" + proFirmWareTail, testFirmwareV,
                proFirmWareHead + testFirmwareV + proFirmWareTail,
                new FwDfuLaunchListener(dao, proFirmWareHead, proFirmWareTail));
    }

    /**
     * Tells the user the firmware is below firmwareMinimum, formatted with dots.
     */
    public static void showEngFwTooOld(DeviceActivity dao, int firmwareMinimum) {
        String title = dao.getString(R.string.eng_fw_too_old);
        String message = dao.getString(R.string.eng_fw_version_minmum, EngModeAdapter.formatVersion(dao, firmwareMinimum, "."));
        AlertDialog.Builder builder = new AlertDialog.Builder(dao);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }

    /**
     * Reuses one MQTT screen and gives it a new listener each time. It is shown in connecting
     * state, with show() when it is already current and replace() otherwise.
     */
    public static void showMqttBroker(DeviceActivity dao) {
        FragmentTransaction trans;
        synchronized (dao) {
            if (dao.mqttFragment == null) {
                dao.mqttFragment = new MqttSettingsFragment(dao, R.layout.mqtt_broker_fragment);
            }
            dao.mqttFragment.setListener(new MqttBrokerCommandCallback(dao));
            dao.tabGroup.setVisibility(View.GONE);

            if (dao.mqttFragment != null) {
                FragmentManager fm = dao.getSupportFragmentManager();
                dao.mqttFragment.setSensorData(dao.device);
                dao.mqttFragment.setState(SendState.BLE_CONNECTING, 0, null);
                if (dao.mqttFragment == dao.currentFragment) {
                    trans = fm.beginTransaction();
                    trans.show(dao.mqttFragment);
                } else {
                    trans = fm.beginTransaction();
                    trans.replace(R.id.fragment_container, dao.mqttFragment, "MQTT BROKER");
                }
                trans.commit();
                dao.currentFragment = dao.mqttFragment;
            }
        }
    }

    /**
     * Sends the ERV threshold values and stops the status poll so the two do not overlap; nothing
     * here restarts it. A zero setMask skips the WAIT_RSP state. A missing service or a failed
     * write reports failure at once.
     */
    public static void sendErvThresholdRequest(DeviceActivity dao, byte setMask, int indoorSetPoint, int maxSpeed, int outdoorSetPoint, int threshold) {
        ThresholdStatus ss = ThresholdStatus.ERV_THRESHOLD_STATUS;
        if (dao.bleService != null) {
            dao.handler.removeCallbacks(dao.statusPollRunnable);
            boolean result = dao.bleService.ervThresholdRequest(dao.device, dao.gatt, dao.notifyCharacteristic, dao.writeCharacteristic, setMask, indoorSetPoint, maxSpeed, outdoorSetPoint, threshold);
            if (setMask != (byte) 0) {
                dao.ervThresholdFragment.updateStatus(ThresholdStatus.WAIT_RSP, true);
            }
            if (result) {
                return;
            }
        }
        dao.ervThresholdFragment.updateStatus(ss, false);
    }

    /**
     * Shows the history chart for chartType and hides the tabs.
     */
    public static void showHistoryChart(DeviceActivity dao, int chartType) {
        FragmentTransaction trans;
        synchronized (dao) {
            // A device on Wi-Fi answers the MQTT "data" request (live mode: 1 day / 8 h); without
            // Wi-Fi the chart shows the cloud history over HTTP (week mode).
            boolean weekMode = dao.device.getWifiRssi() == null;
            // A new controller is built when none exists or when its mode differs from the one
            // needed; otherwise the existing one is reused.
            if (dao.chartFragment == null || dao.chartFragment.weekMode != weekMode) {
                dao.chartFragment = new ScreenController(dao);
                dao.chartFragment.weekMode = weekMode;
            }
            dao.tabGroup.setVisibility(View.GONE);
            if (dao.chartFragment != null) {
                FragmentManager fm = dao.getSupportFragmentManager();
                dao.chartFragment.device = dao.device;
                dao.chartFragment.setSensorType(chartType);
                if (dao.chartFragment == dao.currentFragment) {
                    trans = fm.beginTransaction();
                    trans.show(dao.chartFragment);
                } else {
                    trans = fm.beginTransaction();
                    trans.replace(R.id.fragment_container, dao.chartFragment, "HISTORY_CHART");
                }
                trans.commit();
                dao.currentFragment = dao.chartFragment;
            }
        }
    }

    /**
     * Explains that the device has no Wi-Fi, or no MQTT link when isMqtt is true. The OK button
     * runs EngineeringModeSelectListener with status.
     */
    public static void showNoWifi(DeviceActivity dao, boolean isMqtt, int status) {
        int title;
        int message;
        if (isMqtt) {
            title = R.string.no_wifi_mqtt_connection;
            message = R.string.no_wifi_mqtt_connection_alert;
        } else {
            title = R.string.no_wifi_connection;
            message = R.string.no_wifi_connection_alert;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(dao);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new EngineeringModeSelectListener(dao, status));
        builder.create().show();
    }

    /**
     * Does nothing when the sensor screen is already current. Otherwise it removes the Wi-Fi,
     * settings and ERV screens, shows the sensor screen and, when active, starts its poll. The
     * engineering, MQTT and chart screens are not removed here.
     */
    public static void showSensorTabIfNeeded(DeviceActivity dao) {
        synchronized (dao) {
            if (dao.sensorFragment != null && dao.sensorFragment == dao.currentFragment) {
                return;
            }
            dao.removeWifiScanFragment();
            dao.removeWifiSetupFragment();
            dao.removeSettingsFragment();
            dao.removeErvErrorFragment();
            dao.removeErvThresholdFragment();
            dao.removeErvFragment();
            dao.cancelPendingPolls();
            dao.showSensorTab();
            if (!dao.paused) {
                dao.handler.postDelayed(dao.sensorPollRunnable, 0L);
            }
        }
    }

    /**
     * Marks the ERV tab as selected and shows the ERV screen in connecting state. The final
     * updateTabsVisibility may switch straight back to the sensor screen when the device reports
     * ERV off.
     */
    public final synchronized void showErvTab() {
        FragmentTransaction trans;
        if (this.ervFragment == null) {
            this.ervFragment = new AppController(this);
        }
        this.ervFragment.listener = new DeviceStateListener(this);
        this.ervTab.setTextColor(getColor(R.color.select_tab_font_color));
        this.ervTabGroup.setBackgroundColor(getColor(R.color.select_tab_background));
        this.iaqTab.setTextColor(getColor(R.color.non_select_tab_font_color));
        this.iaqTab.setBackgroundColor(getColor(R.color.non_select_tab_background));
        this.fanHeaterTab.setTextColor(getColor(R.color.non_select_tab_font_color));
        this.fanHeaterTab.setBackgroundColor(getColor(R.color.non_select_tab_background));
        if (this.ervFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            if (this.ervFragment == this.currentFragment) {
                trans = fm.beginTransaction();
                trans.show(this.ervFragment);
            } else {
                trans = fm.beginTransaction();
                trans.replace(R.id.fragment_container, this.ervFragment, "ERV");
            }
            trans.commit();
            this.currentFragment = this.ervFragment;
            this.ervFragment.setDevice(this.device);
            this.ervFragment.setState(ControlState.BLE_CONNECTING, true);
        }
        updateTabsVisibility();
    }

    /**
     * Shows the threshold screen; isMqtt is stored on it as useMqtt before it is displayed.
     */
    public final synchronized void showErvThresholdTab(boolean isMqtt) {
        if (this.ervThresholdFragment == null) {
            this.ervThresholdFragment = new ErvThresholdFragment(this);
        }
        this.ervThresholdFragment.callback = new DeviceActivityHandler(this);
        if (this.ervThresholdFragment != null) {
            this.ervThresholdFragment.useMqtt = isMqtt;
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction trans;
            if (this.ervThresholdFragment == this.currentFragment) {
                trans = fm.beginTransaction();
                trans.show(this.ervThresholdFragment);
            } else {
                trans = fm.beginTransaction();
                trans.replace(R.id.fragment_container, this.ervThresholdFragment, "ERV_THRESHOLD");
            }
            trans.commit();
            this.currentFragment = this.ervThresholdFragment;
            this.ervThresholdFragment.setDevice(this.device);
            this.ervThresholdFragment.updateStatus(ThresholdStatus.BLE_CONNECTING, true);
        }
        updateTabsVisibility();
    }

    /**
     * Asks the user to pick a firmware file; run handles the OK button.
     */
    public void showFileSelectDialog(String targetVersion, String current, String fileMessage, DialogInterface.OnClickListener run) {
        String message = getString(R.string.file_selection_start_msg, targetVersion, current, fileMessage);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.file_selection);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, run);
        builder.create().show();
    }

    /**
     * Shows at most one location dialog at a time; it cannot be cancelled. OK opens the location
     * settings and finishes this activity.
     */
    public final void showLocationDisabledDialog() {
        if (this.locationDialog == null || !this.locationDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.location_not_enabled_title);
            builder.setMessage(R.string.location_not_enabled_msg);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CommonUtils.openLocationSettings(DeviceActivity.this);
                    DeviceActivity.this.finishWithError("定位功能沒開");
                }
            });
            builder.setCancelable(false);
            this.locationDialog = builder.show();
        }
    }

    /**
     * Shows the sensor screen and wires its adapter to the device. Replacing uses
     * commitNowAllowingStateLoss, which runs the transaction at once and does not throw after the
     * state has been saved. Showing an already current screen uses a plain commit.
     */
    public final synchronized void showSensorTab() {
        if (this.sensorFragment == null) {
            this.sensorFragment = new SensorFragment(this, this.engineeringMode);
        }
        this.sensorFragment.setListener(new SensorListener(this));
        this.iaqTab.setTextColor(getColor(R.color.select_tab_font_color));
        this.iaqTab.setBackgroundColor(getColor(R.color.select_tab_background));
        this.ervTab.setTextColor(getColor(R.color.non_select_tab_font_color));
        this.ervTabGroup.setBackgroundColor(getColor(R.color.non_select_tab_background));
        this.fanHeaterTab.setTextColor(getColor(R.color.non_select_tab_font_color));
        this.fanHeaterTab.setBackgroundColor(getColor(R.color.non_select_tab_background));
        this.reloadButton.setVisibility(View.GONE);
        if (this.sensorFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            // This switch is static, so it turns on fragment debug logging for the whole process.
            FragmentManager.enableDebugLogging(true);
            FragmentTransaction trans;
            if (this.sensorFragment == this.currentFragment) {
                trans = fm.beginTransaction();
                trans.show(this.sensorFragment);
                trans.commit();
            } else {
                trans = fm.beginTransaction();
                trans.replace(R.id.fragment_container, this.sensorFragment, null);
                trans.commitNowAllowingStateLoss();
                List<Fragment> list = fm.getFragments();
                Log.d(TAG, "" + list.size());
            }
            this.currentFragment = this.sensorFragment;
            SensorDevice dev = this.device;
            this.sensorFragment.sensor = dev;

            if (dev != null) {
                Log.e(SensorFragment.TAG, "Show connect by set ble device");
                this.sensorFragment.showConnectDialog();
            }
            SensorAdapter adapter = this.sensorFragment.adapter;
            if (adapter != null) {
                adapter.setSensorData(dev);
            }

            this.sensorFragment.setConnectionState(ConnectionState.BLE_CONNECTING, false);
            // The connect dialog is hidden again while Bluetooth, its permissions or location are
            // not ready.
            if (instance != null && !instance.isBleReady()) {
                this.sensorFragment.hideConnectDialog();
            }
        }
    }

    /**
     * Shows the Wi-Fi scan screen with the reload button visible. It asks to enable Bluetooth
     * under request code 1 when the adapter is off.
     */
    public final synchronized void showWifiScanTab() {
        FragmentTransaction trans;
        this.reloadButton.setVisibility(View.VISIBLE);
        this.tabGroup.setVisibility(View.GONE);
        if (this.wifiScanFragment == null) {
            this.wifiScanFragment = new WifiScanFragment(this);
        }
        this.wifiScanFragment.setListener(new ScanListenerAdapter(this));
        if (this.wifiScanFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            if (this.wifiScanFragment == this.currentFragment) {
                trans = fm.beginTransaction();
                trans.show(this.wifiScanFragment);
            } else {
                trans = fm.beginTransaction();
                trans.replace(R.id.fragment_container, this.wifiScanFragment, "WIFI_SCAN");
            }
            trans.commit();
            this.currentFragment = this.wifiScanFragment;
            this.wifiScanFragment.setBleDevice(this.device);
            this.wifiScanFragment.updateState(ScanState.BLE_CONNECTING);
            if (!this.bluetoothAdapter.isEnabled()) {
                startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 1);
            }
        }
    }

    /**
     * Shows a non-cancellable error with the expected and actual values joined by " != ".
     */
    public void showMismatchError(String expect, String actual) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        String message = getString(2131821052) + "\n" + expect + " != " + actual;
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * In paired engineering mode the title is the boot-mode label. Otherwise it is the device
     * name, or the serial number when the name is empty; only that fallback updates lastSerial.
     */
    public final void updateTitle() {
        if (this.device != null) {
            String name = this.device.deviceName;
            if (this.engineeringMode && this.device.paired) {
                this.titleText.setText(getString(R.string.boot_mode));
            } else if (TextUtils.isEmpty(name)) {
                this.lastSerial = this.device.serialNumber;
                this.titleText.setText(this.lastSerial);
            } else {
                this.titleText.setText(name);
            }
        }
    }

    /**
     * Steps back one level from the current screen, restarting the right poll. Only these cases
     * fall through to finishing the activity: leaving a connected Wi-Fi setup that was opened in
     * WIFI start mode, leaving the engineering screen of a paired device, and any other screen
     * such as sensor, bind or ERV.
     */
    public final void onBackNavigate() {
        String reason;
        if (this.wifiSetupFragment != null && this.wifiSetupFragment == this.currentFragment) {
            cancelPendingPolls();
            removeWifiSetupFragment();
            // removeWifiSetupFragment keeps the field, so the status of the removed screen can
            // still be read here.
            if (this.wifiSetupFragment.getStatus() != WifiState.CONNECTED) {
                showWifiScanTab();
                if (!this.paused) {
                    this.pollIntervalMs = 5000;
                    this.handler.postDelayed(this.wifiPollRunnable, 0L);
                }
                return;
            }
            // A connected setup returns to the sensor screen unless the activity was started for
            // Wi-Fi.
            if (this.startMode != 2) {
                removeWifiScanFragment();
                showSensorTab();
                if (!this.paused) {
                    this.handler.postDelayed(this.sensorPollRunnable, 0L);
                }
                return;
            }
            reason = "\u5728WIFI\u6309\u4e0bBACK";
        } else if (this.wifiScanFragment != null && this.wifiScanFragment == this.currentFragment && this.startMode != 2) {
            // Only reached outside WIFI start mode; in that mode the scan screen falls through to
            // finishing.
            cancelPendingPolls();
            removeWifiScanFragment();
            showSensorTab();
            if (!this.paused) {
                this.handler.postDelayed(this.sensorPollRunnable, 0L);
            }
            return;
        } else if (this.settingsFragment != null && this.settingsFragment == this.currentFragment) {
            cancelPendingPolls();
            removeSettingsFragment();
            showSensorTab();
            if (!this.paused) {
                this.handler.postDelayed(this.sensorPollRunnable, 0L);
            }
            return;
        } else if (this.chartFragment != null && this.chartFragment == this.currentFragment) {
            cancelPendingPolls();
            synchronized (this) {
                if (this.chartFragment != null) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction trans = fm.beginTransaction();
                    trans.remove(this.chartFragment);
                    trans.commit();
                    if (this.currentFragment == this.chartFragment) {
                        this.currentFragment = null;
                    }
                }
            }
            showSensorTab();
            if (!this.paused) {
                this.handler.postDelayed(this.sensorPollRunnable, 0L);
            }
            return;
        } else if (this.ervErrorFragment != null && this.ervErrorFragment == this.currentFragment) {
            cancelPendingPolls();
            removeErvErrorFragment();
            showErvTab();
            if (!this.paused) {
                this.handler.postDelayed(this.statusPollRunnable, 0L);
            }
            return;
        } else if (this.ervThresholdFragment != null && this.ervThresholdFragment == this.currentFragment) {
            cancelPendingPolls();
            removeErvThresholdFragment();
            showErvTab();
            if (!this.paused) {
                this.handler.postDelayed(this.statusPollRunnable, 0L);
            }
            return;
        } else if (this.engModeFragment != null && this.engModeFragment == this.currentFragment) {
            cancelPendingPolls();
            removeEngModeFragment();
            if (!this.device.paired) {
                showSensorTab();
                if (!this.paused) {
                    this.handler.postDelayed(this.sensorPollRunnable, 0L);
                }
                return;
            }
            // A paired device in engineering mode leaves the activity from here instead of showing
            // the sensor screen.
            reason = "\u5728\u5de5\u7a0b\u6a21\u5f0f\u6309";
        } else if (this.sensorFragment2 != null && this.sensorFragment2 == this.currentFragment) {
            cancelPendingPolls();
            synchronized (this) {
                if (this.sensorFragment2 != null) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction trans = fm.beginTransaction();
                    trans.remove(this.sensorFragment2);
                    trans.commit();
                    if (this.currentFragment == this.sensorFragment2) {
                        this.currentFragment = null;
                    }
                }
            }
            showEngModeFragment();
            if (!this.paused) {
                this.handler.postDelayed(this.deviceInfoPollRunnable, 0L);
            }
            return;
        } else if (this.mqttFragment != null && this.mqttFragment == this.currentFragment) {
            cancelPendingPolls();
            synchronized (this) {
                if (this.mqttFragment != null) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction trans = fm.beginTransaction();
                    trans.remove(this.mqttFragment);
                    trans.commit();
                    if (this.currentFragment == this.mqttFragment) {
                        this.currentFragment = null;
                    }
                }
            }
            showEngModeFragment();
            if (!this.paused) {
                this.handler.postDelayed(this.deviceInfoPollRunnable, 0L);
            }
            return;
        } else {
            reason = "Press Back finish()";
        }
        // The reason string only goes to the log.
        finishWithError(reason);
    }

    /**
     * Relabels the ERV tab only when the device's model id changes, which avoids posting UI work
     * on every update.
     */
    public final void updateModeLabel() {
        if (this.device == null) {
            return;
        }

        int id = this.device.ervModelId;
        if (this.ervModel != id) {
            this.ervModel = id;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DeviceActivity.this.ervTab.setText(DeviceActivity.this.ervModel == 5 ? R.string.esun_purifier : R.string.ventilation);
                }
            });
        }
    }

    /**
     * Only configures the setup screen with the network and a listener; it does not show it.
     */
    public final void showWifiSetup(String ssid, int security) {
        if (this.wifiSetupFragment == null) {
            this.wifiSetupFragment = new WifiScreen();
        }
        this.wifiSetupFragment.setParam(this, ssid, security);
        this.wifiSetupFragment.setListener(
                new WifiScreen.SetupListener() {
                    // Called when setup closes. A connected result goes back to the scan screen.
                    // Otherwise the activity finishes in WIFI start mode, or returns to the sensor
                    // screen.
                    public void onClosed(boolean isConnected) {
                        if (DeviceActivity.this.wifiSetupFragment != null && DeviceActivity.this.wifiSetupFragment == DeviceActivity.this.currentFragment) {
                            DeviceActivity.this.cancelPendingPolls();
                            DeviceActivity.this.removeWifiSetupFragment();
                            if (isConnected) {
                                DeviceActivity.this.showWifiScanTab();
                                if (!DeviceActivity.this.paused) {
                                    DeviceActivity.this.pollIntervalMs = 5000;
                                    DeviceActivity.this.handler.postDelayed(DeviceActivity.this.wifiPollRunnable, 0L);
                                }
                            } else if (DeviceActivity.this.startMode == 2) {
                                DeviceActivity.this.removeWifiScanFragment();
                                DeviceActivity.this.finishWithError("WIFI按BACK");
                            } else {
                                DeviceActivity.this.removeWifiScanFragment();
                                DeviceActivity.this.showSensorTab();
                                if (!DeviceActivity.this.paused) {
                                    DeviceActivity.this.handler.postDelayed(DeviceActivity.this.sensorPollRunnable, 0L);
                                }
                            }
                        }
                    }

                    // Decides by the status of the removed screen. Anything but CONNECTED returns
                    // to the scan screen; a connected one finishes in WIFI start mode and
                    // otherwise returns to the sensor screen.
                    public void onCanceled() {
                        if (DeviceActivity.this.wifiSetupFragment != null && DeviceActivity.this.wifiSetupFragment == DeviceActivity.this.currentFragment) {
                            DeviceActivity.this.cancelPendingPolls();
                            DeviceActivity.this.removeWifiSetupFragment();
                            if (DeviceActivity.this.wifiSetupFragment.getStatus() != WifiState.CONNECTED) {
                                DeviceActivity.this.showWifiScanTab();
                                if (!DeviceActivity.this.paused) {
                                    DeviceActivity.this.pollIntervalMs = 5000;
                                    DeviceActivity.this.handler.postDelayed(DeviceActivity.this.wifiPollRunnable, 0L);
                                }
                            } else if (DeviceActivity.this.startMode == 2) {
                                DeviceActivity.this.finishWithError("取消設定 WIFI");
                            } else {
                                DeviceActivity.this.removeWifiScanFragment();
                                DeviceActivity.this.showSensorTab();
                                if (!DeviceActivity.this.paused) {
                                    DeviceActivity.this.handler.postDelayed(DeviceActivity.this.sensorPollRunnable, 0L);
                                }
                            }
                        }
                    }

                    // Sends the credentials, with a null password for security 0, and moves the
                    // screen to WAIT_RSP or FAIL depending on whether the write was made.
                    public void onSettingRequest(String ssid, int security, String password) {
                        boolean ret = false;
                        if (DeviceActivity.this.bleService != null && DeviceActivity.this.device != null) {
                            ret = DeviceActivity.this.bleService.setupWifi(DeviceActivity.this.device, DeviceActivity.this.gatt, DeviceActivity.this.notifyCharacteristic, DeviceActivity.this.writeCharacteristic, ssid, security == 0 ? null : password);
                        }
                        Log.d(DeviceActivity.TAG, "onSettingRequest ret=" + ret);
                        if (DeviceActivity.this.wifiSetupFragment != null && DeviceActivity.this.wifiSetupFragment == DeviceActivity.this.currentFragment) {
                            DeviceActivity.this.wifiSetupFragment.setStatus(ret ? WifiState.WAIT_RSP : WifiState.FAIL);
                        }
                    }
                }
        );
    }

    /**
     * Errors are only logged; for example, a null service throws a NullPointerException that is
     * caught here.
     */
    public void refreshSensorStatus() {
        try {
            this.bleService.getSensorStatus(this.device, this.gatt, this.notifyCharacteristic, this.writeCharacteristic);
        } catch (Exception e) {
            Log.e(TAG, "get sensor short fail", e);
        }
    }

    /**
     * Each remove method only commits the removal and keeps the field, so the same fragment
     * instance is reused when its screen opens again.
     */
    public final synchronized void removeEngModeFragment() {
        if (this.engModeFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            trans.remove(this.engModeFragment);
            trans.commit();
            if (this.currentFragment == this.engModeFragment) {
                this.currentFragment = null;
            }
        }
    }

    public final synchronized void removeErvFragment() {
        if (this.ervFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            trans.remove(this.ervFragment);
            trans.commit();
            if (this.currentFragment == this.ervFragment) {
                this.currentFragment = null;
            }
        }
    }

    public final synchronized void removeErvErrorFragment() {
        if (this.ervErrorFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            trans.remove(this.ervErrorFragment);
            trans.commit();
            if (this.currentFragment == this.ervErrorFragment) {
                this.currentFragment = null;
            }
        }
    }

    public final synchronized void removeErvThresholdFragment() {
        if (this.ervThresholdFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            trans.remove(this.ervThresholdFragment);
            trans.commit();
            if (this.currentFragment == this.ervThresholdFragment) {
                this.currentFragment = null;
            }
        }
    }

    public final synchronized void removeSensorFragment() {
        if (this.sensorFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            trans.remove(this.sensorFragment);
            trans.commit();
            if (this.currentFragment == this.sensorFragment) {
                this.currentFragment = null;
            }
        }
    }

    public final synchronized void removeSettingsFragment() {
        if (this.settingsFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            trans.remove(this.settingsFragment);
            trans.commit();
            if (this.currentFragment == this.settingsFragment) {
                this.currentFragment = null;
            }
        }
    }

    /**
     * Unlike the other remove methods, it acts only when the scan screen is current, and it also
     * hides the reload button.
     */
    public final synchronized void removeWifiScanFragment() {
        if (this.wifiScanFragment != null && this.wifiScanFragment == this.currentFragment) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            trans.remove(this.wifiScanFragment);
            trans.commit();
            if (this.currentFragment == this.wifiScanFragment) {
                this.currentFragment = null;
            }
            this.reloadButton.setVisibility(View.GONE);
        }
    }

    public final synchronized void removeWifiSetupFragment() {
        if (this.wifiSetupFragment != null && this.wifiSetupFragment == this.currentFragment) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            trans.remove(this.wifiSetupFragment);
            trans.commit();
            if (this.currentFragment == this.wifiSetupFragment) {
                this.currentFragment = null;
            }
        }
    }

    /**
     * Request code 0 returns the picked firmware file, 1 the Bluetooth enable request, and 3
     * finishes the activity after success for a paired device. resultCode -1 is
     * Activity.RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                // A file is used only while a transfer is pending; otherwise the result is
                // ignored.
                if (this.dfuInProgress) {
                    boolean ok = true;
                    if (resultCode == -1) {
                        Uri uri = data.getData();
                        data.getType();
                        String fileName = DocumentFile.fromSingleUri(this, uri).getName();
                        // A name that cannot be read, or that does not match the pattern (a fixed
                        // prefix, then v and three number groups of 1–2, 1–2 and 1–3 digits, then
                        // the bin extension), is rejected with a mismatch dialog.
                        if (fileName == null) {
                            showMismatchError("", "");
                            ok = false;
                        } else if (!Pattern.compile("UNOSNR_v([0-9]{1,2})_([0-9]{1,2})_([0-9]{1,3}).bin").matcher(fileName).matches()) {
                            showMismatchError("UNOSNR_", fileName);
                            ok = false;
                        }
                        if (ok) {
                            this.dfuUri = uri;
                            // If startDfu fails it calls resetDfu, which clears dfuUri, so the
                            // check below resets again and no dialog is built.
                            startDfu(uri);
                        } else {
                            this.dfuUri = null;
                        }
                    } else {
                        this.dfuUri = null;
                    }
                    // With a file accepted and the first piece sent, a non-cancellable progress
                    // dialog is built. Its cancel button goes to DeviceClickListener.
                    if (this.dfuUri == null) {
                        resetDfu();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        View layout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.progress, null);
                        ((TextView) layout.findViewById(R.id.progress_title)).setText(R.string.sensor_dfu);
                        builder.setView(layout);
                        builder.setCancelable(false);
                        this.progressDialog = builder.create();
                        this.progressMsg = (TextView) layout.findViewById(R.id.progress_msg);
                        this.progressBar = (ProgressBar) layout.findViewById(R.id.progress_bar);
                        this.progressLoader = (ProgressBar) layout.findViewById(R.id.progress_loader);
                        this.progressBar.setVisibility(View.GONE);
                        this.progressCancelButton = (Button) layout.findViewById(R.id.progress_cancel_button);
                        this.progressCancelButton.setOnClickListener(new DeviceClickListener(this));
                        this.progressDialog.show();
                    }
                }
                break;
            case 1:
                this.bluetoothAdapter.isEnabled();
                break;
            case 3:
                if (resultCode == -1 && this.device.paired) {
                    finishWithError("Device DFU OK, call finish");
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // This becomes the default handler for uncaught exceptions on every thread of the process,
        // not just this activity.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        this.activityId = instanceCount;
        instanceCount++;
        Log.d(TAG, "@@~ onCreate: id=" + this.activityId);
        boolean showBind = false;
        Intent intent = getIntent();
        this.bluetoothAdapter = ((BluetoothManager) getSystemService("bluetooth")).getAdapter();
        this.deviceAddress = null;
        // onCreate runs on the main thread, so every poll and delayed task runs there too.
        this.handler = new Handler(Looper.myLooper());
        this.deviceReady = false;
        this.initialPollDone = false;
        this.currentFragment = null;
        if (intent != null) {
            final String start;
            this.deviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
            showBind = intent.getBooleanExtra("SHOW_BINDING", false);
            this.engineeringMode = intent.getBooleanExtra("IS_ENGINEERING_MOD", false);
            // Maps the start mode to the numbers listed on startMode; a missing or unknown value
            // becomes 0 (sensor).
            start = intent.getStringExtra("START_MODE");
            if ("BIND".equals(start)) {
                this.startMode = 1;
            } else if ("ERV".equals(start)) {
                this.startMode = 3;
            } else if ("WIFI".equals(start)) {
                this.startMode = 2;
            } else if ("MESH".equals(start)) {
                this.startMode = 6;
            } else {
                this.startMode = 0;
                // In sensor start mode, after 5 seconds, it checks the per-serial auto-update
                // preference, whose default is -1. An unset value is stored as 1 and enables
                // updates, 1 enables them, and any other value disables them. An empty serial is
                // not stored but still enables updates.
                if (this.deviceAddress != null) {
                    // check for an automatic firmware update once the device info is known
                    this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boolean autoUpdate = false;
                            if (DeviceActivity.this.device != null && DeviceActivity.this.device.monitoring) {
                                String sn = DeviceActivity.this.device.serialNumber;
                                if (sn != null) {
                                    int isAutoUpdate = CommonUtils.getIntPref(DeviceActivity.this, "AUTO_UPDATE_PREFIX_" + sn, -1);
                                    if (isAutoUpdate == -1) {
                                        if (sn.length() > 0) {
                                            String key = "AUTO_UPDATE_PREFIX_" + sn;
                                            PreferenceManager.getDefaultSharedPreferences(DeviceActivity.this).edit().putInt(key, 1)
                                                    .commit();
                                        }
                                        autoUpdate = true;
                                    } else if (isAutoUpdate == 1) {
                                        autoUpdate = true;
                                    }
                                }
                                if (autoUpdate) {
                                    SensorDevice target = DeviceActivity.this.device;
                                    if (target != null) {
                                        Iterator<FirmwareItem> iterator = FirmwareItem.items.iterator();
                                        // Stops at the first firmware item whose startAutoUpdate
                                        // returns true.
                                        while (iterator.hasNext() && !iterator.next().startAutoUpdate(target)) {
                                        }
                                    }
                                }
                            }
                        }
                    }, 5000L);
                }
            }
        }
        // With no address there is nothing to connect to, so the activity logs, reports and
        // finishes before setting any layout.
        if (this.deviceAddress == null) {
            Log.e(TAG, "No device address!");
            RemoteLogger.report("LogHelper", "no Device Address!", null);
            finishWithError("Intent has no device address");
            return;
        }
        setContentView(R.layout.activity_device);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        ((ImageView) findViewById(R.id.toolbar_back_icon)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceActivity.this.onBackNavigate();
            }
        });
        ((TextView) findViewById(R.id.toolbar_back_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceActivity.this.onBackNavigate();
            }
        });
        this.titleText = (TextView) findViewById(R.id.toolbar_title);
        this.tabGroup = findViewById(R.id.tab);
        this.ervErrorIcon = (ImageView) findViewById(R.id.erv_error_icon);
        this.iaqTab = (TextView) findViewById(R.id.iaq_tab);
        this.iaqTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When Bluetooth is not ready, a tab tap asks for permissions and enabling instead
                // of switching screens.
                if (DeviceActivity.instance == null || DeviceActivity.instance.isBleReady()) {
                    DeviceActivity.showSensorTabIfNeeded(DeviceActivity.this);
                } else {
                    DeviceActivity.this.ensureBluetooth();
                }
            }
        });
        this.ervTabGroup = findViewById(R.id.erv_tab_group);
        this.fanHeaterTab = (TextView) findViewById(R.id.fan_heater);
        this.fanHeaterTab.setVisibility(View.GONE);
        this.ervTab = (TextView) findViewById(R.id.erv_tab);
        this.ervTabGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceActivity.instance == null || DeviceActivity.instance.isBleReady()) {
                    // Leaving for the ERV screen removes every other main screen, checks location,
                    // and starts the ERV status poll.
                    if (DeviceActivity.this.ervFragment == null || DeviceActivity.this.ervFragment != DeviceActivity.this.currentFragment) {
                        DeviceActivity.this.removeWifiScanFragment();
                        DeviceActivity.this.removeWifiSetupFragment();
                        DeviceActivity.this.removeSettingsFragment();
                        DeviceActivity.this.removeErvErrorFragment();
                        DeviceActivity.this.removeErvThresholdFragment();
                        DeviceActivity.this.removeSensorFragment();
                        DeviceActivity.this.checkLocationMode();
                        DeviceActivity.this.cancelPendingPolls();
                        DeviceActivity.this.showErvTab();
                        if (!DeviceActivity.this.paused) {
                            DeviceActivity.this.handler.postDelayed(DeviceActivity.this.statusPollRunnable, 0L);
                        }
                    }
                } else {
                    DeviceActivity.this.ensureBluetooth();
                }
            }
        });
        this.tabGroup.setVisibility(View.GONE);
        this.reloadButton = (ImageView) findViewById(R.id.reload);
        this.reloadButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A rescan runs only on the scan screen, when active, and once that screen
                        // has left BLE_CONNECTING.
                        if (!DeviceActivity.this.paused && DeviceActivity.this.wifiScanFragment != null
                                && DeviceActivity.this.wifiScanFragment == DeviceActivity.this.currentFragment
                                && DeviceActivity.this.wifiScanFragment.state != ScanState.BLE_CONNECTING) {
                            DeviceActivity.this.wifiScanFragment.checkWifiEnabled();
                            DeviceActivity.this.wifiScanFragment.startScan();
                        }
                    }
                }
        );
        this.reloadButton.setVisibility(View.GONE);

        // Saved screens map to the startMode numbers (0 sensor, 2 Wi-Fi, 3 ERV), plus 4 for the
        // engineering screens; anything else stays -1.
        int fragment = -1;
        if (savedInstanceState != null) {
            String saved = savedInstanceState.getString("Fragment");
            if ("ERV".equals(saved)) {
                fragment = 3;
            } else if ("WIFI".equals(saved)) {
                fragment = 2;
            } else if ("SENSOR".equals(saved)) {
                fragment = 0;
            } else if ("ENGINEER".equals(saved)) {
                fragment = 4;
            }
        }
        // A saved screen outranks SHOW_BINDING. For example, SHOW_BINDING with no saved state
        // opens the bind screen, while SHOW_BINDING with a saved ERV screen opens ERV unless
        // startMode is 1.
        if (!showBind || fragment != -1) {
            if (this.startMode == 1) {
                showBindFragment();
            } else {
                if (fragment == -1) {
                    fragment = this.startMode;
                }
                if (fragment == 2) {
                    showWifiScanTab();
                } else if (fragment == 3) {
                    this.tabGroup.setVisibility(View.VISIBLE);
                    showErvTab();
                } else if (fragment == 4) {
                    showEngModeFragment();
                } else {
                    showSensorTab();
                }
            }
        } else {
            showBindFragment();
        }
        // Flag 1 is Context.BIND_AUTO_CREATE, which creates the service if it is not running. The
        // connection arrives later in onServiceConnected.
        bindService(new Intent(this, BleDeviceService.class), this.serviceConnection, 1);
    }

    /**
     * Drops the link unless a transfer is running, and detaches the listeners. It clears the
     * service's response callback only if it is still this activity's dfuCallback, so a newer
     * activity's callback is kept. It then cuts every fragment's listener.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "@@~ onDestroy:id" + this.activityId);
        this.currentFragment = null;
        if (this.bleService != null) {
            if (!this.dfuInProgress) {
                this.bleService.stopConnect();
            }
            this.bleService.removeListener(this.connectionListener);
            BleDeviceService service = this.bleService;
            BleDeviceService.ResponseCallback callback = this.dfuCallback;
            synchronized (service) {
                if (service.responseCallback == callback) {
                    service.responseCallback = null;
                }
            }
        }
        if (this.device != null) {
            this.device.removeListener(this.deviceListener);
        }
        // the service is bound only when onCreate found a device address
        if (this.deviceAddress != null) {
            unbindService(this.serviceConnection);
        }
        cancelPendingPolls();
        this.bleService = null;
        this.handler.removeCallbacks(this.noopRunnable);

        if (this.sensorFragment != null) {
            this.sensorFragment.setListener(null);
            this.sensorFragment = null;
        }
        if (this.bindFragment != null) {
            this.bindFragment.listener = null;
            this.bindFragment = null;
        }
        if (this.wifiScanFragment != null) {
            this.wifiScanFragment.detachListener();
            this.wifiScanFragment = null;
        }
        if (this.wifiSetupFragment != null) {
            this.wifiSetupFragment.clearListener();
            this.wifiSetupFragment = null;
        }
        if (this.settingsFragment != null) {
            this.settingsFragment.clearControl();
            this.settingsFragment = null;
        }
        if (this.chartFragment != null) {
            this.chartFragment = null;
        }

        if (this.engModeFragment != null) {
            this.engModeFragment.clearListener();
            this.engModeFragment = null;
        }
        if (this.sensorFragment2 != null) {
            this.sensorFragment2.clearListener();
            this.sensorFragment2 = null;
        }
        if (this.mqttFragment != null) {
            this.mqttFragment.clearListener();
            this.mqttFragment = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        this.paused = true;
        Log.d(TAG, "@@~ DeviceActivty onPause");
        // The no-ERV dialog is dropped so it cannot outlive the window.
        if (this.noErvDialog != null) {
            this.noErvDialog.dismiss();
            this.noErvDialog = null;
        }
        if (this.bleService != null) {
            // A running transfer or skipStopConnect keeps the link up across the pause.
            if (!(this.dfuInProgress || this.skipStopConnect)) {
                this.bleService.stopConnect();
            }
            this.bleService.removeListener(this.connectionListener);
        }
        if (this.device != null) {
            this.device.removeListener(this.deviceListener);
        }
        cancelPendingPolls();
        this.handler.removeCallbacks(this.noopRunnable);
        // Unregisters only what onResume registered, which avoids the exception for an unknown
        // receiver.
        if (this.receiverRegistered) {
            unregisterReceiver(this.locationReceiver);
            this.receiverRegistered = false;
        }
        super.onPause();
    }

    /**
     * When Bluetooth is not ready, bindDevice(false) only fills the screens, with no listeners and
     * no connect. The sensor, bind and chart screens skip the location check. The other screens
     * with location off register the receiver, bind without connecting, and return. Otherwise
     * permissions or enabling are requested, and then the device is bound with listeners and
     * connected.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "@@~ DeviceActivty onResume: id" + this.activityId);
        this.paused = false;
        this.skipStopConnect = false;
        if (!instance.isBleReady()) {
            super.onResume();
            bindDevice(false);
            return;
        }
        if (this.bleService == null) {
            bindService(new Intent(this, BleDeviceService.class), this.serviceConnection, 1);
        }
        if ((this.ervFragment != null && this.ervFragment == this.currentFragment)
                || (this.ervErrorFragment != null && this.ervErrorFragment == this.currentFragment)
                || (this.ervThresholdFragment != null && this.ervThresholdFragment == this.currentFragment)
                || (this.wifiSetupFragment != null && this.wifiSetupFragment == this.currentFragment)
                || (this.wifiScanFragment != null && this.wifiScanFragment == this.currentFragment)
                || (this.settingsFragment != null && this.settingsFragment == this.currentFragment)
                || (this.engModeFragment != null && this.engModeFragment == this.currentFragment)
                || (this.sensorFragment2 != null && this.sensorFragment2 == this.currentFragment)
                || (this.mqttFragment != null && this.mqttFragment == this.currentFragment)) {
            if (checkLocationMode()) {
                super.onResume();
                if (this.bleService != null) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.location.MODE_CHANGED");
                    registerReceiver(this.locationReceiver, filter);
                    this.receiverRegistered = true;
                    bindDevice(false);
                }
                return;
            }
            if (this.bluetoothAdapter.isEnabled()) {
                // A check result other than 0 (PERMISSION_GRANTED) requests the permission, with
                // request code 2 for both.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") != 0) {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 2);
                }
                if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 2);
                }
            } else {
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (!DeviceActivity.this.bluetoothAdapter.isEnabled()) {
                                    DeviceActivity.this.startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 1);
                                }
                            }
                        }
                );
            }
        }
        if (this.bleService != null) {
            bindDevice(true);
        }
        // The ERV screen restarts its poll on resume, because onPause cleared it.
        if (this.ervFragment != null && this.ervFragment == this.currentFragment) {
            Log.e("@@E", "Trigger erv update runnable when resume");
            this.handler.postDelayed(this.statusPollRunnable, 0L);
        }
        // The receiver is registered again here, so a later location-off event shows the dialog.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.location.MODE_CHANGED");
        registerReceiver(this.locationReceiver, filter);
        this.receiverRegistered = true;
        super.onResume();
    }

    /**
     * Finds the device for deviceAddress. It looks in deviceMap first; the service's pending
     * device overrides that when its address matches ignoring case; the scan helper's readyDevices
     * is used only if nothing was found. It finishes the activity when nothing matches. With
     * startConnect it also attaches both listeners and connects.
     */
    public final void bindDevice(boolean startConnect) {
        SendState connecting = SendState.BLE_CONNECTING;
        if (this.bleService == null) {
            return;
        }
        if (startConnect) {
            this.bleService.addListener(this.connectionListener);
        }
        SensorDevice selectedDev = null;
        BleDeviceService bleDeviceService = this.bleService;
        String address = this.deviceAddress;
        synchronized (bleDeviceService) {
            if (bleDeviceService.deviceMap.containsKey(address)) {
                selectedDev = bleDeviceService.deviceMap.get(address);
            }
            try {
                // Errors here are only logged, so a missing pending device falls through to the
                // next lookup.
                if (bleDeviceService.pendingDevice != null && bleDeviceService.pendingDevice.bluetoothDevice.getAddress().equalsIgnoreCase(address)) {
                    selectedDev = bleDeviceService.pendingDevice;
                }
            } catch (Exception e) {
                Log.e(BleDeviceService.TAG, "no temp device", e);
            }
            if (selectedDev == null && SpeedScanHelper.instance.readyDevices.containsKey(address)) {
                selectedDev = SpeedScanHelper.instance.readyDevices.get(address);
            }
        }
        this.device = selectedDev;
        if (this.device == null) {
            Log.e(TAG, "init: No match device!");
            RemoteLogger.report("LogHelper", "No Match Device", null);
            finishWithError("has address but can't find device:" + this.deviceAddress);
            return;
        }
        this.deviceMonitoring = this.device.monitoring;
        // A model not yet known is restored from the preference saved under the serial number.
        if (this.device.model == null) {
            String sn = this.device.serialNumber;
            String model;
            if (sn == null) {
                model = null;
            } else {
                model = CommonUtils.getStringPref("SN_MODEL_PREFIX_" + sn);
            }
            if (model != null) {
                this.device.model = model;
            }
        }
        // Paired engineering mode goes to the engineering screen. A device that is not monitoring
        // goes to the bind screen. Any other device updates whichever screen is current, and the
        // activity finishes when none is.
        if (this.engineeringMode && this.device.paired) {
            showEngModeFragment();
        } else if (!this.deviceMonitoring) {
            if (this.bindFragment == null || this.bindFragment != this.currentFragment) {
                showBindFragment();
            }
            if (this.bindFragment != null) {
                this.bindFragment.state = BindState.CONNECTING;
                runOnUiThread(new HelperRunTask(this.bindFragment));
            }
        } else if (this.sensorFragment != null && this.sensorFragment == this.currentFragment) {
            SensorDevice dev = this.device;
            this.sensorFragment.sensor = dev;
            if (dev != null) {
                Log.e(SensorFragment.TAG, "Show connect by set ble device");
                this.sensorFragment.showConnectDialog();
            }
            SensorAdapter adapter = this.sensorFragment.adapter;
            if (adapter != null) {
                adapter.setSensorData(dev);
            }
            this.sensorFragment.setConnectionState(ConnectionState.BLE_CONNECTING, false);
        } else if (this.wifiSetupFragment != null && this.wifiSetupFragment == this.currentFragment) {
            this.wifiSetupFragment.setDevice(this.device);
            this.wifiSetupFragment.setStatus(WifiState.BLE_CONNECTING);
        } else if (this.wifiScanFragment != null && this.wifiScanFragment == this.currentFragment) {
            this.wifiScanFragment.setBleDevice(this.device);
            this.wifiScanFragment.updateState(ScanState.BLE_CONNECTING);
        } else if (this.settingsFragment != null && this.settingsFragment == this.currentFragment) {
            this.settingsFragment.setDevice(this.device);
            this.settingsFragment.updateState(RequestState.BLE_CONNECTING, true, 0);
        } else if (this.chartFragment != null && this.chartFragment == this.currentFragment) {
            this.chartFragment.device = this.device;
        } else if (this.ervFragment != null && this.ervFragment == this.currentFragment) {
            this.ervFragment.setDevice(this.device);
            this.ervFragment.setState(ControlState.BLE_CONNECTING, true);
        } else if (this.ervErrorFragment != null && this.ervErrorFragment == this.currentFragment) {
            this.ervErrorFragment.setModel(this.device);
            this.ervErrorFragment.setState(State.BLE_CONNECTING);
        } else if (this.ervThresholdFragment != null && this.ervThresholdFragment == this.currentFragment) {
            this.ervThresholdFragment.setDevice(this.device);
            this.ervThresholdFragment.updateStatus(ThresholdStatus.BLE_CONNECTING, true);
        } else if (this.engModeFragment != null && this.engModeFragment == this.currentFragment) {
            this.engModeFragment.setSensorData(this.device);
            this.engModeFragment.handleStatus(connecting, 0, null);
        } else if (this.sensorFragment2 != null && this.sensorFragment2 == this.currentFragment) {
            this.sensorFragment2.setSensorData(this.device);
            this.sensorFragment2.handleStateChange(connecting, 0, null);
        } else if (this.mqttFragment != null && this.mqttFragment == this.currentFragment) {
            this.mqttFragment.setSensorData(this.device);
            this.mqttFragment.setState(connecting, 0, null);
        } else {
            finishWithError("None of update Status select");
        }
        updateTitle();
        boolean lowLight = this.device.lowLight;
        new ArrayList<>().add(this.device);
        updateModeLabel();
        updateTabsVisibility();
        if (startConnect) {
            this.device.addListener(this.deviceListener);
            // A transfer whose link is already connected to this device is not reconnected, so the
            // running transfer keeps its link.
            if (this.bleService != null && startConnect && (!this.dfuInProgress || !this.bleService.isConnectedTo(this.device))) {
                this.bleService.startConnect(this.device);
            }
        }
    }

    /**
     * Sends one sensor firmware piece (stage 0 first, 1 next, 2 last) of an update of total bytes
     * through the service; the device's reply goes to callback. Returns true when it was written.
     */
    public boolean sendDfuCommand(byte dfuState, int total, byte length, byte[] payload, BleDeviceService.ResponseCallback callback) {
        BleDeviceService service = this.bleService;
        if (service == null) {
            return false;
        }
        // The service returns -1 when the piece could not be sent.
        return service.sendDFUCommand(this.device, this.gatt, this.notifyCharacteristic, this.writeCharacteristic, dfuState, total, length, payload, callback) != -1;
    }

    /**
     * Writes a prepared packet directly. This happens only when the service is in state 34 and its
     * gatt, characteristics and device are the same objects this activity holds; otherwise it logs
     * and returns false.
     */
    public boolean sendRawRequest(CommandPacket cp) {
        BleDeviceService service = this.bleService;
        boolean ret = false;
        if (service != null) {
            SensorDevice dstDev = this.device;
            BluetoothGatt dstGatt = this.gatt;
            BluetoothGattCharacteristic dstWc = this.notifyCharacteristic;
            BluetoothGattCharacteristic dstNc = this.writeCharacteristic;
            synchronized (service) {
                if (service.state != 34) {
                    Log.e(BleDeviceService.TAG, "rawRequest: wrong Stage=" + service.state);
                } else if (service.gatt == dstGatt && service.mNotifyCharacteristic == dstWc && service.mWriteCharacteristic == dstNc && service.currentDevice == dstDev) {
                    // the packet carries the sequence number before it is advanced
                    byte seq = BleDeviceService.msgSeq;
                    // The shared sequence counter is a byte, so it wraps from 127 to -128. A reply
                    // is found in pendingCommands under the same byte key.
                    BleDeviceService.msgSeq = (byte) (seq + 1);
                    // The sequence number is stored in the packet's flag and in byte 1, and the
                    // packet is filed under that number so the reply can find it.
                    cp.flag = seq;
                    cp.packet[1] = seq;
                    service.pendingCommands.put(seq, cp);
                    service.mWriteCharacteristic.setValue(cp.packet);
                    // Returns the result of BluetoothGatt.writeCharacteristic, which only says
                    // whether the write was started.
                    ret = dstGatt.writeCharacteristic(service.mWriteCharacteristic);
                    Log.e(BleDeviceService.TAG, "RawRequest req:" + Arrays.toString(cp.packet));
                    Log.d(BleDeviceService.TAG, "rawRequest writeCharacteristic ret=" + ret);
                } else {
                    Log.e(BleDeviceService.TAG, "rawRequest: wrong device parameter");
                }
            }
            return ret;
        }
        return false;
    }

    /**
     * Reads up to 200 bytes, copies them to the cache file, and sends them with a stage of 0 for
     * the first piece, 1 for a middle piece and 2 for the last. For a 450-byte file the stages are
     * 0 (200), 1 (200) and then 2 (50, when the read finds the end). A 150-byte file sends its
     * only piece as stage 2, because the written count reaches the file size.
     */
    public final synchronized boolean sendDfuChunk() {
        boolean result = false;
        if (this.dfuInProgress && this.bleService != null && this.device != null && this.dfuInput != null && this.dfuOutput != null) {
            // chunk stage: 0 = first chunk, 1 = following chunk, 2 = last chunk
            byte id;
            // A full piece sent as (byte) 200 is -56 as a signed Java byte, so the length fits one
            // unsigned byte.
            byte[] data = new byte[200];
            try {
                int size;
                if (!this.dfuFinished) {
                    size = 0;
                    while (size < data.length) {
                        int rd = this.dfuInput.read(data, size, data.length - size);
                        if (rd <= 0) {
                            this.dfuAllSent = true;
                            break;
                        }
                        size += rd;
                    }
                    this.dfuOutput.write(data, 0, size);
                    this.dfuOutput.flush();
                    if (this.dfuWritten == 0) {
                        id = (byte) 0;
                    } else {
                        id = (byte) 1;
                    }
                    this.dfuWritten += (long) size;
                } else {
                    id = (byte) 2;
                    this.dfuAllSent = true;
                    size = 0;
                }
                // A file whose size is an exact multiple of 200, such as 400 bytes, marks its
                // second full piece as the last one here, with no empty piece after it.
                if (this.dfuWritten >= this.dfuFileSize) {
                    this.dfuAllSent = true;
                }
                if (this.dfuAllSent) {
                    id = (byte) 2;
                }
                Log.d(TAG, "send Dfu Pack: writeSize=" + this.dfuWritten + " fileSize" + this.dfuFileSize);
                this.dfuMsgId = this.bleService.sendDFUCommand(this.device, this.gatt, this.notifyCharacteristic, this.writeCharacteristic, id, (int) this.dfuFileSize, (byte) size, data, this.dfuCallback);
                if (this.dfuMsgId != -1) {
                    result = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A send failure or an I/O error ends the whole transfer.
            if (!result) {
                resetDfu();
            }
        }
        return result;
    }

    /**
     * Starts or stops the polls for the debug view. Without a broker URL it polls Wi-Fi status
     * after 400 ms. With a URL and an MQTT status it polls sensors after 200 ms; with a URL and no
     * status it polls the broker after 600 ms. Passing false stops all three.
     */
    public void setupDebugPoll(boolean start) {
        Log.i(TAG, "Setup callback for DebugView:" + start);
        if (start) {
            String brokerUrl = this.device.brokerUrl;
            if (brokerUrl == null || brokerUrl.length() <= 0) {
                this.handler.removeCallbacks(this.wifiPollRunnable);
                this.handler.postDelayed(this.wifiPollRunnable, 400L);
                return;
            }
            this.handler.removeCallbacks(this.wifiPollRunnable);
            if (this.device.mqttStatus != null) {
                this.handler.removeCallbacks(this.ervPollRunnable);
                this.handler.removeCallbacks(this.sensorPollRunnable);
                this.handler.postDelayed(this.sensorPollRunnable, 200L);
                return;
            }
            this.handler.removeCallbacks(this.ervPollRunnable);
            this.handler.postDelayed(this.ervPollRunnable, 600L);
            return;
        }
        this.handler.removeCallbacks(this.wifiPollRunnable);
        this.handler.removeCallbacks(this.ervPollRunnable);
        this.handler.removeCallbacks(this.sensorPollRunnable);
    }

    /**
     * Logs the reason and finishes; the reason goes nowhere else.
     */
    public void finishWithError(String reason) {
        Log.e(TAG, reason);
        finish();
    }

    /**
     * Shows the bind screen with a new listener and the tabs hidden, using show() when it is
     * already current.
     */
    public final synchronized void showBindFragment() {
        if (this.bindFragment == null) {
            this.bindFragment = new BindFragment();
        }
        this.bindFragment.listener = new DeviceBindListener(this);
        this.tabGroup.setVisibility(View.GONE);
        if (this.bindFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction trans;
            if (this.bindFragment == this.currentFragment) {
                trans = fm.beginTransaction();
                trans.show(this.bindFragment);
            } else {
                trans = fm.beginTransaction();
                trans.replace(R.id.fragment_container, this.bindFragment, "BIND");
            }
            trans.commit();
            this.currentFragment = this.bindFragment;
        }
    }

    /**
     * The engineering screen gets the device and a connecting state before the transaction is
     * committed.
     */
    public final synchronized void showEngModeFragment() {
        if (this.engModeFragment == null) {
            this.engModeFragment = new DeviceListFragment(this, R.layout.eng_mode_fragment);
        }
        this.engModeFragment.setListener(new EngineeringMenuCallback(this));
        this.tabGroup.setVisibility(View.GONE);
        if (this.engModeFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            this.engModeFragment.setSensorData(this.device);
            this.engModeFragment.handleStatus(SendState.BLE_CONNECTING, 0, null);
            FragmentTransaction trans;
            if (this.engModeFragment == this.currentFragment) {
                trans = fm.beginTransaction();
                trans.show(this.engModeFragment);
            } else {
                trans = fm.beginTransaction();
                trans.replace(R.id.fragment_container, this.engModeFragment, "Eng_Mode");
            }
            trans.commit();
            this.currentFragment = this.engModeFragment;
        }
    }

    /**
     * Requests the BLE permissions under code 2 and asks to enable the adapter under code 1. It
     * returns false in every case.
     */
    public boolean ensureBluetooth() {
        if (!CommonUtils.hasBlePermissions(this)) {
            CommonUtils.requestBlePermissions(this, 2);
        }
        if (!this.bluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 1);
        }
        return false;
    }

    /**
     * Clears all progress views together, so a later progress update finds them null.
     */
    public synchronized void dismissDfuDialog() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
            this.progressMsg = null;
            this.progressBar = null;
            this.progressLoader = null;
            this.progressCancelButton = null;
        }
    }

    /**
     * The overridden configuration is applied here because applyOverrideConfiguration must run
     * before the resources are first used.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

        Configuration override = new Configuration(newBase.getResources().getConfiguration());

        // ignore the system font size setting
        override.fontScale = 1.0F;

        applyOverrideConfiguration(override);
    }

    /**
     * Returns true when location is off, after showing the location dialog, and false when it is
     * on.
     */
    public final boolean checkLocationMode() {
        if (Settings.Secure.getInt(getContentResolver(), "location_mode", 0) != 0) {
            return false;
        }
        showLocationDisabledDialog();
        return true;
    }

    /**
     * Runs on the UI thread. It handles only the sensor, settings and ERV screens. With ERV on,
     * the tabs show, and the error icon shows when lowLight is set or ervState is 100 or more; -1
     * counts as no error. With ERV off, an ERV screen switches to the sensor screen and shows the
     * no-ERV dialog, and any other screen hides the tabs.
     */
    public final void updateTabsVisibility() {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        synchronized (DeviceActivity.this) {
                            SensorDevice dev = DeviceActivity.this.device;
                            if (dev != null && ((DeviceActivity.this.sensorFragment != null && DeviceActivity.this.currentFragment == DeviceActivity.this.sensorFragment)
                                    || (DeviceActivity.this.settingsFragment != null && DeviceActivity.this.currentFragment == DeviceActivity.this.settingsFragment)
                                    || (DeviceActivity.this.ervFragment != null && DeviceActivity.this.currentFragment == DeviceActivity.this.ervFragment)
                                    || (DeviceActivity.this.ervErrorFragment != null && DeviceActivity.this.currentFragment == DeviceActivity.this.ervErrorFragment)
                                    || (DeviceActivity.this.ervThresholdFragment != null && DeviceActivity.this.currentFragment == DeviceActivity.this.ervThresholdFragment))) {
                                if (dev.isErvOn()) {
                                    boolean lowLight = DeviceActivity.this.device.lowLight;
                                    boolean hasFanHeater = DeviceActivity.this.device.hasErvModel;
                                    int ervState = DeviceActivity.this.device.ervState;
                                    if (!lowLight && !(ervState != -1 && ervState >= 100)) {
                                        if (DeviceActivity.this.ervErrorIcon.getVisibility() != View.GONE) {
                                            DeviceActivity.this.ervErrorIcon.setVisibility(View.GONE);
                                        }
                                    } else if (DeviceActivity.this.ervErrorIcon.getVisibility() != View.VISIBLE) {
                                        DeviceActivity.this.ervErrorIcon.setVisibility(View.VISIBLE);
                                    }
                                    if (DeviceActivity.this.tabGroup.getVisibility() != View.VISIBLE) {
                                        DeviceActivity.this.tabGroup.setVisibility(View.VISIBLE);
                                    }
                                    // The fan/heater tab is only ever hidden here, when the device
                                    // has no ERV model.
                                    if (hasFanHeater || DeviceActivity.this.fanHeaterTab.getVisibility() == View.GONE) {
                                        return;
                                    }
                                    DeviceActivity.this.fanHeaterTab.setVisibility(View.GONE);
                                    return;
                                }
                                if ((DeviceActivity.this.ervFragment != null && DeviceActivity.this.currentFragment == DeviceActivity.this.ervFragment)
                                        || (DeviceActivity.this.ervErrorFragment != null && DeviceActivity.this.currentFragment == DeviceActivity.this.ervErrorFragment)
                                        || (DeviceActivity.this.ervThresholdFragment != null && DeviceActivity.this.currentFragment == DeviceActivity.this.ervThresholdFragment)) {
                                    if (DeviceActivity.this.tabGroup.getVisibility() != View.GONE) {
                                        DeviceActivity.this.tabGroup.setVisibility(View.GONE);
                                    }
                                    DeviceActivity.showSensorTabIfNeeded(DeviceActivity.this);
                                    if (DeviceActivity.this.noErvDialog == null) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceActivity.this);
                                        builder.setTitle(R.string.no_erv_connected);
                                        builder.setMessage(R.string.no_erv_connected_message);
                                        DeviceActivity.this.noErvDialog = builder.create();
                                    }
                                    if (!DeviceActivity.this.noErvDialog.isShowing()) {
                                        DeviceActivity.this.noErvDialog.show();
                                    }
                                    return;
                                }
                                if (DeviceActivity.this.tabGroup.getVisibility() != View.GONE) {
                                    DeviceActivity.this.tabGroup.setVisibility(View.GONE);
                                }
                                return;
                            }
                            // With no device or another screen, the tabs are hidden unless they
                            // are already gone or the ERV screen is current.
                            if (DeviceActivity.this.tabGroup.getVisibility() == View.GONE) {
                                return;
                            }
                            if (DeviceActivity.this.ervFragment != null && DeviceActivity.this.ervFragment == DeviceActivity.this.currentFragment) {
                                return;
                            }
                            DeviceActivity.this.tabGroup.setVisibility(View.GONE);
                        }
                    }
                }
        );
    }

    /**
     * Replaces the combined product placeholder in the string with the single name chosen by
     * isLite(). Without a device the string is returned unchanged.
     */
    public String getFormattedString(int resId) {
        String original = getString(resId);
        if (this.device != null) {
            return original.replace("UNOnext/UNOlite", this.device.isLite() ? "UNOlite" : "UNOnext");
        } else {
            return original;
        }
    }

    /**
     * Opens the picked file and sends the first piece. A file larger than 153600 bytes (150 KiB)
     * is refused with a toast and a reset. A 0-byte file opens the streams but sends nothing.
     * Missing preconditions only clear dfuInProgress.
     */
    public final synchronized void startDfu(Uri dfuUri) {
        if (dfuUri != null && this.dfuInProgress && this.bleService != null && this.device != null) {
            try {
                ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(dfuUri, "r");
                this.dfuFileDescriptor = descriptor;
                this.dfuFileSize = 0L;
                if (descriptor == null || (this.dfuFileSize = descriptor.getStatSize()) <= 153600L) {
                    this.dfuInput = new ParcelFileDescriptor.AutoCloseInputStream(this.dfuFileDescriptor);
                    // Every piece read is also written to this cache file as it is sent.
                    this.dfuOutput = new FileOutputStream(new File(getCacheDir(), "test.test"));
                    this.dfuAllSent = false;
                    this.dfuWritten = 0L;
                    if (0L < this.dfuFileSize) {
                        sendDfuChunk();
                    }
                    return;
                }
                Toast.makeText(this, getText(R.string.dfu_file_too_large), Toast.LENGTH_SHORT).show();
                try {
                    this.dfuFileDescriptor.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                resetDfu();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                resetDfu();
            }
            return;
        }
        this.dfuInProgress = false;
    }

    @Override
    public void onBackPressed() {
        onBackNavigate();
    }

    /**
     * Stores which screen group is current under "Fragment" for onCreate to read back. The bind
     * screen stores null, which onCreate treats as no saved screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (this.currentFragment != null) {
            String fragment;
            if (this.currentFragment == this.bindFragment) {
                fragment = null;
            } else if (this.currentFragment == this.engModeFragment || this.currentFragment == this.sensorFragment2 || this.currentFragment == this.mqttFragment) {
                fragment = "ENGINEER";
            } else if (this.currentFragment == this.ervFragment || this.currentFragment == this.ervThresholdFragment || this.currentFragment == this.ervErrorFragment) {
                fragment = "ERV";
            } else if (this.currentFragment == this.wifiScanFragment || this.currentFragment == this.wifiSetupFragment) {
                fragment = "WIFI";
            } else {
                fragment = "SENSOR";
            }
            outState.putString("Fragment", fragment);
        }
    }

    /**
     * Ready means the BLE permissions are granted, the adapter is on (or there is no adapter), and
     * location mode is not off.
     */
    public boolean isBleReady() {
        if (!CommonUtils.hasBlePermissions(this)) {
            return false;
        }
        if (this.bluetoothAdapter == null || this.bluetoothAdapter.isEnabled()) {
            return Settings.Secure.getInt(getContentResolver(), "location_mode", 0) != 0;
        } else {
            return false;
        }
    }

    /**
     * Restarts the settings poll once the device has had time to apply a control-mode change;
     * a dropped link is reconnected by the connection listener on its own.
     */
    public void resumeDevice() {
        synchronized (this) {
            // Only while active and with a service; the settings loop restarts at once.
            if (!this.paused && this.bleService != null) {
                cancelPendingPolls();
                this.handler.postDelayed(this.lightPollRunnable, 0L);
            }
        }
    }

    /**
     * Clears the seven poll loops. The reboot, refresh and hide-dialog runnables are not touched.
     */
    public void cancelPendingPolls() {
        this.handler.removeCallbacks(this.statusPollRunnable);
        this.handler.removeCallbacks(this.sensorPollRunnable);
        this.handler.removeCallbacks(this.wifiPollRunnable);
        this.handler.removeCallbacks(this.lightPollRunnable);
        this.handler.removeCallbacks(this.engPollRunnable);
        this.handler.removeCallbacks(this.ervPollRunnable);
        this.handler.removeCallbacks(this.deviceInfoPollRunnable);
    }

    /**
     * Ends a transfer in any state. It clears the counters and the Uri, closes the streams and
     * descriptor (an error stops the remaining closes), dismisses the dialog, and restarts the
     * engineering poll when that screen is current.
     */
    public final synchronized void resetDfu() {
        this.dfuInProgress = false;
        this.dfuFinished = false;
        this.dfuUri = null;
        this.dfuFileSize = 0L;
        this.dfuWritten = 0L;
        try {
            if (this.dfuInput != null) {
                this.dfuInput.close();
                this.dfuInput = null;
            }
            if (this.dfuOutput != null) {
                this.dfuOutput.close();
                this.dfuOutput = null;
            }
            if (this.dfuFileDescriptor != null) {
                this.dfuFileDescriptor.close();
                this.dfuFileDescriptor = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        dismissDfuDialog();
        if (!this.paused && this.engModeFragment != null && this.engModeFragment == this.currentFragment) {
            this.handler.postDelayed(this.deviceInfoPollRunnable, 0L);
        }
    }

    /**
     * Builds a 4-byte packet: byte 0 is 31, byte 1 is left for sendRawRequest to fill with the
     * sequence number, and bytes 2–3 hold seq with the low byte first. For example, seq 300 gives
     * 44 and 1. The reply runs run through DeviceUpdateRunnable.
     */
    public void sendPacketWithCallback(int seq, Runnable run) {
        CommandPacket p = new CommandPacket();
        byte[] cmd = new byte[4];
        p.packet = cmd;
        cmd[0] = (byte) 31;
        cmd[2] = (byte) (seq & 255);
        cmd[3] = (byte) ((seq & 65280) >> 8);
        p.callback = new DeviceUpdateRunnable(this, p, run);
        // Sent through instance, the newest activity, not necessarily this one.
        instance.sendRawRequest(p);
    }
}
