/*
 * Manages Bluetooth LE links to sensor devices through one integer state machine kept in state.
 * Values with bit 0x10 walk the devices a scan found one by one: connect, discover the fixed
 * service, request info or sensor data, then disconnect. Values with bit 0x20 hold a lasting
 * connection over which the send*, get* and request methods write command packets. GATT callbacks,
 * scan callbacks and Handler runnables all lock the service and move state, and the timers posted
 * on the handler finish a step when an expected callback does not arrive. Each command starts with
 * a type byte and an id from the shared msgSeq counter; replies come back as notifications, routed
 * by type and matched by id, while listeners from addListener hear of stage changes, scan progress
 * and adapter on/off.
 */
package com.cynorix.isd.uno_next;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.device.CommonUtils;
import app.device.GattSensorRequestTask;
import app.ble.scan.DeviceDatabase;
import app.ble.scan.SensorDevice;
import app.ble.scan.SpeedScanHelper;
import app.device.settings.CommandPacket;
import app.device.settings.LogWrapper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BleDeviceService extends Service implements SpeedScanHelper.ScanListener {

    /**
     * Built from Class.toString, so log lines carry the "class " prefix before the fully qualified
     * name.
     */
    public static final String TAG = BleDeviceService.class.toString();
    /**
     * When true, onServicesDiscovered posts a GattSensorRequestTask for the GATT 500 ms after
     * every discovery callback, whatever its outcome, outside the service lock.
     */
    public static boolean debugDiscovery = false;
    /**
     * Static id counter shared by every command builder: each packet takes msgSeq++ as byte 1, so
     * it wraps from 127 to -128 and on through 0. Replies echo the id in byte 1, which is why the
     * last*MsgId fields hold the same signed byte.
     */
    public static byte msgSeq = 0;

    public static short TVOC_CAL_MIN = 0;

    public static short TVOC_CAL_MAX = 500;

    public static short HUMIDITY_CAL_MIN = 20;

    public static short HUMIDITY_CAL_MAX = 80;

    public static short HCHO_CAL_MIN = 0;

    public static short HCHO_CAL_MAX = 500;

    public static short CO_CAL_MIN = 0;

    public static short CO_CAL_MAX = 100;

    public static short O3_CAL_MIN = 0;

    public static short O3_CAL_MAX = 1000;

    /**
     * Set once in onCreate and may be null when the device has no adapter. The scanner is fetched
     * from it again before each use, because getBluetoothLeScanner returns null while Bluetooth is
     * off.
     */
    public BluetoothAdapter adapter;
    public BluetoothLeScanner scanner;
    public Handler handler;
    /**
     * 0 is idle. Values with bit 0x10 form the scan walk: 16 scanning, 17 connecting to a found
     * device, 18 discovering its services, 19 and 20 waiting for its info and sensor replies, 21
     * disconnecting before scanning resumes, 22 stopping. Values with bit 0x20 form a lasting
     * connection: 32 connecting, 33 connected and discovering, 34 ready for commands, 35
     * disconnecting. Tests such as (state & 0x10) != 0 select a whole group, and every change
     * happens under the service monitor.
     */
    public int state;
    /**
     * Device being probed by the scan walk or held by the connection. GATT callbacks compare
     * addresses against it to tell its events apart from those of any other device.
     */
    public SensorDevice currentDevice;
    /**
     * The single BluetoothGatt the service treats as its own. Every swap goes through replaceGatt,
     * and callbacks compare the GATT they receive against this one to recognise stale connections.
     */
    public BluetoothGatt gatt;
    /**
     * Both are found in onServicesDiscovered on SERVICE_UUID: the notify characteristic carries
     * replies and the write characteristic takes commands. Command methods demand these exact
     * objects back from the caller.
     */
    public BluetoothGattCharacteristic mNotifyCharacteristic;
    public BluetoothGattCharacteristic mWriteCharacteristic;
    /**
     * Created in onCreate and shared with SpeedScanHelper; every SensorDevice built from a scan
     * result is attached to it.
     */
    public DeviceDatabase deviceStorage;
    public final IBinder mBinder = new LocalBinder();
    /**
     * RX_UUID is the characteristic commands are written to, and TX_UUID notifies replies.
     * DESCRIPTOR_UUID is the standard Client Characteristic Configuration descriptor, whose write
     * switches those notifications on.
     */
    public UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public UUID RX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public UUID TX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * CommandPacket keyed by message id. In state 34 a notification whose byte 1 matches a key
     * gets a copy of the whole reply and its callback invoked, and the entry is removed. This
     * happens before the type dispatch, which still sees the same reply.
     */
    public Map<Byte,CommandPacket> pendingCommands = new HashMap<>();
    /**
     * Every known device, stored or scanned. deviceMap indexes the same objects by address, but
     * mergeReadyDevices can leave the map pointing at an older object for an address.
     */
    public final List<SensorDevice> scannedDevices = new ArrayList<>();
    /**
     * Queue for the current scan walk: cleared when a scan or connect starts, appended by
     * onScanResult, and read in order by checkNextDevice through deviceIndex.
     */
    public final List<SensorDevice> foundDevices = new ArrayList<>();
    public final Map<String,SensorDevice> deviceMap = new HashMap<>();
    /**
     * Advertised names used as scan filters. A result whose name equals dfuDeviceName is marked
     * paired, and checkNextDevice never connects to a paired device.
     */
    public String deviceName = "ISD_IAQ";
    public String dfuDeviceName = "DfuTarg";
    /**
     * Next position in foundDevices for checkNextDevice; it is reset to 0 whenever the list is
     * cleared.
     */
    public int deviceIndex = 0;
    /**
     * Last adapter state seen, set in onCreate and by stateReceiver. startScan refuses to start
     * while it is false.
     */
    public boolean bluetoothEnabled = false;
    /**
     * Cursor over wifiData. setupWifi builds the whole message and resets the cursor to 0, and
     * each sendWifiSetup call advances it by the bytes it sent.
     */
    public int wifiOffset = 0;
    public byte[] wifiData = null;
    public List<ConnectionListener> listeners = new ArrayList<>();
    /**
     * Receives the replies to DFU blocks (type 9). sendDFUCommand stores it, and handleDfuResponse
     * calls it with the reply's id and result byte.
     */
    public ResponseCallback responseCallback = null;
    //Broadcast Receiver that detects bluetooth state
    public final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only STATE_ON and STATE_OFF are acted on, and each only when it flips
            // bluetoothEnabled, so repeated broadcasts reach listeners once. Turning off stops a
            // scan walk with reason 4, which listeners get as completedCount, and ends a
            // connection through stopConnect.
            synchronized (this) {
                final String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    switch (newState) {
                        case BluetoothAdapter.STATE_ON:
                            Log.d(TAG, "BLE_ON");
                            if (bluetoothEnabled) {
                                return;
                            }
                            bluetoothEnabled = true;
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            Log.d(TAG, "BLE_OFF");
                            if (!bluetoothEnabled) {
                                return;
                            }
                            bluetoothEnabled = false;
                            if ((state & 0x10) != 0) {
                                stopScan(4);
                            }
                            if ((state & 0x20) != 0) {
                                stopConnect();
                            }
                            // Forced after stopScan and stopConnect, which can leave 22 or 35
                            // behind with a disconnect timer pending. At 0 the later
                            // checkDisconnectRunnable matches none of its states and does nothing.
                            state = 0;
                            break;
                        default:
                            return;
                    }
                    notifyBluetoothState(BleDeviceService.this);
                }
            }
        }
    };
    public SensorDevice pendingDevice = null;
    //Runnable that stops the scan when the scan window ends
    public Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "mStopScan_Runnable:");
            // Posted with a 30 s delay when a scan starts or resumes. Reason 2 reaches listeners
            // through notifyScanProgress as completedCount, so they can tell this timeout from
            // other stops.
            stopScan(2);
        }
    };
    //closes the GATT, recovers the scan or reconnects when a requested disconnect gets no callback
    public Runnable checkDisconnectRunnable = new Runnable() {
        @Override
        public void run(){
            // Posted 1 s after a disconnect is requested, and cancelled by the disconnect
            // callback, so it acts only when that callback is late or missing. It closes whatever
            // GATT is held and finishes the transition itself: 22 ends at idle, 21 returns to
            // scanning, and 35 connects to the device startConnect left in currentDevice or ends
            // at 0.
            synchronized (BleDeviceService.this) {
                if(state == 22) {
                    Log.e(TAG, "@@~ mCheckDisconnect_Runnable: STATE_SCAN_STOPPING");
                    if(gatt != null) {
                        gatt.close();
                        gatt = null;
                    }

                    handler.removeCallbacks(checkDisconnectRunnable);
                    state = 0;
                } else if(state == 21) {
                    Log.e(TAG, "@@~ mCheckDisconnect_Runnable: STATE_SCAN_DISCONNECTING");
                    if(gatt != null) {
                        gatt.close();
                        gatt = null;
                    }
                    handler.removeCallbacks(checkDisconnectRunnable);

                    //recover scan stage
                    state = 16;
                    // Scanning resumes with a fresh 30 s window, the same as when the disconnect
                    // callback arrives in state 21.
                    handler.removeCallbacks(stopScanRunnable);
                    handler.postDelayed(stopScanRunnable, 30000);

                } else if(state == 35) {
                    Log.e(TAG, "@@~ mCheckDisconnect_Runnable: STATE_CONNECT_DISCONNECTING");
                    handler.removeCallbacks(checkDisconnectRunnable);
                    if(gatt != null) {
                        gatt.close();
                        gatt = null;
                    }
                    if(currentDevice != null) {
                        // currentDevice here is the device startConnect chose before moving to 35;
                        // it is connected from scratch. If the adapter is off, listeners get stage
                        // 4 instead.
                        state = 32;
                        if(adapter.isEnabled()) {
                            connectDevice(currentDevice.bluetoothDevice);
                        } else {
                            state = 0;
                            notifyStageChanged(currentDevice, 4, null, null, null);
                        }
                    } else {
                        state = 0;
                    }
                }
            }
        }
    };
    /**
     * Timer shared by two steps of the walk. In 16 it is the 1 s delay after startScan: it flushes
     * batched results, tells SpeedScanHelper to stop through fakeStopScan, and starts walking
     * foundDevices. In 17 it is the per-device timeout, 4 s or 0 for a paired device, and it just
     * moves to the next device. In any other state it does nothing.
     */
    public Runnable checkDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (BleDeviceService.this) {
                if (state == 16) {
                    Log.d(TAG, "mCheckDevice_Runnable: scanning stop");
                    handler.removeCallbacks(checkDeviceRunnable);
                    if (!adapter.isEnabled()) {
                        return;
                    }
                    scanner = adapter.getBluetoothLeScanner();
                    if (scanner != null) {
                        // flushPendingScanResults hands any batched results to scanCallback before
                        // the walk starts reading foundDevices.
                        scanner.flushPendingScanResults(scanCallback);
                        SpeedScanHelper.instance.fakeStopScan();
                    }

                } else if (state == 17) {
                    Log.d(TAG, "mCheckDevice_Runnable: connect no response");
                } else {
                    return;
                }
                checkNextDevice(BleDeviceService.this);
            }
        }
    };

    /**
     * Runs 5 s after discoverServices unless onServicesDiscovered cancels it. If discovery is
     * still pending, it drops the held GATT. During the scan walk (18) it skips to the next
     * device; on a connection (33) it schedules a reconnect, returns to 32 and reports stage 1.
     */
    public Runnable discoveryRetryRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (BleDeviceService.this) {
                Log.d(TAG, " mServiceDiscoveryReconnect_Runnable mState=" + state);
                if ((state == 33 ||
                        state == 18) && currentDevice != null) {
                    replaceGatt(gatt, null);
                    if(state == 18) {
                        checkNextDevice(BleDeviceService.this);
                    } else {
                        scheduleReconnect(BleDeviceService.this, currentDevice.bluetoothDevice);
                        state = 32;
                        notifyStageChanged(currentDevice, 1, null, null, null);
                    }
                }
            }
        }
    };

    /**
     * Posted 20 ms after the connected callback. It re-checks the state because a stop or
     * disconnect may have run in between, then arms discoveryRetryRunnable as the timeout for
     * onServicesDiscovered.
     */
    public Runnable discoverServicesRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (BleDeviceService.this) {
                if (state == 33 || state == 18) {
                    if (gatt != null) {
                        boolean status = gatt.discoverServices();
                        Log.e(TAG,"@@T Discovery Service Start"+gatt.getDevice().getAddress());
                        Log.d(TAG, " Services Discovery ret=" + status);
                        handler.postDelayed(discoveryRetryRunnable, 5000);
                    }
                }
            }
        }
    };

    /**
     * Writes the value sendBindCancelCommand placed on the write characteristic, 50 ms after that
     * call, and only while the connection is still ready (34). A refused write is not retried,
     * unlike in getDataRunnable.
     */
    public Runnable bindCancelRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (BleDeviceService.this) {
                if (state == 34 && gatt != null) {
                    boolean ret;
                    ret = gatt.writeCharacteristic(mWriteCharacteristic);
                    Log.d(TAG, " writeCharacteristic gattbind ret=" + ret);

                }
            }
        }
    };

    public Runnable getDataRunnable = new Runnable() {
        @Override
        public void run() {
            // Writes whatever value was last set on mWriteCharacteristic. Sensor, info and Wi-Fi
            // requests set the value and post this runnable instead of writing directly, and DFU
            // falls back to it when a direct write is refused. When writeCharacteristic returns
            // false it posts itself again 50 ms later, repeating for as long as the state stays
            // 19, 20 or 34 and a GATT is held.
            synchronized (BleDeviceService.this) {
                if (state == 20 ||
                        state == 19 ||
                        state == 34) {
                    if (gatt == null) {
                        Log.e(TAG, " mGattGetData_Runnable mGatt = null");
                        return;
                    }
                    boolean ret;
                    ret = gatt.writeCharacteristic(mWriteCharacteristic);
                    Log.d(TAG, " writeCharacteristic gattgetdata ret=" + ret);
                    if (!ret) {
                        handler.removeCallbacks(getDataRunnable);
                        handler.postDelayed(getDataRunnable, 50);
                    }
                }
            }
        }
    };

    // timeout & skip next device
    public Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (BleDeviceService.this) {
                Log.e(TAG, "mScanGetDataTimeOut_Runnable!!!");
                // Posted for 1 s with every info or sensor request of the walk, and removed by any
                // notification. If it fires, the held GATT is closed and the walk moves on, so a
                // silent device costs about a second on top of its connect time.
                if ((state == 20) ||
                        (state == 19)) {
                    Log.d(TAG, "@@~, close, mScanGetDataTimeOut_Runnable");
                    state = 17;

                    replaceGatt(gatt, null);
                    checkNextDevice(BleDeviceService.this);
                }
            }
        }
    };
    public ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            synchronized (BleDeviceService.this) {
                Log.d(TAG, "onScanResult: mState =" + state);
                super.onScanResult(callbackType, result);
                // Only results arriving in state 16 are used. A new address gets a fresh
                // SensorDevice, added to deviceMap, scannedDevices and the walk queue. A known
                // address is refreshed and queued again only when isDataFresh(true) is false:
                // RSSI, the Bluetooth device and the paired flag come from this result, and its
                // Wi-Fi status is reset. Devices whose data is still fresh are therefore not
                // probed again.
                if (state == 16) {
                    if (result != null) {
                        SensorDevice device = new SensorDevice(result, deviceStorage);
                        if (dfuDeviceName.equals(device.bluetoothDevice.getName())) {
                            device.setPaired(true);
                        }
                        // This local shadows the field of the same name: it is the stored entry
                        // for this address, not the device being probed.
                        SensorDevice currentDevice = deviceMap.get(device.getAddress());
                        if (currentDevice == null) {
                            // One object per address: later results for the same address update
                            // this object in place rather than adding another.
                            deviceMap.put(device.getAddress(), device);
                            scannedDevices.add(device);
                            foundDevices.add(device);
                        } else {
                            int pos = scannedDevices.indexOf(currentDevice);
                            Log.d(TAG, "found =" + pos);
                            if (!scannedDevices.get(pos).getAddress().equals(currentDevice.getAddress())) {
                                Log.e(TAG, "onScanResult, NOT the same device!!!!!");
                            } else if (scannedDevices.get(pos).isDataFresh(true) == false) {
                                currentDevice.rssi = result.getRssi();
                                Log.e("@@", "on scan device");
                                currentDevice.resetWifiStatus();
                                currentDevice.bluetoothDevice = result.getDevice();
                                // The paired flag follows the advertised name on every refresh, so
                                // a device advertising the DFU name is skipped by the walk and one
                                // advertising the normal name is probed.
                                if (dfuDeviceName.equals(device.bluetoothDevice.getName())) {
                                    currentDevice.setPaired(true);
                                } else {
                                    currentDevice.setPaired(false);
                                }
                                if (foundDevices.indexOf(currentDevice) < 0) {
                                    foundDevices.add(currentDevice);
                                }
                            }
                        }

                    }
                }
            }
        }

        @Override
        public void onScanFailed(int i) {
            synchronized (BleDeviceService.this) {
                Log.d(TAG, "onScanFailed:");
                super.onScanFailed(i);
                // Ignored outside the scan group. Otherwise the platform scan is stopped and the
                // walk-start timer removed. A scan that was being stopped (22) ends at idle, and
                // any other scan state falls back to 16.
                if ((state & 0x10) == 0) {
                    Log.d(TAG, "mState =" + state);
                    return;
                }

                scanner = adapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.stopScan(scanCallback);
                }
                handler.removeCallbacks(checkDeviceRunnable);
                if ((state & 0x10) != 0) {
                    if(state == 22) {
                        state = 0;

                    } else {
                        state = 16;
                    }
                }
            }
        }
    };

    public ScanCallback connectScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.d(TAG, "conn_scanCallback onScanResult:");
            super.onScanResult(callbackType, result);
            Log.e(TAG, "mState =" + state);

            // Handles a scan aimed at the current device while connecting (32). The first result
            // with that address starts connectGatt, removes the reconnect timer and stops this
            // scan; a failed scan falls back to the 2 s reconnect timer.
            if (result != null) {
                BluetoothDevice device = result.getDevice();
                if (device != null) {
                    Log.d(TAG, "conn_scanCallback :" + device.getAddress());
                    if (state == 32) {
                        if (currentDevice != null && currentDevice.getAddress().equals(device.getAddress())) {
                            connectDevice(device);
                            handler.removeCallbacks(reconnectRunnable);
                            if (scanner != null) {
                                scanner.flushPendingScanResults(connectScanCallback);
                                scanner.stopScan(connectScanCallback);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int i) {
            if (state == 32) {
                if (currentDevice != null) {
                    scheduleReconnect(BleDeviceService.this, currentDevice.bluetoothDevice);
                }
            }
        }
    };
    public Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Retries connecting the current device every 10 s while the state stays 32 and no
            // GATT is held. Once connectDevice stores a GATT, the next run finds one and stops
            // re-posting. If permissions are missing, connectDevice stores nothing and the retries
            // continue. scheduleReconnect starts the cycle.
            synchronized (BleDeviceService.this) {
                if (currentDevice == null) {
                    return;
                }

                if (state == 32) {
                    if (gatt == null) {
                        replaceGatt(gatt, null);
                        state = 32;
                        connectDevice(currentDevice.bluetoothDevice);
                        handler.removeCallbacks(reconnectRunnable);
                        handler.postDelayed(reconnectRunnable, 10000);
                    }
                }
            }
        }
    };

    /**
     * Id of the last Wi-Fi setup chunk sent. handleWifiSetupResponse acts only on the reply that
     * carries it.
     */
    public byte wifiMsgId = 0;

    public final BluetoothGattCallback gattCallback =  new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic
                characteristic) {
            // Every notification first removes the pending data write and the 1 s walk timeout,
            // whatever the state. In the walk, the info reply (19) is followed by a sensor
            // request, and the sensor reply (20) closes the GATT and moves on, so each device
            // costs at most two round trips. In 34 the reply is routed by its type byte.
            synchronized (BleDeviceService.this) {
                handler.removeCallbacks(getDataRunnable);
                handler.removeCallbacks(scanTimeoutRunnable);
                if (state == 19) {
                    byte[] data;
                    data = characteristic.getValue();
                    SensorDevice device;
                    // A notification from a GATT that is not the current device's, such as one
                    // left from an earlier probe, is applied to that address's deviceMap entry,
                    // and its GATT is closed afterwards.
                    if(!g.getDevice().getAddress().equals(currentDevice.getAddress())) {
                        Log.d(TAG, "onCharacteristicChanged, NOT the same device!!!!!");
                        BluetoothDevice bdevice = g.getDevice();
                        device = deviceMap.get(bdevice.getAddress());

                    } else {
                        device = currentDevice;
                    }
                    if (device != null) {
                        device.updateDeviceInfo(data);
                    }
                    if (device == currentDevice) {
                        String sn = device.serialNumber;
                        state = 20;
                        // Sensor request: type 0 and a new id. Only the value is set here;
                        // getDataRunnable writes it 50 ms later, and scanTimeoutRunnable gives the
                        // device 1 s to answer.
                        data = new byte[2];
                        data[0] = 0;
                        data[1] = msgSeq++;
                        boolean ret;
                        ret = mWriteCharacteristic.setValue(data);

                        Log.d(TAG, " setValue ret=" + ret);

                        handler.postDelayed(getDataRunnable, 50);
                        handler.postDelayed(scanTimeoutRunnable, 1000);
                    } else {
                        Log.d(TAG, "@@~, close, onCharacteristicChanged, STATE_SCAN_SERVICE_GET_INFO complete");
                        replaceGatt(g, null);
                    }
                } else if (state == 20) {
                    byte[] data;
                    data = characteristic.getValue();
                    SensorDevice device;
                    if(!g.getDevice().getAddress().equals(currentDevice.getAddress())) {
                        Log.d(TAG, "onCharacteristicChanged, NOT the same device!!!!!");
                        BluetoothDevice bdevice = g.getDevice();
                        device = deviceMap.get(bdevice.getAddress());

                    } else {
                        device = currentDevice;
                    }
                    if (device != null) {
                        // parseSensorData returns whether it accepted the data; only then do
                        // listeners get the device with completedCount 1.
                        if(device.parseSensorData(data)) {
                            notifyScanProgress(device, 1, 0);
                        }
                    }
                    Log.d(TAG, "@@~, close, onCharacteristicChanged, STATE_SCAN_SERVICE_GET_SENSOR complete");
                    // The probe ends once sensor data arrives, so the link is closed even when the
                    // data was rejected. Only a reply from the current device advances the walk; a
                    // reply from another GATT leaves the walk where it is.
                    replaceGatt(g, null);
                    if (device == currentDevice) {
                        checkNextDevice(BleDeviceService.this);
                    }
                } else if (state == 34) {
                    byte[] data;
                    data = characteristic.getValue();
                    // Byte 0 is the message type and byte 1 the id of the request being answered.
                    // For the typed replies below that check an id, the payload is parsed only
                    // when the id equals the one recorded when the matching request was sent; a
                    // reply to an older request is logged and dropped.
                    if (data.length > 0) {
                        // Notifications from any GATT other than the current device's are dropped
                        // in this state.
                        if (!g.getDevice().getAddress().equals(currentDevice.getAddress())) {
                            Log.e("@@", "error data lenght=0");
                            return;
                        }
                        if(data.length > 1) {
                            // The pendingCommands lookup uses the id alone, so it runs for any
                            // reply type, ahead of and in addition to the type dispatch.
                            byte msgId = data[1];
                            if (pendingCommands.containsKey(msgId)){
                                Log.e(TAG,"Get Msgid of "+msgId+" 's data res");
                                CommandPacket packet = pendingCommands.get(msgId);
                                packet.reply = Arrays.copyOf(data,data.length);
                                Log.e(TAG,"RawRequest res:"+ Arrays.toString(packet.reply));
                                packet.invokeCallback();
                                pendingCommands.remove(msgId);
                            }
                        }
                        // Types handled without an id check: 1 sensor data, 16 device info, 3
                        // sensor channels, 5 result, 7 start response, 9 DFU, 12 Wi-Fi setup and
                        // 14 Wi-Fi status.
                        if (data[0] == 1) {
                            if(currentDevice.parseSensorData(data) == true) {
                                notifyScanProgress(currentDevice, 1, 0);
                            }
                        } else if (data[0] == 16) {
                            currentDevice.updateDeviceInfo(data);
                        } else if (data[0] == 3) {
                            currentDevice.parseSensorChannels(data);
                        } else if (data[0] == 5) {
                            currentDevice.handleResultMessage(data);
                        } else if (data[0] == 7) {
                            currentDevice.handleStartResponse(data);
                        } else if (data[0] == 9) {
                            handleDfuResponse(data);
                        } else if(data[0] == 12) {
                            handleWifiSetupResponse(BleDeviceService.this, data);
                        } else if (data[0] == 14){
                            currentDevice.parseWifiStatus(data);
                        } else if (data[0] == 20) {
                            // Light reply (20) to the type 19 request. Request and reply types
                            // differ by one here, as they do for thresholds 17/18, calibration
                            // 21/22, MQTT 23/24, control mode 29/30, filter reset 31/32 and unit
                            // 33/34.
                            if (data[1] == lastLightReqMsgId) {
                                currentDevice.parseLightResponse(data);
                            } else {
                                Log.d(TAG, "received msgId = " + data[1]);
                                Log.d(TAG, "lastLightReqMsgId msgId = " + lastLightReqMsgId);
                            }
                        } else if (data[0] == 18) {
                            if (data[1] == lastErvThresholdReqMsgId) {
                                currentDevice.parseErvThreshold(data);
                            } else {
                                Log.d(TAG, "received msgId = " + data[1]);
                                Log.d(TAG, "lastErvThresholdReqMsgId msgId = " + lastErvThresholdReqMsgId);
                            }

                        } else if (data[0] == 22) {
                            if (data[1] == lastCalibrationMsgId) {
                                currentDevice.parseCalibrationResponse(data);
                            } else {
                                Log.d(TAG, "received msgId = " + data[1]);
                                Log.d(TAG, "lastCalibrationMsgId msgId = " + lastCalibrationMsgId);
                            }
                        } else if (data[0] == 24) {
                            if (data[1] == lastMqttBrokerMsgId) {
                                currentDevice.parseMqttBrokerResponse(data);
                            } else {
                                Log.d(TAG, "received msgId = " + data[1]);
                                Log.d(TAG, "lastMqttBrokerMsgId msgId = " + lastMqttBrokerMsgId);
                            }
                        }else if (data[0] == 26) {
                            if (data[1] == lastBaudRateResetMsgId) {
                                currentDevice.handleErvModeResponse(data);
                            } else {
                                Log.d(TAG, "received msgId = " + data[1]);
                                Log.d(TAG, "lastBaudRateResetMsgId msgId = " + lastBaudRateResetMsgId);
                            }

                        }else if (data[0] == 28) {
                            if (data[1] == lastWifiDfuMsgId) {
                                currentDevice.parseWifiDfuResponse(data);

                            } else {
                                Log.d(TAG, "received msgId = " + data[1]);
                                Log.d(TAG, "lastWifiDfuMsgId msgId = " + lastWifiDfuMsgId);
                            }

                        } else if (data[0] == 30) {
                            if (data[1] == lastControlModeMsgId) {
                                currentDevice.parseModeResponse(data);
                            } else {
                                Log.d(TAG, "received msgId = " + data[1]);
                                Log.d(TAG, "lastControlModeMsgId msgId = " + lastControlModeMsgId);
                            }
                        } else if (data[0] == 32) {
                            if (data[1] == lastErvFilterResetMsgId) {
                                currentDevice.handleAckResponse(data);
                            } else {
                                Log.d(TAG, "received msgId = " + data[1]);
                                Log.d(TAG, "lastErvFilterResetMsgId msgId = " + lastErvFilterResetMsgId);
                            }
                        } else if (data[0] == 34) {
                            if (data[1] == lastTempDegreeUnitMsgId) {
                                currentDevice.parseUnitResponse(data);
                            } else {
                                Log.d(TAG, "received msgId = " + data[1]);
                                Log.d(TAG, "lastTempDegreeUnitMsgId msgId = " + lastTempDegreeUnitMsgId);
                            }
                        }
                    } else {
                        Log.e("@@", "error data lenght=0");
                    }
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            synchronized (BleDeviceService.this) {
                // For each connect or disconnect event, decides whether g is adopted, disconnected
                // or closed. The decision depends on the state group and on whether g belongs to
                // currentDevice or is the held gatt. Links the state no longer wants are closed at
                // once. On connect, 17 moves to 18 and 32 to 33, and both then start discovery
                // after 20 ms. On disconnect, scan states advance or finish, and connection states
                // reconnect after 2 s or report stage 4 when the adapter is off.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d(TAG, "Connected to GATT server.");
                    Log.e(TAG,"@@T Connected:"+g.getDevice().getAddress());
                    if ((state & 0x10) != 0) {
                        // A connect arriving while the scan is stopping or being left (22, 21).
                        // The held GATT is disconnected, and checkDisconnectRunnable gets 1 s to
                        // finish if no disconnect callback follows. A GATT other than the held one
                        // replaces it instead, and replaceGatt closes the one it replaces.
                        if (state == 22 || state == 21) {
                            if(gatt != null && (gatt == g || gatt.getDevice().getAddress().equals(g.getDevice().getAddress()))) {
                                gatt.disconnect();
                                handler.removeCallbacks(checkDisconnectRunnable);
                                handler.postDelayed(checkDisconnectRunnable, 1000);
                            } else {
                                replaceGatt(BleDeviceService.this.gatt, g);
                            }
                            return;
                        }
                        // The device being probed has connected: its 4 s timeout is removed, g is
                        // adopted, and services are discovered 20 ms later.
                        if (state == 17 && currentDevice != null
                                && currentDevice.getAddress().equals(g.getDevice().getAddress())) {
                            state = 18;

                            handler.removeCallbacks(checkDeviceRunnable);

                            // replaceGatt(gatt, g) closes any other GATT still held from an
                            // earlier probe and makes g the held one.
                            replaceGatt(gatt, g);

                            handler.removeCallbacks(discoverServicesRunnable);
                            handler.postDelayed(discoverServicesRunnable, 20);

                            LogWrapper.debug(TAG, "Attempting to start service discovery");
                            return;
                        }
                        replaceGatt(g, null);
                        Log.d(TAG, "@@~, close, onConnectionStateChange: state is scan Mask bug not same device");
                        return;
                    }
                    // Neither group is active (idle), so no one asked for this link and it is
                    // closed.
                    if ((state & 0x20) == 0) {
                        replaceGatt(g, null);
                        return;
                    }
                    // A connect during 35. With no GATT held, the earlier disconnect has already
                    // completed. For the current device the state drops to 32, so the check below
                    // adopts g as a fresh connection. Another device's GATT is closed, and the
                    // current device reconnects, or stage 4 is reported if the adapter is off.
                    // When the held GATT matches g, it is disconnected again under a new 1 s
                    // timer.
                    if (state == 35) {
                        if (gatt == null) {
                            Log.e(TAG, "@@~ connect, STATE_CONNECT_DISCONNECTING, mGatt == null!!!!");
                            if(currentDevice == null) {
                                replaceGatt(g, null);
                                state = 0;
                            } else {
                                state = 32;
                                if(!currentDevice.getAddress().equals(g.getDevice().getAddress())) {
                                    replaceGatt(g, null);
                                    if(adapter.isEnabled()) {
                                        scheduleReconnect(BleDeviceService.this, currentDevice.getDevice());
                                    } else {
                                        state = 0;
                                        notifyStageChanged(currentDevice, 4, null, null, null);

                                    }
                                }
                            }
                            handler.removeCallbacks(checkDisconnectRunnable);
                        } else if(gatt == g || gatt.getDevice().getAddress().equals(g.getDevice().getAddress())){
                            gatt.disconnect();
                            handler.removeCallbacks(checkDisconnectRunnable);
                            handler.postDelayed(checkDisconnectRunnable, 1000);
                        } else {
                            replaceGatt(g, null);
                        }
                    }
                    // The connecting device has come up: the state becomes 33 and g is adopted.
                    // Stage 2 is reported here in either branch, but the move to 34 with both
                    // characteristics comes from onServicesDiscovered.
                    if(state == 32
                            && currentDevice != null && currentDevice.getAddress().equals(g.getDevice().getAddress())) {
                        handler.removeCallbacks(checkDisconnectRunnable);
                        state = 33;
                        replaceGatt(gatt, g);

                        // A paired (boot-mode) device in engineering mode (dialogShown) skips
                        // discovery and is reported with the characteristics already held.
                        if(currentDevice.isPaired() && CommonUtils.dialogShown == true) {
                            notifyStageChanged(currentDevice, 2, gatt, mNotifyCharacteristic, mWriteCharacteristic);
                        } else {
                            handler.removeCallbacks(discoverServicesRunnable);
                            handler.postDelayed(discoverServicesRunnable, 20);
                            LogWrapper.debug(TAG, "Attempting to start service discovery");
                            notifyStageChanged(currentDevice, 2, gatt, null, null);
                        }
                        return;
                    }
                    if(state == 35) {
                        Log.d(TAG, "@@~, close, onConnectionStateChange: state is STATE_CONNECT_DISCONNECTING");
                        return;
                    }
                    // A connect from a device other than currentDevice while the connect group is
                    // active: listeners get stage 0 for that device if deviceMap knows it, and its
                    // GATT is closed.
                    Log.d(TAG, "@@~, close, onConnectionStateChange: state is Connect Mask but not same device");
                    BluetoothDevice bdevice = g.getDevice();
                    if (bdevice != null) {
                        SensorDevice device = deviceMap.get(bdevice.getAddress());
                        if (device != null) {
                            notifyStageChanged(device, 0,
                                    null, null, null);
                        }
                    }
                    replaceGatt(g, null);

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d(TAG, "@@~, Disconnected from GATT server.");

                    // In the scan group only the held GATT's disconnect counts; any other is
                    // closed and ignored. For the held one, 22 finishes the stop at idle, and 21
                    // resumes scanning at 16 with a new 30 s timer. Any other scan state moves the
                    // walk on when the disconnected device was the one being probed.
                    if ((state & 0x10) != 0) {
                        if (gatt == null) {
                            g.close();
                            Log.d(TAG, "@@~, current GATT is null");
                            return;
                        }
                        // replaceGatt returns true only when g was the held GATT, in which case it
                        // is cleared.
                        if(!replaceGatt(g, null)) {
                            g.close();
                            Log.d(TAG, "@@~, not current GATT");
                            return;
                        }
                        if (state == 22) {
                            handler.removeCallbacks(checkDisconnectRunnable);
                            state = 0;
                        } else if (state == 21) {
                            handler.removeCallbacks(checkDisconnectRunnable);
                            state = 16;
                            handler.removeCallbacks(stopScanRunnable);
                            handler.postDelayed(stopScanRunnable, 30000);
                        } else if (currentDevice != null && currentDevice.getAddress().equals(g.getDevice().getAddress())) {
                            checkNextDevice(BleDeviceService.this);
                        }
                    } else if ((state & 0x20) != 0) {
                        // A disconnect completing 35: both GATT references are dropped. If
                        // startConnect left a new currentDevice, it is reconnected 2 s later from
                        // 32. stopConnect clears currentDevice, so its path ends at 0.
                        if (state == 35) {
                            if (gatt == null) {
                                Log.e(TAG, "@@~ disconnect, STATE_CONNECT_DISCONNECTING, mGatt == null!!!!");
                            }
                            if (gatt == null || gatt == g || gatt.getDevice().getAddress().equals(g.getDevice().getAddress())) {
                                handler.removeCallbacks(checkDisconnectRunnable);
                                replaceGatt(g, null);
                                replaceGatt(gatt, null);
                                if(currentDevice == null) {
                                    state = 0;
                                } else {
                                    state = 32;
                                    if(adapter.isEnabled()) {
                                        scheduleReconnect(BleDeviceService.this, currentDevice.bluetoothDevice);
                                    } else {
                                        state = 0;
                                        notifyStageChanged(currentDevice, 4, null, null, null);
                                    }
                                }
                            } else {
                                replaceGatt(g, null);
                            }
                        } else {
                            // The connection dropped by itself in 32, 33 or 34. For the current
                            // device, both GATTs are closed and a reconnect is scheduled with
                            // stage 1, or stage 4 is reported at state 0 when the adapter is off.
                            // A disconnect from any other device only closes its GATT and reports
                            // stage 0 for its deviceMap entry, which may be null.
                            BluetoothDevice bdevice = g.getDevice();
                            if (bdevice != null) {
                                if (currentDevice != null && currentDevice.getAddress().equals(bdevice.getAddress())) {
                                    replaceGatt(g, null);
                                    replaceGatt(gatt, null);
                                    Log.d(TAG, "@@~, connect,  Disconnected, and device equal current device!!!!!");
                                    if (adapter.isEnabled()) {
                                        scheduleReconnect(BleDeviceService.this, currentDevice.bluetoothDevice);
                                        state = 32;
                                        notifyStageChanged(currentDevice, 1, null, null, null);

                                    } else {
                                        state = 0;
                                        notifyStageChanged(currentDevice, 4,
                                                null, null, null);
                                    }

                                } else {
                                    replaceGatt(g, null);
                                    SensorDevice device = deviceMap.get(g.getDevice().getAddress());

                                    notifyStageChanged(device, 0, null, null, null);
                                }
                            }
                        }
                    }
                } else {
                    // Any other newState just closes g.
                    Log.d(TAG, "mState = " + state);
                    replaceGatt(g, null);
                }
            }
        }

        @Override
        public void onDescriptorWrite (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.e(TAG,"@@T onDescriptorWrite "+gatt.getDevice().getAddress());
        }

        @Override
        public void onMtuChanged (BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt,mtu,status);
            Log.e(TAG, "On MTU Changed:"+mtu);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            // Answers the readRemoteRssi calls made by getDeviceInfo and getSensorStatus. The
            // value is stored only for a successful read on the held GATT while the connection is
            // ready (34).
            if(status != BluetoothGatt.GATT_SUCCESS) return;

            if(gatt != g) return;
            if(currentDevice == null) return;
            if(state == 34) {

                Log.e(TAG, "RSSI read:"+rssi);
                currentDevice.rssi = rssi;
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            Log.d(TAG, "@@~, close, onServicesDiscovered: status= " + status);
            Log.e(TAG,"@@T onServicesDiscovered "+g.getDevice().getAddress());
            boolean bProcess = false;
            BluetoothGattService mgattService = null;
            synchronized (BleDeviceService.this) {
                BluetoothDevice device;
                device = g.getDevice();

                // Only a discovery for the current device during 18 (scan probe) or 33
                // (connection) is used. Anything else is logged and left alone, including its
                // GATT.
                if (device == null || currentDevice == null ||
                        !(device.getAddress().equals(currentDevice.getAddress())) ||
                        (!(state == 18 || state == 33))) {
                    Log.e(TAG, "onServicesDiscovered received: " + status);
                    Log.e(TAG, "mState=" + state);
                    if (device != null) {
                        Log.e(TAG, "device address: " + device.getAddress());
                    }
                } else {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        g.getServices();
                        mgattService = g.getService(SERVICE_UUID);
                        if (mgattService != null) {
                            mWriteCharacteristic = mgattService.getCharacteristic(RX_UUID);
                            mNotifyCharacteristic = mgattService.getCharacteristic(TX_UUID);
                            if (mNotifyCharacteristic != null && mWriteCharacteristic != null) {

                                // In the walk, a device whose serial number is already known skips
                                // the info request and asks for sensor data directly (20). One
                                // without a serial number asks for info first (19).
                                if (state == 18) {
                                    String sn = currentDevice.serialNumber;
                                    if (sn != null && !sn.equals("")) {
                                        state = 20;
                                    } else {
                                        state = 19;
                                    }
                                }

                                // Adopting g here makes it the GATT that getDataRunnable and the
                                // command methods write through.
                                replaceGatt(gatt, g);

                                // Notifications are enabled locally, then on the device by writing
                                // ENABLE_NOTIFICATION_VALUE to the configuration descriptor;
                                // replies reach onCharacteristicChanged once both are done.
                                if (g.setCharacteristicNotification(mNotifyCharacteristic, true)) {
                                    Log.d(TAG, "@@~, setCharacteristicNotification SUCCESS");
                                    BluetoothGattDescriptor notificationConfig = mNotifyCharacteristic.getDescriptor(DESCRIPTOR_UUID);
                                    if (notificationConfig != null) {
                                        boolean ret = false;
                                        notificationConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                                        ret = g.writeDescriptor(notificationConfig);

                                        Log.d(TAG, " writeDescriptor ret=" + ret);
                                        Log.e(TAG,"@@T writeDescriptor "+g.getDevice().getAddress());
                                        if (state == 19 || state == 20) {
                                            // The info request is type 15 and the sensor request
                                            // type 0. The value is set now but written 50 ms later
                                            // by getDataRunnable, after the descriptor write has
                                            // been issued, and the 1 s timeout covers the whole
                                            // exchange.
                                            byte[] data = new byte[] {15, msgSeq++};
                                            if(state == 20) {
                                                data[0] = 0;
                                                Log.d(TAG, " get sensor ret=" + ret);
                                            }

                                            ret = mWriteCharacteristic.setValue(data);

                                            Log.d(TAG, " setValue ret=" + ret);
                                            handler.removeCallbacks(getDataRunnable);
                                            handler.removeCallbacks(scanTimeoutRunnable);
                                            handler.postDelayed(getDataRunnable, 50);
                                            handler.postDelayed(scanTimeoutRunnable, 1000);
                                        } else {
                                            // Change to gatt data
                                            state = 34;
                                            // Listeners get stage 2 again, this time with both
                                            // characteristics, which they must pass back unchanged
                                            // to every command method.
                                            notifyStageChanged(currentDevice, 2, gatt , mNotifyCharacteristic, mWriteCharacteristic);
                                        }
                                        bProcess = true;

                                    } else {
                                        Log.e(TAG, " cannot get the notification descriptor from Tx");
                                    }
                                } else {
                                    Log.e(TAG, " setCharacteristicNotification failed");
                                }
                            } else {
                                Log.e(TAG, " get Tx/Rx characteristic failed");
                            }
                        } else {
                            Log.e(TAG, "@@~, close, no service!!");
                        }
                    } else {
                        Log.e(TAG, "onServicesDiscovered received: " + status);
                        Log.e(TAG, "@@~, close, onServicesDiscovered: status fail");
                    }
                    handler.removeCallbacks(discoveryRetryRunnable);
                    // Any failure closes g: a bad status, no service, a missing characteristic, or
                    // failed notification or descriptor setup. The walk (18) then moves to the
                    // next device, and a connection retries through the 2 s reconnect timer with
                    // stage 1.
                    if (bProcess == false) {
                        Log.d(TAG, "@@~, close, onServicesDiscovered: bProcess is false, mState == " + state);
                        replaceGatt(g, null);
                        if (state == 18) {
                            checkNextDevice(BleDeviceService.this);
                        } else {
                            scheduleReconnect(BleDeviceService.this, currentDevice.bluetoothDevice);
                            state = 32;
                            notifyStageChanged(currentDevice, 1, null, null, null);
                        }
                    }
                }
            }

            // Runs outside the lock, for every discovery callback, including ones ignored above.
            if (debugDiscovery) {
                handler.postDelayed(new GattSensorRequestTask(BleDeviceService.this, g), 500);
            }
        }
    };
    /**
     * Ids of the most recent request of each kind. Replies of the matching type are parsed only
     * when byte 1 equals the stored id.
     */
    public byte lastLightReqMsgId = 0;
    public byte lastCalibrationMsgId = 0;
    public byte lastMqttBrokerMsgId = 0;
    public byte lastWifiDfuMsgId = 0;
    public byte lastBaudRateResetMsgId = 0;
    public byte lastErvFilterResetMsgId = 0;
    public byte lastControlModeMsgId = 0;
    public byte lastTempDegreeUnitMsgId = 0;
    public byte lastErvThresholdReqMsgId = 0;

    /**
     * Advances the scan walk by one device, or finishes the pass. It does nothing outside the scan
     * group or while the scan is stopping (22) or disconnecting (21). The next foundDevices entry
     * becomes currentDevice in state 17. A paired device is not connected, and checkDeviceRunnable
     * fires at once to skip it. Any other device is connected with a 4 s timeout. For example,
     * with three found devices, indices 0, 1 and 2 are probed, and the fourth call sees
     * deviceIndex 3 equal to the size and returns to 16 with no current device.
     */
    public static void checkNextDevice(BleDeviceService service) {
        synchronized (service) {
            if ((service.state & 0x10) == 0 ||
                    service.state == 22 || service.state == 21) {
                Log.d(TAG, "@@~ NextDevice: state=" + service.state + " don't check next device");
                return;
            }
            Log.d(TAG, "checkNextDevice: count=" + service.foundDevices.size() + " idx" + service.deviceIndex);
            if (service.deviceIndex < service.foundDevices.size()) {
                // The post-increment moves the index before the probe starts, so a timeout or
                // failure for this device continues from the next one.
                service.currentDevice = service.foundDevices.get(service.deviceIndex++);
                if(service.currentDevice != null) {
                    service.scanner = service.adapter.getBluetoothLeScanner();
                    if (service.scanner != null) {
                        SpeedScanHelper.instance.fakeStopScan();
                    }
                    service.state = 17;
                    Log.d(TAG, "@@~, connect, checkNextDevice: previousDevice = null");
                    service.handler.removeCallbacks(service.checkDeviceRunnable);

                    if (service.currentDevice.paired) { //paired?
                        service.handler.postDelayed(service.checkDeviceRunnable, 0);
                        // A skipped paired device is still reported to listeners with
                        // completedCount 1 while CommonUtils.dialogShown is set.
                        if (CommonUtils.dialogShown) {
                            service.notifyScanProgress(service.currentDevice, 1, 0);
                        }
                    } else {
                        service.handler.postDelayed(service.checkDeviceRunnable, 4000);
                        service.connectDevice(service.currentDevice.bluetoothDevice);
                    }
                }
                else
                {
                    // A null queue entry ends the whole scan with reason 3, through resetScan.
                    service.resetScan();
                }
            } else {
                service.state = 16;
                service.currentDevice = null;
                service.handler.removeCallbacks(service.checkDeviceRunnable);
            }
        }
    }

    /**
     * Restarts the 2 s countdown to reconnectRunnable, which reconnects currentDevice. The device
     * argument is only logged, so callers must have set currentDevice. Repeated calls within 2 s
     * collapse into one attempt.
     */
    public static void scheduleReconnect(BleDeviceService service, BluetoothDevice device) {
        synchronized (service) {
            Log.d(TAG, "@@~,reconnect: " + device.getAddress());
            service.handler.removeCallbacks(service.reconnectRunnable);
            service.handler.postDelayed(service.reconnectRunnable, 2000);
        }
    }

    /**
     * Handles the type 12 reply to a Wi-Fi setup chunk, whose bytes are type, id and result;
     * replies shorter than three bytes are ignored. Only the reply to the latest chunk (wifiMsgId)
     * counts. Result 0 with data left sends the next chunk, and result 0 after the last chunk
     * reports 0 through notifyModeCommand. Any other result reports that code, and no further
     * chunk is sent.
     */
    public static void handleWifiSetupResponse(BleDeviceService service, byte[] value) {
        synchronized (service) {
            SensorDevice device;
            ByteBuffer buffer = ByteBuffer.wrap(value, 0, value.length);
            buffer.rewind();
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            byte msgType;
            byte msgId;
            byte result;
            if (value.length >= 3) {
                msgType = buffer.get();
                Log.d(TAG, "msg type:" + msgType);
                msgId = buffer.get();
                Log.d(TAG, "msg Id:" + (msgId & 0xFF));
                result = buffer.get();
                Log.d(TAG, "result:" + (result & 0xFF));

                device = service.currentDevice;
                if (device != null) {
                    if (msgId == service.wifiMsgId) {
                        if (result == 0) {
                            // More data remains when the cursor is short of the message length;
                            // e.g. 300 bytes with 234 already sent leads to one more chunk.
                            if (service.wifiData.length > service.wifiOffset) {
                                service.sendWifiSetup(device, service.gatt, service.mNotifyCharacteristic, service.mWriteCharacteristic);
                            } else {
                                Log.d(TAG, "SetWifiSetupResponse: SUCCESS");
                                service.currentDevice.notifyModeCommand((byte) 0);
                            }
                        } else {
                            Log.d(TAG, "SetWifiSetupResponse: Fail");
                            service.currentDevice.notifyModeCommand(result);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports bluetoothEnabled to each listener in registration order; the listener count is taken
     * once, before the loop.
     */
    public static void notifyBluetoothState(BleDeviceService service) {
        synchronized (service) {
            int listenerCount = service.listeners.size();
            for (int i = 0; i < listenerCount; i++) {
                service.listeners.get(i).onEnabledChanged(service.bluetoothEnabled);
            }
        }
    }

    public class LocalBinder extends Binder {
        /** Returns the running service, for clients bound in the same process. */
        public BleDeviceService getService() {
            return BleDeviceService.this;
        }
    }

    /**
     * Stage codes sent by this class: 0 for a dropped or unwanted device or a stopped connection,
     * whose device may be null; 1 while a reconnect is scheduled; 2 once connected; 4 whenever the
     * adapter is found off. Stage 2 carries the characteristics when onServicesDiscovered reaches
     * 34, or when a paired device skips discovery.
     */
    public interface ConnectionListener {

        /**
         * Called when the connection state of a device has changed.
         *
         * @param device the device of connection state changed.
         * @param stage the current stage of the device
         * @param gatt the GATT object associated with the device.
         */
        void onStageChanged(SensorDevice device, int stage, BluetoothGatt gatt,
                            BluetoothGattCharacteristic notificationTx,
                            BluetoothGattCharacteristic writeRx);

        /**
         * Called when the Bluetooth LE hardware's state changed.
         **/
        void onEnabledChanged(boolean enabled);

        /**
         * Called during a device scan and when the scan stops.
         *
         * @param device The current device found.
         */
        void onScanProgress(SensorDevice device, int completedCount, int totalCount);
    }
    public interface ResponseCallback {
        /**
         * Called by the BleDeviceService when the device responses.
         */
        void onResponse(byte msgId, byte result);
    }

    /*
     * Registers a listener for stage, scan and Bluetooth state changes.
     */
    public void addListener(ConnectionListener listener) {
        synchronized(this) {
            // Null and already registered listeners are ignored, so each listener gets every event
            // once.
            if (listener != null && listeners.indexOf(listener) < 0) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Returns true if the given device is the current device and its GATT is connected.
     */
    public synchronized boolean isConnectedTo(SensorDevice device) {
        // Compares by identity, so a different SensorDevice object with the same address does not
        // count. State 33 counts too, although commands need 34.
        return ((state == 33 || state == 34) &&
                device == currentDevice);
    }

    /**
     * Unregister the specified listener for connection state changes.
     */
    public synchronized void removeListener(ConnectionListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Empties the scanned-device list and the address map; the next scan and the speed scan's
     * ready devices fill them again.
     */
    public synchronized void clearDevices() {
        // foundDevices, deviceIndex and currentDevice are left alone, so a walk already in
        // progress carries on.
        scannedDevices.clear();
        deviceMap.clear();
    }

    /**
     * Stops any scan with reason 3, the same reason startConnect uses.
     */
    public synchronized void resetScan() {
        stopScan(3);
    }

    /**
     * Calls onStageChanged on each listener with the arguments as given. Callers pass the notify
     * characteristic fourth and the write characteristic fifth.
     */
    public final synchronized void notifyStageChanged(SensorDevice device,
                                                 int stage,
                                                 BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic rx,
                                                 BluetoothGattCharacteristic tx) {
        int listenerCount = listeners.size();
        for (int i = 0; i < listenerCount; i++) {
            listeners.get(i).onStageChanged(device, stage, gatt, rx, tx);
        }
    }

    /**
     * completedCount is either 1 for a device with new data, or a stop reason with a null device:
     * 2 for the timer, 3 for a reset or connect, 4 for Bluetooth off. totalCount is always 0 in
     * this class.
     */
    public final synchronized void notifyScanProgress(SensorDevice device, int completedCount,
                                     int totalCount) {
        int listenerCount = listeners.size();
        for (int i = 0; i < listenerCount; i++) {
            listeners.get(i).onScanProgress(device,completedCount, totalCount);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Get a LightRequest packet and write it to the BluetoothGattCharacteristic
     *
     * @param device The target SensorDevice.
     * @param gatt The BluetoothGatt instance.
     * @param notify The notifyCharacteristic the GATT server is configured to listen to.
     * @param write The writeCharacteristic the GATT server is configured to write commands to.
     * @param mask which data mask you want to setting light on/off
     * @param value to set light on(1) or off(0)
     */
    public synchronized boolean sendLightRequest(SensorDevice device,
                                    BluetoothGatt gatt,
                                    BluetoothGattCharacteristic notify,
                                    BluetoothGattCharacteristic write,
                                    byte mask,
                                    byte value) {
        if (state != 34) {
            Log.e(TAG, "lightRequest: wrong Stage=" + state);
            return false;
        }
        // The identity checks reject calls made with a GATT or characteristics from an earlier
        // connection, or for a device other than currentDevice. Every command method repeats them
        // after requiring state 34.
        if (this.gatt != gatt || mNotifyCharacteristic != notify ||
                mWriteCharacteristic != write || currentDevice != device) {
            Log.e(TAG, "lightRequest: wrong device parameter");
            return false;
        }
        // Packet [19, id, 0, mask, 0, value], except that value 1 is sent as bytes 4 and 5 equal
        // to 1 and 0. For example, mask 2 with value 1 gives [19, id, 0, 2, 1, 0], and value 0
        // gives [19, id, 0, 2, 0, 0]. The write is made at once, with no retry.
        boolean ret;
        int len = 6;

        byte[] data = new byte[len];
        int offset = 0;
        data[offset++] = 19;
        data[offset++] = msgSeq++;
        data[offset++] = 0;
        data[offset++] = mask;

        data[offset++] = 0;
        data[offset]   = value;
        if (value == 1){
            data[4] = 1;
            data[5] = 0;
        }
        // Recorded so that only the type 20 reply carrying this id is parsed.
        lastLightReqMsgId = data[1];
        ret = mWriteCharacteristic.setValue(data);
        Log.d(TAG, " lightRequest: setMask=" + mask + " setValue ret=" + ret + " byte:" + Arrays.toString(data));
        ret = gatt.writeCharacteristic(mWriteCharacteristic);
        Log.d(TAG, " writeCharacteristic light request ret=" + ret);
        return ret;
    }

    /**
     * Queues a bind cancel command; it is written by bindCancelRunnable.
     */
    public synchronized boolean sendBindCancelCommand(SensorDevice device,
                                               BluetoothGatt gatt,
                                               BluetoothGattCharacteristic notify,
                                               BluetoothGattCharacteristic write){

        if (state != 34) {
            Log.e(TAG, "sendBindCancelCommand: wrong Stage=" + state);
            return false;
        }
        if (this.gatt != gatt || mNotifyCharacteristic != notify ||
                mWriteCharacteristic != write || currentDevice != device) {
            Log.e(TAG, "sendBindCancelCommand: wrong device parameter");
            return false;
        }
        // Two-byte packet [10, id]. Only the value is set now, and bindCancelRunnable writes it 50
        // ms later, so the return reflects setValue, not the write.
        byte[] data = {10, msgSeq++};
        boolean ret = mWriteCharacteristic.setValue(data);
        Log.d(TAG, " sendBindCancelCommand: setValue ret=" + ret);
        handler.removeCallbacks(bindCancelRunnable);
        handler.postDelayed(bindCancelRunnable, 50);
        return ret;
    }

    /**
     * Get a erv mode request packet and write it to the BluetoothGattCharacteristic
     */
    public synchronized boolean sendControlModeRequest(SensorDevice device,
                                                       BluetoothGatt gatt,
                                                       BluetoothGattCharacteristic notify,
                                                       BluetoothGattCharacteristic write,
                                                       byte mode,
                                                       boolean reset) {
        if (state != 34) {
            Log.e(TAG, "sendControlModeRequest: wrong Stage=" + state);
            return false;
        }
        if (this.gatt != gatt || mNotifyCharacteristic != notify ||
                mWriteCharacteristic != write || currentDevice != device) {
            Log.e(TAG, "sendControlModeRequest: wrong device parameter");
            return false;
        }

        // The reset byte is 1 only for mode 1 with reset set. For example, mode 1 with reset gives
        // [29, id, 1, 1], and mode 2 with reset gives [29, id, 2, 0].
        int resetMode = 0;
        if (mode == 1 && reset) {
            resetMode = 1;
        }
        byte[] data = {29, msgSeq++, mode, (byte)resetMode};
        lastControlModeMsgId = data[1];
        boolean ret = mWriteCharacteristic.setValue(data);
        Log.d(TAG, " sendControlModeRequest: setValue ret=" + ret);
        ret = gatt.writeCharacteristic(mWriteCharacteristic);
        Log.d(TAG, " writeCharacteristic ret=" + ret);
        return ret;
    }

    /**
     * Writes one DFU data block at the given offset.
     *
     * @return the message id used for the block, or -1 on failure
     */
    public synchronized int sendDFUCommand(SensorDevice device,
                                           BluetoothGatt gatt,
                                           BluetoothGattCharacteristic notify,
                                           BluetoothGattCharacteristic write,
                                           byte dfuState,
                                           int offset,
                                           byte length,
                                           byte[] payload,
                                           ResponseCallback callback) {
        if (state != 34) {
            Log.e(TAG, "sendDFUCommand: wrong Stage=" + state);
            return -1;
        }
        if (callback == null || length > 200 || offset < 0 || offset < length
                || payload.length < length || length == 0) {
            return -1;
        }
        // The callback is stored before the device check, so it replaces the previous one even
        // when this call then returns -1.
        responseCallback = callback;
        if (dfuState == 2) {
            Log.e(TAG, "sendDFUCommand: end");
        }
        if (this.gatt != gatt || mNotifyCharacteristic != notify ||
                mWriteCharacteristic != write || currentDevice != device) {
            Log.e(TAG, "sendDFUCommand: wrong device parameter");
            return -1;
        }
        // size reads the length byte as unsigned. Packet: type 8, id, offset as four little-endian
        // bytes, dfuState, length, then the payload, i.e. an 8-byte header. For example, offset
        // 1024 with 100 bytes gives the header [8, id, 0, 4, 0, 0, state, 100] and 108 bytes in
        // all.
        int size = length & 0xFF;
        byte[] data = new byte[size + 8];
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 8);
        // msgSeq is written without being advanced. It advances only when setValue succeeds, so a
        // failed block does not use up an id, and the id returned is that msgSeq read as 0 to 255.
        buffer.put(msgSeq);
        buffer.putInt(offset);
        buffer.put(dfuState);
        buffer.put(length);
        buffer.put(payload, 0, size);
        boolean ret = mWriteCharacteristic.setValue(data);
        Log.d(TAG, " sendDFUCommand: state=" + dfuState + " setValue ret=" + ret);
        boolean written = gatt.writeCharacteristic(mWriteCharacteristic);
        Log.d(TAG, " writeCharacteristic ret=" + ret);
        // A refused write is retried by getDataRunnable every 50 ms, using the value already set.
        if (!written) {
            handler.removeCallbacks(getDataRunnable);
            handler.postDelayed(getDataRunnable, 50);
        }
        if (ret) {
            byte msgId = msgSeq;
            msgSeq = (byte) (msgId + 1);
            return msgId & 0xFF;
        }
        return -1;
    }

    /**
     * Get ErvCommand and write it to the BluetoothGattCharactertistic
     *
     * @param device The target SensorDevice.
     * @param gatt The BluetoothGatt instance.
     * @param notify The notifyCharacteristic the GATT server is configured to listen to.
     * @param write The writeCharacteristic the GATT server is configured to write commands to.
     */
    public synchronized boolean sendErvCommand(SensorDevice device,
                                               BluetoothGatt gatt,
                                               BluetoothGattCharacteristic notify,
                                               BluetoothGattCharacteristic write,
                                               int timer,
                                               byte start,
                                               byte speed) {
        if (state != 34) {
            Log.e(TAG, "sendErvCommand: wrong Stage=" + state);
            return false;
        }
        if (this.gatt != gatt || mNotifyCharacteristic != notify ||
                mWriteCharacteristic != write || currentDevice != device) {
            Log.e(TAG, "sendErvCommand: wrong device parameter");
            return false;
        }
        // The timer goes out as two little-endian bytes, and higher bits are dropped. For example,
        // timer 300 (0x012C) gives [4, id, 0x2C, 0x01, start, speed].
        byte[] data = {4, msgSeq++, (byte) (timer & 0xFF),
                (byte) ((timer & 0x0000FF00) >> 8), start, speed};
        boolean ret = mWriteCharacteristic.setValue(data);
        Log.d(TAG, " sendErvCommand: setValue ret=" + ret);
        ret = gatt.writeCharacteristic(mWriteCharacteristic);
        Log.d(TAG, " writeCharacteristic ret=" + ret);
        return ret;
    }
    /**
     * Requests an ERV filter reset.
     * @param device The target SensorDevice.
     */
    public synchronized boolean sendErvFilterReset(SensorDevice device,
                                                    BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic notify,
                                                    BluetoothGattCharacteristic write) {
        if (state != 34) {
            Log.e(TAG, "sendErvFilterResetReq: wrong Stage=" + state);
            return false;
        }
        if (this.gatt != gatt || mNotifyCharacteristic != notify ||
                mWriteCharacteristic != write || currentDevice != device) {
            Log.e(TAG, "sendErvFilterResetReq: wrong device parameter");
            return false;
        }
        // Two bytes [31, id], or four with two zero bytes appended when supportsErvV3 is true; the
        // id is kept for the type 32 acknowledgement.
        byte[] data = {31, msgSeq++};
        if (device.supportsErvV3()) {
            byte[] data2 = new byte[4]; // ERVv3 CMD is have 4 bytes
            System.arraycopy(data, 0, data2, 0, 2);
            data = data2;
        }
        lastErvFilterResetMsgId = data[1];
        boolean ret = mWriteCharacteristic.setValue(data);
        Log.e(TAG, "@@ IAQ_CMD_ERV_FILTER_RESET_REQ=" + Arrays.toString(data));
        Log.d(TAG, " sendErvFilterResetReq: setValue ret=" + ret);
        ret = gatt.writeCharacteristic(mWriteCharacteristic);
        Log.d(TAG, " writeCharacteristic ret=" + ret);
        return ret;
    }

    public synchronized boolean sendTempDegreeUnitRequest(SensorDevice device,
                                               BluetoothGatt gatt,
                                               BluetoothGattCharacteristic notify,
                                               BluetoothGattCharacteristic write,
                                               byte reserved,
                                               byte unit) {
        if (state != 34) {
            Log.e(TAG, "sendTempDegreeUnitRequest: wrong Stage=" + state);
            return false;
        }
        // Only units 0 and 1 are accepted. The packet is [33, id, reserved, unit], written at
        // once.
        if (unit != 0 && unit != 1) {
            Log.e(TAG, "sendTempDegreeUnitRequest: wrong unit=" + unit);
            return false;
        }
        if (this.gatt != gatt || mNotifyCharacteristic != notify ||
                mWriteCharacteristic != write || currentDevice != device) {
            Log.e(TAG, "sendTempDegreeUnitRequest: wrong device parameter");
            return false;
        }

        byte data[] = {33, msgSeq++, reserved, unit};
        lastTempDegreeUnitMsgId = data[1];
        boolean ret = mWriteCharacteristic.setValue(data);
        Log.d(TAG, " sendTempDegreeUnitRequest: setValue ret=" + ret);
        ret = gatt.writeCharacteristic(mWriteCharacteristic);
        Log.d(TAG, " writeCharacteristic temp degree unit ret=" + ret);
        return ret;
    }

    /**
     * Sends the next chunk of the pending Wi-Fi setup data.
     */
    public final synchronized boolean sendWifiSetup(SensorDevice device,
                                               BluetoothGatt gatt,
                                               BluetoothGattCharacteristic notify,
                                               BluetoothGattCharacteristic write) {
        if (state != 34) {
            Log.e(TAG, "sendWifiSetup: wrong Stage=" + state);
            return false;
        }
        // wifiData must already have been built by setupWifi; each call sends from wifiOffset
        // onwards.
        int totalLength = wifiData.length;
        if (this.gatt != gatt || mNotifyCharacteristic != notify ||
                mWriteCharacteristic != write || currentDevice != device) {
            Log.e(TAG, "setupWifi: wrong device parameter");
            return false;
        }
        boolean ret;
        int size;
        // A chunk carries at most 234 data bytes, so with its 6-byte header it stays within 240.
        // For example, 300 bytes go as 234 bytes with option 0, then, after a result 0 reply, 66
        // bytes with option 2. A message of 26 bytes goes in one chunk with option 0. Option 1
        // marks a middle chunk.
        if (totalLength + 6 - wifiOffset > 240) {
            size = 234;
        } else {
            size = totalLength - wifiOffset;
        }
        int option = 0;
        if (wifiOffset > 0) {
            if (totalLength == wifiOffset + size) {
                option = 2;
            } else {
                option = 1;
            }
        }

        byte[] data = new byte[size + 4 + 2];
        data[0] = 11;
        //Message id
        wifiMsgId = msgSeq;
        data[1] = msgSeq++;
        // 2,3 total length
        data[2] = (byte)(totalLength&0xFF);
        // Bytes 2 and 3 hold the full message length in little-endian order, repeated in every
        // chunk, so the device can tell when the data is complete.
        data[3] = (byte)((totalLength&0xFF00)>>8);
        // multi option
        data[4] = (byte)option;
        // data length
        data[5] = (byte)(size&0xFF);

        for (int i = 0; i < size; i ++) {
            data[6+i] = wifiData[wifiOffset+i];
        }
        wifiOffset += size;
        ret = mWriteCharacteristic.setValue(data);
        Log.d(TAG, " sendWifiSetup: setValue ret=" + ret);
        // getDataRunnable writes the chunk 50 ms later and retries while the write is refused, so
        // the return reflects setValue only.
        handler.removeCallbacks(getDataRunnable);
        handler.postDelayed(getDataRunnable, 50);
        return ret;
    }

    /**
     * Builds the Wi-Fi setup data from SSID and password and sends its first chunk
     * via sendWifiSetup().
     *
     * @param SSID the network name
     * @param Password the network password, or null
     */
    public synchronized boolean setupWifi(SensorDevice device,
                                         BluetoothGatt gatt,
                                         BluetoothGattCharacteristic notify,
                                         BluetoothGattCharacteristic write,
                                         String SSID,
                                         String Password) {
        if (state != 34) {
            Log.e(TAG, "setupWifi: wrong Stage=" + state);
            return false;
        }
        if (this.gatt != gatt || mNotifyCharacteristic != notify ||
                mWriteCharacteristic != write || currentDevice != device) {
            Log.e(TAG, "setupWifi: wrong device parameter");
            return false;
        }
        int totalLength;
        int mode = 1;

        if (SSID  == null) {
            Log.e(TAG, "setupWifi: wrong device parameter");
            return false;
        }
        byte[] ssidArray = SSID.getBytes(StandardCharsets.UTF_8);
        byte[] pwArray = null;
        int ssidLen = ssidArray.length;
        int pwLen = 0;
        // The SSID must fit its one-byte length field, so more than 255 UTF-8 bytes is refused.
        if (ssidLen > 255)
            return false;

        if (Password != null) {
            pwArray = Password.getBytes(StandardCharsets.UTF_8);
            pwLen = pwArray.length;
            mode = 2;
        }
        // Layout: mode (1 for SSID only, 2 with a password), SSID length, password length as two
        // little-endian bytes, then the SSID and password in UTF-8. For example, SSID "home" with
        // password "secret12" gives mode 2, lengths 4 and 8, and totalLength 16. An empty password
        // still selects mode 2 with length 0; only null selects mode 1.
        totalLength = ssidLen+pwLen+4;
        byte[] wifiMessage = new byte[4];
        wifiMessage[0] = (byte)mode;
        wifiMessage[1] = (byte)(ssidLen&0xFF);

        wifiMessage[2] = (byte)(pwLen&0xFF);
        wifiMessage[3] = (byte)((pwLen&0xFF00)>>8);

        // Resetting the cursor here makes a new setup take over from any transfer still in
        // progress.
        wifiOffset = 0;
        wifiData = new byte[totalLength];
        System.arraycopy(wifiMessage, 0, wifiData, 0, 4);
        System.arraycopy(ssidArray, 0, wifiData, 4, ssidLen);
        if (pwLen > 0) {
            System.arraycopy(pwArray, 0, wifiData, 4+ssidLen, pwLen);
        }
        return sendWifiSetup(device, gatt, notify, write);
    }

    /*
     * Sends an MQTT broker request; options 1 and 3 carry uri, port, user and password.
     */
    public boolean setMqttBrokerRequest(SensorDevice device,
                                        BluetoothGatt gatt,
                                        BluetoothGattCharacteristic notify,
                                        BluetoothGattCharacteristic write,
                                        byte option,
                                        String uri,
                                        short port,
                                        String user,
                                        String password){
        synchronized (this) {
            if (state != 34) {
                Log.e(TAG, "setMqttBrokerRequest: wrong Stage=" + state);
                return false;
            }
            // Options 0 to 4 are accepted. Only 1 and 3 carry connection fields; the others send
            // the three bytes [23, id, option]. Option 3 requires firmwareVersion of at least 521
            // and wifiVersion of at least 269, unless isLiteWifi is true.
            if (option < 0 || option > 4) {
                Log.e(TAG, "setMqttBrokerRequest: wrong req=" + option);
                return false;
            }

            if (option == 3) {
                if ((device.firmwareVersion < 521 || device.wifiVersion < 269) && !device.isLiteWifi()) {
                    return false;
                }
            }

            // Limits are checked in UTF-8 bytes: URI up to 64, user and password up to 24 each. A
            // null string counts as length 0 and sends nothing in its slot.
            int uriByteLen = 0;
            byte[] uriArray = null;
            if ((option == 1 || option == 3) && uri != null ) {
                uriArray = uri.getBytes(StandardCharsets.UTF_8);
                uriByteLen = uriArray.length;
                if (uriByteLen > 64) {
                    Log.e(TAG, "setMqttBrokerRequest: url byte length too long, len = " + uriByteLen);
                    return false;
                }
            }

            int userByteLen = 0;
            byte[] userArray = null;
            if ((option == 1 || option == 3) && user != null ) {
                userArray = user.getBytes(StandardCharsets.UTF_8);
                userByteLen = userArray.length;
                if (userByteLen > 24) {
                    Log.e(TAG, "setMqttBrokerRequest: url user byte length too long, len = " + userByteLen);
                    return false;
                }
            }

            int passwordByteLen = 0;
            byte[] passwordArray = null;
            if ((option == 1 || option == 3) && password != null ) {
                passwordArray = password.getBytes(StandardCharsets.UTF_8);
                passwordByteLen = passwordArray.length;
                if (passwordByteLen > 24) {
                    Log.e(TAG, "setMqttBrokerRequest: url pw byte length too long, len = " + passwordByteLen);
                    return false;
                }
            }

            if (this.gatt != gatt || mNotifyCharacteristic != notify ||
                    mWriteCharacteristic != write || currentDevice != device) {
                Log.e(TAG, "setMqttBrokerRequest: wrong device parameter");
                return false;
            }

            boolean ret;
            // The 9-byte header is type, id, option, URI length (2 bytes, little-endian), port (2
            // bytes, little-endian), user length and password length; the three strings follow in
            // that order. For example, a 20-byte URI, port 1883, a 5-byte user and an 8-byte
            // password give 42 bytes, with port bytes 0x5B, 0x07.
            int length = 9 + uriByteLen + userByteLen + passwordByteLen;
            if (option != 1 && option != 3) {
                length = 3;
            }
            byte[] data = new byte[length];

            Arrays.fill(data, (byte)0);
            int offset = 0;
            data[offset++] = 23;
            lastMqttBrokerMsgId = msgSeq;
            data[offset++] = msgSeq++;

            data[offset++] = option;
            if (option == 1 || option == 3) {
                data[offset++] = (byte)(uriByteLen&0xFF);
                data[offset++] = (byte)((uriByteLen&0xFF00)>>8);

                data[offset++] = (byte)(port&0xFF);
                data[offset++] = (byte)((port&0xFF00)>>8);

                data[offset++] = (byte)userByteLen;
                data[offset++] = (byte)passwordByteLen;
                if (uriArray != null) {
                    System.arraycopy(uriArray, 0, data, offset, uriByteLen);
                }
                offset += uriByteLen;
                if (userArray != null) {
                    System.arraycopy(userArray, 0, data, offset, userByteLen);
                }
                offset += userByteLen;
                if (passwordArray != null) {
                    System.arraycopy(passwordArray, 0, data, offset, passwordByteLen);
                }
                offset += passwordByteLen;
            }
            mWriteCharacteristic.setValue(data);
            Log.d(TAG, " setMqttBrokerRequest: req=" + option);
            ret = gatt.writeCharacteristic(mWriteCharacteristic);
            Log.d(TAG, " writeCharacteristic ret=" + ret);
            return ret;
        }
    }

    /**
     * Sends a calibration request; devices with extension support get the PM offset
     * and the ERV values appended.
     */
    public synchronized boolean calibrationRequest(SensorDevice device,
                                                   BluetoothGatt gatt,
                                                   BluetoothGattCharacteristic notify,
                                                   BluetoothGattCharacteristic write,
                                                   short req,
                                                   int nOffsetTemperature,
                                                   int nOffsetHumi,
                                                   int nOffsetPM25,
                                                   int nGainTemperature,
                                                   int nGainHumi,
                                                   int nOffsetCO2,
                                                   int nGainCo2,
                                                   int nOffsetPressure
    ) {
        if (state != 34) {
            Log.e(TAG, "calibrationRequest: wrong Stage=" + state);
            return false;
        }
        // req must be 0 to 13 and goes out as two little-endian bytes. The temperature offset
        // fills bytes 4-5 for req 1, 3 and 5, and the humidity offset bytes 6-7 for req 2 and 3;
        // unused slots stay 0. For example, req 1 with a temperature offset of -15 gives [21, id,
        // 1, 0, 0xF1, 0xFF, 0, 0].
        if (req < 0 || req > 13) {
            Log.e(TAG, "calibrationRequest: wrong req=" + req);
            return false;
        }
        if (this.gatt != gatt || mNotifyCharacteristic != notify ||
                mWriteCharacteristic != write || currentDevice != device) {
            Log.e(TAG, "calibrationRequest: wrong device parameter");
            return false;
        }

        int packetSize = 8;
        byte[] data = new byte[packetSize];
        int offset = 0;
        data[offset++] = 21;
        lastCalibrationMsgId = msgSeq;
        data[offset++] = msgSeq++;

        data[offset++] = (byte)(req&0xFF);
        data[offset++] = (byte)((req&0xFF00)>>8);

        if (req == 1 || req == 3 || req == 5) {
            data[4] = (byte)(nOffsetTemperature&0xFF);
            data[5] = (byte)((nOffsetTemperature&0xFF00)>>8);
        }

        if (req == 2 || req == 3) {
            data[6] = (byte)(nOffsetHumi&0xFF);
            data[7] = (byte)((nOffsetHumi&0xFF00)>>8);
        }

        // start to extension packet
        if (device.isLite() || device.supportsNewProtocol()) {
            // -1 means no PM2.5 offset and is sent as 0. The packet grows to 10 bytes, with the
            // offset in bytes 8-9.
            if (nOffsetPM25 == -1) {
                nOffsetPM25 = 0;
            }

            Log.i(TAG, "Has append pm = " + nOffsetPM25);
            byte[] data2 = new byte[10]; // extension packet is 2 bytes have
            System.arraycopy(data, 0, data2, 0, 8);
            data2[8] = (byte)(nOffsetPM25&0xFF);
            data2[9] = (byte)((nOffsetPM25&0xFF00)>>8);
            data = data2;
        }

        // Devices with ERV control get ten more bytes at indices 10-19 after the 10-byte extension
        // packet: temperature gain, humidity gain, CO2 offset, CO2 gain and pressure offset, each
        // two little-endian bytes, for 20 bytes in all.
        if (device.supportsErvControl()) {
            byte[] data2 = new byte[data.length + 10];
            System.arraycopy(data, 0, data2, 0, data.length);

            data2[10] = (byte)(nGainTemperature&0xFF);
            data2[11] = (byte)((nGainTemperature&0xFF00)>>8);

            data2[12] = (byte)(nGainHumi&0xFF);
            data2[13] = (byte)((nGainHumi&0xFF00)>>8);

            data2[14] = (byte)(nOffsetCO2&0xFF);
            data2[15] = (byte)((nOffsetCO2&0xFF00)>>8);

            data2[16] = (byte)(nGainCo2&0xFF);
            data2[17] = (byte)((nGainCo2&0xFF00)>>8);

            data2[18] = (byte)(nOffsetPressure&0xFF);
            data2[19] = (byte)((nOffsetPressure&0xFF00)>>8);
            data = data2;
        }
        mWriteCharacteristic.setValue(data);
        Log.d(TAG, " calibrationRequest: req=" + req +
                " data=" + Arrays.toString(data));
        boolean ret = gatt.writeCharacteristic(mWriteCharacteristic);
        Log.d(TAG, " writeCharacteristic ret=" + ret);
        return ret;
    }

    /**
     *  Use for Gatt change
     * @param gatt     old Gatt
     * @param newGatt  new Gatt
     * @return   true if the current gatt was the old one and has been replaced
     */
    public final synchronized boolean replaceGatt(BluetoothGatt gatt, BluetoothGatt newGatt) {
        // The old GATT is closed only when it differs from newGatt and the system reports it
        // connected or disconnected; one still connecting or disconnecting is left open. The held
        // reference is swapped only when it is the old one. So replaceGatt(gatt, g) adopts g,
        // replaceGatt(gatt, null) drops the held one, and replaceGatt(g, null) on a stale g closes
        // it and returns false.
        if (gatt != null) {
            if (gatt != newGatt) {
                if (newGatt == null || gatt != newGatt) {
                    int connectstate;
                    BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
                    connectstate = bluetoothManager.getConnectionState(gatt.getDevice(), BluetoothProfile.GATT);
                    Log.d(TAG, "@@~,close: state = " + connectstate + " address:" + gatt.getDevice().getAddress());

                    if (connectstate == BluetoothProfile.STATE_CONNECTED) {
                        Log.d(TAG, "@@~~~ ,disconnect address:" + gatt.getDevice().getAddress());
                        gatt.close();
                    } else if (connectstate == BluetoothProfile.STATE_DISCONNECTED) {
                        gatt.close();
                    }
                }
            }
        }


        boolean result = false;
        if (this.gatt == gatt) {
            this.gatt = newGatt;
            result = true;
        }
        return result;
    }

    public final synchronized void connectDevice(BluetoothDevice device) {
        Log.d(TAG, "@@~,connect: " + device.getAddress());
        Log.e(TAG,"@@T Connect Start:"+device.getAddress());
        // Permission score: fine location counts 3 below Android 12 (S) and 1 from S on, and
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT count 1 each; at least 3 is needed. Before S,
        // location alone is enough; from S, all three must be granted. Without them nothing is
        // started, and the state callers set stays as it is.
        int newCount = 0;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                newCount += 3;
            }
            else {
                newCount += 1;
            }
        }
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            newCount += 1;
        }
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            newCount += 1;
        }
        if(newCount >= 3) {
            // With autoConnect true the platform completes the connection when the device becomes
            // available. The new GATT replaces the held one through replaceGatt at once, before
            // any callback arrives.
            BluetoothGatt tempGatt =
                    device.connectGatt(this, true, gattCallback);
            replaceGatt(gatt, tempGatt);
        }
    }

    /**
     * Request get sensor/config by data
     *
     * @param device The target SensorDevice.
     * @param gatt The BluetoothGatt instance.
     * @param notify The notifyCharacteristic the GATT server is configured to listen to.
     * @param write The writeCharacteristic the GATT server is configured to write commands to.
     */
    public synchronized boolean getDeviceInfo(SensorDevice device,
                                 BluetoothGatt gatt,
                                 BluetoothGattCharacteristic notify,
                                 BluetoothGattCharacteristic write){
        if (state != 34) {
            Log.e(TAG, "getDeviceInfo: wrong Stage=" + state);
            return false;
        }
        if (this.gatt != gatt || mNotifyCharacteristic != notify ||
                mWriteCharacteristic != write || currentDevice != device) {
            Log.e(TAG, "getDeviceInfo: wrong device parameter");
            return false;
        }
        // Device info request (type 15, answered by type 16), with an RSSI read issued alongside.
        // The write is left to getDataRunnable 50 ms later, so the return reflects setValue only;
        // the RSSI arrives in onReadRemoteRssi.
        byte[] data = {15, msgSeq++};
        boolean ret = mWriteCharacteristic.setValue(data);
        Log.d(TAG, " getDeviceInfo: setValue ret=" + ret);

        gatt.readRemoteRssi();

        handler.removeCallbacks(getDataRunnable);
        handler.postDelayed(getDataRunnable, 50);

        return ret;
    }

    /*
     * Request get Erv status
     * @param device The target SensorDevice.
     * @param gatt The BluetoothGatt instance.
     */
    public synchronized boolean getErvStatus(SensorDevice device,
                                 BluetoothGatt gatt,
                                 BluetoothGattCharacteristic notify,
                                 BluetoothGattCharacteristic write) {

        if (state != 34) {
            Log.e(TAG, "getErvStatus: wrong Stage=" + state);
            return false;
        }
        if (this.gatt != gatt || mNotifyCharacteristic != notify ||
                mWriteCharacteristic != write || currentDevice != device) {
            Log.e(TAG, "getErvStatus: wrong device parameter");
            return false;
        }
        // Packet [2, id], written at once.
        byte[] data = {2, msgSeq++};
        boolean ret = mWriteCharacteristic.setValue(data);
        Log.d(TAG, " getErvStatus: setValue ret=" + ret);
        ret = gatt.writeCharacteristic(mWriteCharacteristic);
        Log.d(TAG, " writeCharacteristic get erv status ret=" + ret);
        return false;

    }

    /**
     * Request the Wi-Fi status (type 13); the reply, type 14, is parsed by parseWifiStatus.
     */
    public synchronized boolean getWifiStatus(SensorDevice device,
                                 BluetoothGatt gatt,
                                 BluetoothGattCharacteristic notify,
                                 BluetoothGattCharacteristic write) {
        if (state != 34) {
            Log.e(TAG, "getWifiStatus: wrong Stage=" + state);
            return false;
        }
        if (this.gatt != gatt || mNotifyCharacteristic != notify ||
                mWriteCharacteristic != write || currentDevice != device) {
            Log.e(TAG, "getWifiStatus: wrong device parameter");
            return false;
        }
        // Packet [13, id], written at once, unlike getDeviceInfo, which leaves the write to
        // getDataRunnable.
        byte[] data = {13, msgSeq++};
        boolean ret = mWriteCharacteristic.setValue(data);
        Log.d(TAG, " getWifiStatus: setValue ret=" + ret);
        ret = gatt.writeCharacteristic(mWriteCharacteristic);
        Log.d(TAG, " writeCharacteristic get wifi status ret=" + ret);
        return ret;
    }

    /**
     * Reads or sets the ERV thresholds (type 17). A mask of 0 only reads; bit 1 sets CO2, 2 PM10,
     * 4 PM2.5 and 8 the max speed. The values go out as little-endian shorts in the order of the
     * reply, type 18: CO2, PM10, PM2.5, max speed. Only a reply carrying the id recorded in
     * lastErvThresholdReqMsgId is parsed.
     */
    public synchronized boolean ervThresholdRequest(SensorDevice device,
                                                    BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic notify,
                                                    BluetoothGattCharacteristic write,
                                                    byte mask,
                                                    int co2,
                                                    int pm25,
                                                    int pm10,
                                                    int maxSpeed) {
        if (state != 34) {
            Log.e(TAG, "ervThresholdRequest: wrong Stage=" + state);
            return false;
        }
        if (this.gatt != gatt || mNotifyCharacteristic != notify ||
                mWriteCharacteristic != write || currentDevice != device) {
            Log.e(TAG, "ervThresholdRequest: wrong device parameter");
            return false;
        }
        // 11 bytes: type, id, mask and four shorts. For example, mask 1 with co2 1000 puts 0xE8,
        // 0x03 in bytes 3-4. Each int is cut to 16 bits by the cast, and fields the mask leaves
        // unset are still sent.
        byte[] data = new byte[11];
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 17);
        buffer.put(msgSeq++);
        buffer.put(mask);
        buffer.putShort((short) co2);
        buffer.putShort((short) pm10);
        buffer.putShort((short) pm25);
        buffer.putShort((short) maxSpeed);
        lastErvThresholdReqMsgId = data[1];
        boolean ret = mWriteCharacteristic.setValue(data);
        Log.d(TAG, " ervThresholdRequest: mask=" + mask + " setValue ret=" + ret + " byte:" + Arrays.toString(data));
        ret = gatt.writeCharacteristic(mWriteCharacteristic);
        Log.d(TAG, " writeCharacteristic erv threshold ret=" + ret);
        return ret;
    }

    /**
     * Request the sensor status; the write is done by getDataRunnable.
     */
    public synchronized boolean getSensorStatus(SensorDevice device,
                                 BluetoothGatt gatt,
                                 BluetoothGattCharacteristic notify,
                                 BluetoothGattCharacteristic write){
        if (state != 34) {
            Log.e(TAG, "getSensorStatus: wrong Stage=" + state);
            return false;
        }
        if (this.gatt != gatt || mNotifyCharacteristic != notify ||
                mWriteCharacteristic != write || currentDevice != device) {
            Log.e(TAG, "getSensorStatus: wrong device parameter");
            return false;
        }
        // Packet [0, id], the same sensor request the walk sends. Its type 1 reply goes through
        // parseSensorData and, if accepted, notifies scan progress with completedCount 1.
        byte[] data = {0, msgSeq++};
        boolean ret = mWriteCharacteristic.setValue(data);
        Log.d(TAG, " getSensorStatus: setValue ret=" + ret);

        gatt.readRemoteRssi();

        handler.removeCallbacks(getDataRunnable);
        handler.postDelayed(getDataRunnable, 50);

        return ret;
    }

    /**
     * Ends a lasting connection, after first stopping the connect-targeted scan. With the adapter
     * on, 32, 33 and 34 move to 35, currentDevice is cleared, and listeners get stage 0 with no
     * device. From 33 or 34 the held GATT is disconnected, and checkDisconnectRunnable finishes
     * after 1 s if the callback does not. With the adapter off, everything is dropped at once and
     * stage 4 is sent. A call in 35, or outside the connect group, only stops the scan.
     */
    public synchronized void stopConnect() {
        Log.d(TAG, "stopConnect");
        scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(connectScanCallback);
        }
        if ((state & 0x20)!=0) {
            if(adapter.isEnabled()) {
                if (state == 32) {
                    Log.d(TAG, "@@~~~~, stopConnect ! mState = CONNECTING");
                    handler.removeCallbacks(checkDisconnectRunnable);
                    handler.postDelayed(checkDisconnectRunnable, 1000);
                    state = 35;
                    currentDevice = null;
                    notifyStageChanged(null, 0, null, null, null);
                } else if (state == 33 || state == 34) {
                    state = 35;
                    if(gatt != null) {
                        gatt.disconnect();
                    }
                    handler.removeCallbacks(checkDisconnectRunnable);
                    handler.postDelayed(checkDisconnectRunnable, 1000);
                    currentDevice = null;
                    notifyStageChanged(null, 0, null, null, null);
                }
            } else {
                state = 0;
                currentDevice = null;
                replaceGatt(gatt, null);
                Log.d(TAG, "@@~, bleService stop Connection, BLE OFF");
                notifyStageChanged(currentDevice, 4, null, null, null);
            }
        }
    }


    /**
     * Ends the scan walk; reason reaches listeners as completedCount, with a null device. From 16
     * it goes straight to idle. During a probe (18-20) or a pending connect (17) it moves to 22
     * and waits up to 1 s for the disconnect before checkDisconnectRunnable closes the GATT and
     * reaches 0. State 21 also becomes 22, with no report. Other states are only logged, though
     * the platform scan is stopped in every case.
     */
    public final synchronized void stopScan(int reason) {
        Log.d(TAG, "stopScan begin: mState" + state);
        scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        if (state == 16) {
            handler.removeCallbacks(checkDeviceRunnable);
            handler.removeCallbacks(stopScanRunnable);
            notifyScanProgress(null, reason, 0);
            state = 0;
            currentDevice = null;
        } else if (state == 18 || state == 20 ||
                state == 19) {
            notifyScanProgress(null, reason, 0);
            state = 22;
            currentDevice = null;
            if(gatt != null) {
                gatt.disconnect();
            }
            handler.removeCallbacks(checkDisconnectRunnable);
            handler.postDelayed(checkDisconnectRunnable, 1000);
            handler.removeCallbacks(checkDeviceRunnable);
            handler.removeCallbacks(stopScanRunnable);

        } else if (state == 21) {
            state = 22;
            handler.removeCallbacks(checkDisconnectRunnable);
            handler.postDelayed(checkDisconnectRunnable, 1000);
        } else if (state == 17) {
            handler.removeCallbacks(checkDeviceRunnable);
            handler.removeCallbacks(stopScanRunnable);
            notifyScanProgress(null, reason, 0);
            state = 22;
            handler.removeCallbacks(checkDisconnectRunnable);
            handler.postDelayed(checkDisconnectRunnable, 1000);
        }
        else {
            Log.e(TAG, "stopScan: mState" + state);
        }
        Log.d(TAG, "stopScan end: mState" + state);
    }

    /*
     * Merges the devices finished by the speed scan into the scanned device list.
     */
    public void mergeReadyDevices() {
        for (String address : SpeedScanHelper.instance.readyDevices.keySet()) {
            SensorDevice newDevice = SpeedScanHelper.instance.readyDevices.get(address);
            // An address already in deviceMap keeps its existing object here; onDeviceUpdated then
            // overwrites the entry for its own device.
            if (!deviceMap.containsKey(address)) {
                deviceMap.put(address, newDevice);
            }

            boolean merged = false;
            // Every scannedDevices entry with the same address, compared ignoring case, is
            // replaced by the ready device after its gaps are filled from that entry, and the
            // entry's missing name is filled from the ready device as well. An address with no
            // entry is appended.
            for (int i = 0; i < scannedDevices.size(); i++) {
                SensorDevice current = scannedDevices.get(i);
                if (current.getAddress().equalsIgnoreCase(newDevice.getAddress())) {
                    // An existing entry made from a scan alone is neither monitored nor has a
                    // serial number, so it must not clear them: monitoring and serialNumber are
                    // taken from it only to fill what the ready device lacks, like name and sensorMask.
                    newDevice.monitoring = newDevice.monitoring || current.monitoring;
                    if (newDevice.serialNumber == null) {
                        newDevice.serialNumber = current.serialNumber;
                    }

                    if (newDevice.deviceName == null) {
                        if (current.deviceName != null) {
                            newDevice.deviceName = current.deviceName;
                        }
                    }
                    if (current.deviceName == null) {
                        if (newDevice.deviceName != null) {
                            current.deviceName = newDevice.deviceName;
                        }
                    }

                    if (newDevice.sensorMask == 0) {
                        if (current.sensorMask != 0) {
                            newDevice.sensorMask = current.sensorMask;
                        }
                    }

                    scannedDevices.set(i, newDevice);
                    merged = true;
                }
            }

            if (!merged) {
                scannedDevices.add(newDevice);
            }
        }
    }

    /*
     * Forgets a device and removes it from the database.
     * @param device The target SensorDevice you want to remove
     */
    public synchronized void removeDevice(SensorDevice device) {
        if (device == null) {
            return;
        }
        //Try to find the device
        SensorDevice existingDevice = deviceMap.get(device.getAddress());
        // The list entry removed is the map's object, which may differ from the argument.
        if (existingDevice != null) { //if prev scan
            deviceMap.remove(device.getAddress());
            scannedDevices.remove(existingDevice);
        }

        // The device is forgotten by the speed scan and removed from the database even when the
        // service holds no entry for it, e.g. a device that was only stored.
        SpeedScanHelper.instance.forget(device);
        device.removeFromDatabase();
    }

    /*
     * Passes a DFU response to the registered response callback.
     */
    public synchronized void handleDfuResponse(byte[] value) {
        // Reads type, id and result from the first three bytes and passes id and result to
        // responseCallback; shorter replies are dropped. The callback stays registered after each
        // reply.
        ByteBuffer buffer = ByteBuffer.wrap(value, 0, value.length);
        buffer.rewind();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        if (value.length >= 3) {
            Log.d(TAG, "msg type:" + buffer.get());
            byte msgId = buffer.get();
            Log.d(TAG, "msg Id:" + (msgId & 0xFF));
            byte result = buffer.get();
            Log.d(TAG, "result:" + (result & 0xFF));
            ResponseCallback callback = responseCallback;
            if (callback != null) {
                callback.onResponse(msgId, result);
            }
        }
    }

    @Override
    public void onCreate() {
        //Scan Initialization
        SpeedScanHelper.init(this);
        SpeedScanHelper.instance.listener = this;
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        Log.d(TAG, "Service onCreate");
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.registerReceiver(stateReceiver, filter);
        //Device storage initialization
        deviceStorage = new DeviceDatabase(getApplicationContext());
        SpeedScanHelper.instance.repository = deviceStorage;
        adapter = bluetoothManager.getAdapter();
        if (adapter == null) {
            bluetoothEnabled = false;
        } else {
            bluetoothEnabled = adapter.isEnabled();
            scanner = adapter.getBluetoothLeScanner();
        }
        state = 0;
        // The handler uses the looper of the thread running onCreate, which for a service is the
        // main thread, so every runnable and timeout here runs there.
        handler = new Handler(Looper.myLooper());

        // Load stored devices
        List <SensorDevice> devices = deviceStorage.loadDevices(adapter);
        if (devices != null) {
            for(SensorDevice device : devices) {
                SpeedScanHelper.instance.addToFeed(device);
            }
        }

        if (devices != null) {
            for (SensorDevice device : devices) {
                deviceMap.put(device.getAddress(), device);
                scannedDevices.add(device);
            }
        }
    }


    @Override
    public void onDestroy() {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        Log.d(TAG, "Service onDestroy");
        this.unregisterReceiver(stateReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY;
    }

    @Override
    public void onScanRefresh() {
    }

    @Override
    public void onScanEnded() {
        // Only logs a summary of the speed scan's four maps, each as a count followed by the tails
        // of its keys.
        String result =  "Speed Scan Result:\n";
        result += "Scanned Device:" + SpeedScanHelper.instance.pendingDevices.size();
        result += describeKeys(SpeedScanHelper.instance.pendingDevices)+"\n";

        result += "connecting Device:"+SpeedScanHelper.instance.connectingDevices.size();
        result += describeKeys(SpeedScanHelper.instance.connectingDevices)+"\n";

        result += "connected Device:"+SpeedScanHelper.instance.connectedDevices.size();
        result += describeKeys(SpeedScanHelper.instance.connectedDevices)+"\n";

        result += "Scan Finish Device:"+SpeedScanHelper.instance.readyDevices.size();
        result += describeKeys(SpeedScanHelper.instance.readyDevices)+"\n";

        Log.i(TAG,result);
    }

    @Override
    public void onDeviceUpdated(SensorDevice device) {
        // Called by SpeedScanHelper with a device it has finished. The ready devices are merged
        // first; then this device replaces every scannedDevices entry with its address, and
        // listeners get it with completedCount 1.
        mergeReadyDevices();
        deviceMap.put(device.getAddress(), device);
        synchronized (scannedDevices) {
            for (int i = 0; i < scannedDevices.size(); i++) {
                SensorDevice current = scannedDevices.get(i);
                if (current.getAddress().equalsIgnoreCase(device.getAddress())) {
                    scannedDevices.set(i, device);
                }
            }
        }
        notifyScanProgress(device, 1, 0);
    }

    /**
     * Appends the last five characters of each key. For example, an address ending "EE:FF" gives
     * ", keys:EE:FF,". Every key must be at least five characters long.
     */
    public String describeKeys(Map<String, SensorDevice> pendings) {
        String result = ", keys:";
        for (String key : pendings.keySet()) {
            int len = key.length();
            result += key.substring(len-5) +",";
        }
        return result;

    }

    /*
     * Starts connecting to the given device, stopping a running scan or connection first.
     */
    public synchronized boolean startConnect(SensorDevice nextDevice) {
        Log.d(TAG, "@@~, startConnect begin: mState" + state + " device:" + nextDevice.getAddress());
        SensorDevice previousDevice = currentDevice;
        if(adapter.isEnabled()) {
            ScanSettings.Builder scanSetting = new ScanSettings.Builder();
            scanSetting.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            scanSetting.setReportDelay(0);
            ScanSettings mScanSettings = scanSetting.build();
            List<ScanFilter> filters = new ArrayList<>();

            ScanFilter arduino = (new ScanFilter.Builder())
                    .setDeviceName(deviceName)
                    .setDeviceAddress(nextDevice.getAddress())
                    .build();
            filters.add(arduino);
            if (CommonUtils.dialogShown) {
                ScanFilter dfu = (new ScanFilter.Builder())
                        .setDeviceName(dfuDeviceName)
                        .setDeviceAddress(nextDevice.getAddress())
                        .build();
                filters.add(dfu);
            }

            // Clearing the walk queue here means a later scan starts from a fresh list.
            deviceIndex = 0;
            foundDevices.clear();
            // The state is set to 32 after connectDevice. The GATT callback needs the service
            // monitor, which this method holds, so it always sees 32.
            if (state == 0) {
                currentDevice = nextDevice;
                Log.d(TAG, "@@~, connect, startConnect mState = STATE_IDLE");
                connectDevice(currentDevice.bluetoothDevice);
                state = 32;
            } else if ((state & 0x10) != 0) {
                // stopScan(3) leaves 0 only when the scan was in 16. A probe or pending connect
                // leaves 22, and 35 then has checkDisconnectRunnable close the probe's GATT and
                // connect to nextDevice after 1 s; if the disconnect callback comes first, the
                // reconnect timer does it instead.
                stopScan(3);
                currentDevice = nextDevice;
                if (state == 0) {
                    Log.d(TAG, "@@~, connect, startConnect, stop_scan, mState = STATE_IDLE ");
                    connectDevice(currentDevice.bluetoothDevice);
                    state = 32;
                } else if (state == 22) {
                    state = 35;
                    handler.removeCallbacks(checkDisconnectRunnable);
                    handler.postDelayed(checkDisconnectRunnable, 1000);
                }
            } else if ((state & 0x20) != 0) {
                currentDevice = nextDevice;
                if (state == 33 || state == 34) {
                    // The same device is already connected, so nothing reconnects. Listeners get
                    // stage 2 again, with the characteristics when ready (34) or when a paired
                    // device is in CommonUtils.dialogShown mode.
                    if (previousDevice == nextDevice) {
                        boolean gattdown = false;
                        if (state == 34) {
                            gattdown = true;
                        } else {
                            if (CommonUtils.dialogShown && nextDevice.paired) {
                                gattdown = true;
                            }
                        }
                        if (gattdown) {
                            notifyStageChanged(nextDevice, 2,
                                    gatt, mNotifyCharacteristic, mWriteCharacteristic);
                        } else {
                            notifyStageChanged(nextDevice, 2,
                                    null, null, null);
                        }

                    } else {
                        // A different device while connected: connectDevice's new GATT replaces
                        // and closes the old one through replaceGatt, and the state restarts at
                        // 32.
                        Log.d(TAG, "@@~, connect, start new when old exist");
                        connectDevice(currentDevice.bluetoothDevice);
                        state = 32;
                    }
                } else if (state == 32) {
                    // Switching devices during a connect goes through 35, so
                    // checkDisconnectRunnable closes the attempt and connects to nextDevice. The
                    // same device keeps its attempt running.
                    if (previousDevice != nextDevice) {
                        state = 35;
                        handler.removeCallbacks(checkDisconnectRunnable);
                        handler.postDelayed(checkDisconnectRunnable, 1000);
                    }
                }
            }
        } else {
            return false;
        }

        Log.d(TAG, "startConnect end: mState" + state);
        return true;
    }
    /*
     * start a primary BLE scan with low-latency mode
     */
    public synchronized boolean startScan() {
        Log.d(TAG, "startScan begin: mState:" + state);
        // Returns false only when Bluetooth is off or no scanner is available; otherwise it
        // returns true, even when the state did not change.
        if (!bluetoothEnabled)
            return false;
        scanner = adapter.getBluetoothLeScanner();
        if(scanner == null) {
            return false;
        }
        // From idle: 16; the walk starts after 1 s through checkDeviceRunnable, the scan ends
        // after 30 s, and the queue is emptied before SpeedScanHelper starts scanning.
        if (state == 0) {
            ScanSettings.Builder scanSetting = new ScanSettings.Builder();
            scanSetting.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            scanSetting.setReportDelay(0);
            ScanSettings mScanSettings = scanSetting.build();
            List<ScanFilter> filters = new ArrayList<>();

            ScanFilter arduino = (new ScanFilter.Builder())
                    .setDeviceName(deviceName).build();
            filters.add(arduino);
            if (CommonUtils.dialogShown) {
                ScanFilter dfu = (new ScanFilter.Builder())
                        .setDeviceName(dfuDeviceName).build();
                filters.add(dfu);
            }

            SpeedScanHelper.stopRequested = false;
            SpeedScanHelper helper = SpeedScanHelper.instance;
            helper.scanFilters = helper.scanFilters;
            //Change to scan mode
            state = 16;
            handler.removeCallbacks(checkDeviceRunnable);
            handler.postDelayed(checkDeviceRunnable, 1000);
            handler.removeCallbacks(stopScanRunnable);
            handler.postDelayed(stopScanRunnable, 30000);
            deviceIndex = 0;
            foundDevices.clear();
            SpeedScanHelper.stopRequested = false;
            SpeedScanHelper.instance.startScan();

        } else if ((state & 0x10) != 0) {
            // A scan being stopped (22) becomes 21, so the disconnect in flight resumes scanning
            // at 16 instead of ending at idle.
            if (state == 22) {
                state = 21;
                handler.removeCallbacks(checkDisconnectRunnable);
                handler.postDelayed(checkDisconnectRunnable, 1000);
            }
        }

        // From the connect group, a pending disconnect (35) becomes 21, and a live connection is
        // closed at once, with scanning resuming at 16 under its 30 s limit. A connect in progress
        // (32) is kept as a walk probe in 17, so when it connects, onConnectionStateChange treats
        // it as a scan probe of currentDevice.
        if ((state & 0x20) != 0) {
            if (state == 35) {
                state = 21;
                handler.removeCallbacks(checkDisconnectRunnable);
                handler.postDelayed(checkDisconnectRunnable, 1000);
            }else if (state == 34 || state == 33) {
                //Change to Disconnect Mode. Set Not ready by callback
                replaceGatt(gatt, null);
                Log.d(TAG, "@@~, close, startScan");
                state = 16;
                handler.removeCallbacks(stopScanRunnable);
                handler.postDelayed(stopScanRunnable, 30000);
            } else if (state == 32) {
                state = 17;
                handler.removeCallbacks(stopScanRunnable);
                handler.postDelayed(stopScanRunnable, 30000);
            }
        }

        Log.d(TAG, "startScan end: mState:" + state);
        return true;
    }

}
