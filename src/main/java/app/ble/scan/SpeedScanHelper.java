/*
 * Runs a repeating BLE scan-and-read cycle for sensor devices, kept in one shared instance that
 * init creates. startScan loads stored devices into the feed, queues them as pending, starts a
 * low-latency scan and schedules scanTimeoutTask. scanCallback sorts each advertisement by name
 * into pendingDevices or readyDevices. When the scan period ends, the state moves on and
 * connectPending opens up to maxConnections GATT connections. gattCallback then moves each device
 * through connecting, connected and ready via discovery, a notification enable and two
 * request/reply exchanges. The device maps and the integer state are shared by all paths, are
 * guarded by lock, and listeners hear of changes only through tasks posted on mainHandler.
 */
package app.ble.scan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import app.mesh.ble.MeshHelper;
import app.device.CommonUtils;
import app.mesh.ble.ScanDataUtils.ServiceDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import no.nordicsemi.android.mesh.MeshManagerApi;

/**
 * There is one shared object held in instance, and every collection is a public field that the
 * callbacks below and outside code both read and change.
 */
@SuppressWarnings("all")
public class SpeedScanHelper {
    /**
     * Set only by init and never replaced, so startScan's call on instance.addToFeed needs init to
     * have run first.
     */
    public static SpeedScanHelper instance;
    /**
     * Passed to connectGatt in connectPending; each call to init replaces it, even when the
     * instance already exists.
     */
    public static Context appContext;
    /**
     * Stays null until startScan finds a default adapter, and isKnownDevice passes it to
     * loadDevices in whatever state it is.
     */
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Decides how scanCallback treats Repeater advertisements and unmonitored devices, and whether
     * connectPending marks devices ready without a GATT connection.
     */
    public static boolean meshMode = false;
    /** Cleared when the BLE service starts a scan; only written. */
    public static boolean stopRequested = false;
    /**
     * Guards moves between the device maps and changes of state; connectPending and its timeout
     * check take the instance monitor first and then this lock.
     */
    public Object lock = new Object();


    /**
     * These three identifiers pick the GATT service and its write and notify characteristics,
     * which onServicesDiscovered looks up on every connected device.
     */
    public static UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static UUID WRITE_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static UUID NOTIFY_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * onServicesDiscovered writes ENABLE_NOTIFICATION_VALUE to this descriptor of the notify
     * characteristic so that replies arrive in onCharacteristicChanged.
     */
    public static UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    /**
     * Holds the latest advertisement per address for ISD_IAQ devices only, because Repeater and
     * DfuTarg results return before the put; resetLists empties it.
     */
    public Map<String, ScanResult> scanResults = new HashMap<>();
    /**
     * Records every handle reported as connected, even for addresses that are not in
     * connectingDevices, so resetState can still disconnect them.
     */
    public Map<String, BluetoothGatt> gattMap = new HashMap<>();
    /**
     * Never assigned in this class and passed unchanged to startScan; with null, the platform
     * scans without filters.
     */
    public ArrayList<ScanFilter> scanFilters;
    /**
     * A snapshot of pendingDevices that resetLists rebuilds and orders by messageCount; the
     * connect logic does not read it.
     */
    public ArrayList<SensorDevice> scanList = new ArrayList<>();
    /**
     * A LinkedHashMap keeps insertion order, and connectPending's sort is stable, so among devices
     * with equal messageCount the earlier-queued one is tried first.
     */
    public Map<String, SensorDevice> pendingDevices = new LinkedHashMap<>();
    /**
     * Holds devices whose connectGatt call is made and which wait for STATE_CONNECTED; it is a
     * concurrent map because GATT callbacks change it from a binder thread.
     */
    public Map<String, SensorDevice> connectingDevices = new ConcurrentHashMap<>();
    /**
     * Holds devices that are connected and in the middle of the request exchange; every
     * gattCallback method looks devices up here by address.
     */
    public Map<String, SensorDevice> connectedDevices = new ConcurrentHashMap<>();
    /**
     * Holds devices whose exchange has finished, plus DfuTarg and mesh Repeater entries added
     * straight from scans; startScan and refresh empty it.
     */
    public Map<String, SensorDevice> readyDevices = new ConcurrentHashMap<>();
    /**
     * Devices loaded from the repository at each startScan; every one of them is queued in
     * pendingDevices before the scan begins.
     */
    public ArrayList<SensorDevice> feedDevices = new ArrayList<>();

    /**
     * Caps connecting plus connected devices together: with 3 connecting and 2 connected,
     * connectPending opens no new connection until one finishes.
     */
    public int maxConnections = 5;

    /**
     * One counter shared by all devices, sent as the second byte of each request; it advances on
     * every info request and every sensor request.
     */
    public byte sequenceNumber = 0;
    /**
     * Holds 0 or one of the STATE_ constants; startScan, scanTimeoutTask, connectPending and
     * resetState move it, always through changeState.
     */
    public int state = 0;

    /**
     * When null, new devices are built with the placeholder constructor and isKnownDevice ends in
     * its catch and returns false.
     */
    public DeviceDatabase repository;

    /**
     * A device that has stayed in connectingDevices longer than this counts an extra attempt when
     * the check posted at connectTimeoutMs + 500 runs.
     */
    public static long connectTimeoutMs = 3500L;

    /**
     * Every startScan overwrites this with 1 or 2, so the value 4 only applies before the first
     * scan.
     */
    public static int reconnectLimit = 4;

    /**
     * Null means the list is not loaded yet; isKnownDevice loads it lazily, and startScan always
     * reloads it.
     */
    public ArrayList<SensorDevice> cachedDevices = null;


    /**
     * Both handlers are built in the constructor that init runs, so they use that thread's looper,
     * and every posted task and scanTimeoutTask runs on that thread.
     */
    public Handler mainHandler = new Handler(Looper.myLooper());
    /**
     * Carries only scanTimeoutTask; startScan and resetState remove whatever it still holds.
     */
    public Handler scanHandler = new Handler(Looper.myLooper());

    /**
     * One full cycle traced through the code: STATE_SCAN_RESTART to STATE_SCAN_WAIT (startScan),
     * then STATE_CONNECT_WAIT (timeout), STATE_IDLE (connectPending), STATE_MESH_SCAN,
     * STATE_MESH_IDLE, and finally 0; a scan from 0 then goes through STATE_SCANNING to
     * STATE_CONNECTING.
     */
    public static int STATE_SCANNING = 1;
    public static int STATE_CONNECTING = 2;
    public static int STATE_SCAN_RESTART = 3;
    public static int STATE_SCAN_WAIT = 4;
    public static int STATE_CONNECT_WAIT = 5;
    public static int STATE_IDLE = 6;

    /**
     * The mesh states are reached only through STATE_IDLE, and connectPending turns
     * STATE_MESH_IDLE back into 0.
     */
    public static int STATE_MESH_SCAN = 7;
    public static int STATE_MESH_IDLE = 8;



    /**
     * listener gets DeviceSaveTask and ScheduleReloadTask posts; secondListener gets the queue
     * tasks posted by changeState, notifyFound and notifyUpdate.
     */
    public ScanListener listener;
    public ScanListener secondListener;


    /**
     * Listeners are told only when the state really changes; setting the same state again posts
     * nothing.
     */
    public void changeState(int newState) {
        Log.e("SpeedScanHelper", "@@C changeState = " + newState);
        if (state != newState) {
            state = newState;
            if (secondListener != null) {
                // Only secondListener gets a task here; listener is not told of state changes by
                // this method.
                mainHandler.postDelayed(new QueueFlushTask(this), 100);
            }
        }

    }


    /* Runs when the scan period ends: stops the scan and moves to the next state */
    public Runnable scanTimeoutTask = new Runnable() {

        @Override
        public void run() {
            Log.e("SpeedScanHelper", "@@ Stop Scan");
            stopScan();

            // Listeners are told to refresh before the state changes, but the task is posted and
            // so runs after this whole task has finished.
            notifyUpdate();

            // connectingDevices is counted twice here, and both counts are used only for logging.
            int pendingDevSize = pendingDevices.size() + connectingDevices.size();

            int connDevSize = connectingDevices.size();
            Log.e("SpeedScanHelper", "@@C cur need to connect device count is:" + (connDevSize + pendingDevSize));
            // Each scanning state moves to its connect or idle stage; any other state is left
            // unchanged.
            synchronized (lock) {
                if (state == STATE_SCANNING) {
                    changeState(STATE_CONNECTING);
                } else if (state == STATE_SCAN_WAIT) {
                    changeState(STATE_CONNECT_WAIT);
                } else if (state == STATE_MESH_SCAN) {
                    changeState(STATE_MESH_IDLE);
                }
            }


            // The next step is posted 100 ms later on the main handler so it does not run inside
            // this task.
            mainHandler.postDelayed(new RefreshTask(SpeedScanHelper.this), 100);
        }

    };

    /**
     * Takes one device through its exchange: connect, discoverServices, the descriptor write,
     * request 15, reply 16, request 0, and reply 1, which moves it to readyDevices. A callback for
     * an address missing from the expected map is only logged.
     */
    @SuppressLint("MissingPermission")
    public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Connection callbacks run on a binder thread, so map changes that matter for ordering
            // are taken under lock.
            super.onConnectionStateChange(gatt, status, newState);
            String address = gatt.getDevice().getAddress();
            Log.i("SpeedScanHelper", "Conn State Changed:" + gatt.getDevice().getAddress() + " " + stateName(newState) + " " + newState);

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                synchronized (lock) {
                    // The handle is recorded before the membership check, so gattMap holds
                    // connections from every path that reached STATE_CONNECTED.
                    gattMap.put(gatt.getDevice().getAddress(), gatt);
                    // Only a device that connectPending placed in connectingDevices is promoted; a
                    // connect reported for any other address is only logged.
                    if (connectingDevices.containsKey(address)) {
                        SensorDevice device = connectingDevices.get(address);
                        // The connect latency in the log is the difference between this time and
                        // lastRequestTime from connectPending; a request at 1000 and a connect at
                        // 1800 log 800.
                        device.lastResponseTime = System.currentTimeMillis();
                        connectedDevices.put(address, device);
                        Log.i("SpeedScanHelper", address + " Connect to Connected Time:" + (device.lastResponseTime - (device.lastRequestTime)));
                        connectingDevices.remove(address);
                        // Discovery is started only after the device moved to connectedDevices,
                        // because onServicesDiscovered looks it up there.
                        gatt.discoverServices();
                    } else {
                        Log.e("SpeedScanHelper", address + " not in key, state=" + newState);
                    }
                }
            }

            if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                // The disconnect branch is not under lock, unlike the connect branch.
                if (gattMap.containsKey(gatt.getDevice().getAddress())) {
                    gattMap.remove(gatt.getDevice().getAddress());
                }
                // The handle is closed on every disconnect, including that of a ready device whose
                // gatt field was already cleared.
                gatt.close();

                // The device is read before it is removed so that it can still be requeued below.
                SensorDevice device = connectedDevices.get(address);

                connectedDevices.remove(address);

                if (device != null) {
                    // A device that dropped before its sensor data arrived goes back to pending
                    // and a new connect pass is tried 500 ms later; devices already ready are left
                    // alone.
                    if (!readyDevices.containsKey(address)) {
                        Log.e("SpeedScanHelper", " Handle the state of connected but idol: " + address);
                        pendingDevices.put(address, device);
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connectPending();
                            }
                        }, 500);
                    }
                }
            }

            // Runs for every connection state change, including those for addresses found in no
            // map.
            notifyUpdate();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            String address = gatt.getDevice().getAddress();

            // Only the log text depends on status; the request below is sent whatever the outcome
            // of the descriptor write.
            Log.d("SpeedScanHelper", "onDescriptorWrite UPDATED! " + address + " :" + (status == BluetoothGatt.GATT_SUCCESS ? "Sucess" : "false"));
            if (connectedDevices.containsKey(address)) {
                SensorDevice device = connectedDevices.get(address);

                Log.i("SpeedScanHelper", "Send Device Info: " + device.getAddress());

                // Request 15 asks for device info; the reply starting with 16 is handled in
                // onCharacteristicChanged. sequenceNumber is a byte and wraps from 127 to -128.
                byte[] value = new byte[]{15, sequenceNumber++};
                device.writeCharacteristic.setValue(value);
                // device.gatt is the handle stored by connectPending and set again in
                // onServicesDiscovered, so the request goes out on this device's own connection.
                device.gatt.writeCharacteristic(device.writeCharacteristic);
            } else {
                Log.e("SpeedScanHelper", address + " on descript write but not in connected map");
            }
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            String address = "";


            Log.i("SpeedScanHelper", "onServicesDiscovered: " + gatt.getDevice().getAddress() + " status=" + status);
            synchronized (lock) {
                // The address is read again under lock, so the membership check and the map
                // changes below see one consistent view.
                address = gatt.getDevice().getAddress();
                if (connectedDevices.containsKey(address)) {

                    SensorDevice device = connectedDevices.get(address);
                    UUID notifyUuid = NOTIFY_CHAR_UUID;
                    try {
                        // If the service or either characteristic is absent, the following calls
                        // throw and the catch path requeues handling through connectPending.
                        BluetoothGattService service = gatt.getService(SERVICE_UUID);
                        device.writeCharacteristic = service.getCharacteristic(WRITE_CHAR_UUID);
                        device.notifyCharacteristic = service.getCharacteristic(notifyUuid);
                        gatt.writeCharacteristic(device.writeCharacteristic);
                        gatt.setCharacteristicNotification(device.notifyCharacteristic, true);
                        BluetoothGattDescriptor descriptor = device.notifyCharacteristic
                                .getDescriptor(CLIENT_CONFIG_UUID);

                        descriptor
                                .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                        // The descriptor write enables notifications; its completion in
                        // onDescriptorWrite sends the device-info request, so the exchange depends
                        // on this write succeeding.
                        gatt.writeDescriptor(descriptor);

                        // gatt is stored only after every call above succeeded.
                        device.gatt = gatt;
                    } catch (Exception ex) {
                        Log.e("SpeedScanHelper", "get service/chars fail: " + address, ex);
                        // The device leaves connectedDevices before its handle is closed, so a
                        // disconnect callback that may follow finds nothing there to requeue.
                        connectedDevices.remove(address);
                        pendingDevices.put(address, device);
                        try {
                            device.gatt.close();
                            device.gatt = null;
                        } catch (Exception ex2) {
                            Log.e("SpeedScanHelper", "Close Discovery device fail:" + address, ex2);
                        }

                        // The retry comes after 100 ms, which is shorter than the 500 ms the
                        // disconnect path waits.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connectPending();
                            }
                        }, 100);

                        // A failed discovery counts as an attempt so connectPending sorts this
                        // device later and stops after reconnectLimit.
                        device.messageCount++;
                    }
                } else {
                    Log.e("SpeedScanHelper", address + " On discovered but not in connected map");
                }
            }
            // Runs on success, failure and an unknown address alike.
            notifyUpdate();
        }

        @Override
        public void onServiceChanged(BluetoothGatt gatt) {
            super.onServiceChanged(gatt);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.d("SpeedScanHelper", "on Char Read" + gatt.getDevice().getAddress() + " = " + Arrays.toString(characteristic.getValue()));
            // A status of 0 is GATT_SUCCESS; any other value is only logged and nothing is
            // retried.
            if (status != 0) {
                Log.e("SpeedScanHelper", gatt.getDevice().getAddress() + " Read Fail!!");
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.i("SpeedScanHelper", "Get RSSI:" + rssi + " @ " + gatt.getDevice().getAddress());
            String address = gatt.getDevice().getAddress();
            SensorDevice device = connectedDevices.get(address);
            // Throws if the device is not in connectedDevices, since the lookup result is used
            // without a check.
            device.rssi = rssi;
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.d("SpeedScanHelper", "Changed:" + gatt.getDevice().getAddress() + ": " + Arrays.toString(characteristic.getValue()));

            // value is the latest notification payload; its first byte chooses the branch below.
            byte[] value = characteristic.getValue();
            String address = gatt.getDevice().getAddress();
            if (connectedDevices.containsKey(address)) {
                SensorDevice device = connectedDevices.get(address);
                // Replies are told apart by their first byte: 16 carries device info and triggers
                // the sensor request 0, and 1 carries sensor data that completes the device. An
                // empty value throws here.
                if (value[0] == 16) {
                    // The info reply is handed to the device before the sensor request is sent, so
                    // the data from reply 16 is stored before reply 1 can arrive.
                    device.updateDeviceInfo(value);

                    Log.i("SpeedScanHelper", "Send Get Sensor: " + device.getAddress());

                    // Request 0 uses the next shared sequenceNumber, so two devices running at
                    // once never get the same byte until it wraps.
                    byte[] readValue = new byte[]{0, sequenceNumber++};
                    device.writeCharacteristic.setValue(readValue);
                    device.gatt.writeCharacteristic(device.writeCharacteristic);

                } else if (value[0] == 1) {
                    // The sensor reply is parsed on the connected entry before that entry moves to
                    // readyDevices.
                    device.parseSensorData(value);

                    Log.i("SpeedScanHelper", "Finish Device:" + address);
                    try {
                        // temDev is the same object as device, fetched again from
                        // connectedDevices.
                        SensorDevice temDev = connectedDevices.get(address);
                        synchronized (lock) {
                            Log.e("SpeedScanHelper", temDev.getAddress() + "," + readyDevices.size());
                            // The move from connected to ready and closing the handle happen
                            // together under lock, so a disconnect callback will find the device
                            // in readyDevices and not requeue it.
                            connectedDevices.remove(address);
                            readyDevices.put(address, temDev);
                            temDev.gatt.close();
                            temDev.gatt = null;
                        }
                        // Closing this connection frees a slot, so the next pending device can be
                        // started at once.
                        connectPending();
                        // The ready device is reported only after the next connection attempt has
                        // started.
                        notifyFound(temDev);
                    } catch (Exception ex) {
                        Log.e("SpeedScanHelper", "on finish device fail", ex);
                    }
                }
            } else {
                Log.e("SpeedScanHelper", address + " On Changed but not in connected map");
            }
            // Runs even after the finish path, so listeners hear of the move to readyDevices both
            // through notifyFound and through this.
            notifyUpdate();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d("SpeedScanHelper", "on Char Writed:" + gatt.getDevice().getAddress() + " = " + Arrays.toString(characteristic.getValue()) + ", " + status);
            // Write completions only log; the next request is sent from onDescriptorWrite or
            // onCharacteristicChanged, not from here.
            if (status != 0) {
                Log.e("SpeedScanHelper", gatt.getDevice().getAddress() + " Write Fail!!");
            }
        }

    };


    /**
     * Prepares the lists for a new pass: it forgets the latest advertisements and rebuilds
     * scanList from the pending queue; no device is moved between maps.
     */
    public void resetLists() {
        // After this, getScanResult returns null for every address until new advertisements
        // arrive.
        scanResults.clear();
        for (SensorDevice device : readyDevices.values()) {
            device.scanResult = null;
        }
        // scanList is rebuilt from pendingDevices sorted by messageCount; scanResult is then cleared
        // on every tracked device so stale advertisements are not reused.
        synchronized (pendingDevices) {
            scanList.clear();
            for (String key : pendingDevices.keySet()) {
                scanList.add(pendingDevices.get(key));
            }
            // Devices with counts 2, 0 and 1 come out as 0, 1, 2, the same order connectPending
            // uses.
            scanList.sort(Comparator.comparingInt(object -> ((SensorDevice) object).messageCount));
        }
        for (SensorDevice device : scanList) {
            device.scanResult = null;
        }
        for (SensorDevice device : pendingDevices.values()) {
            device.scanResult = null;
        }
        for (SensorDevice device : getReadyDevices()) {
            device.scanResult = null;
        }
    }

    /**
     * Closes each device's handle but leaves every device in the map; the finally clears the field
     * even when close throws.
     */
    @SuppressLint("MissingPermission")
    public void closeGatts(Map<String, SensorDevice> devMap) {
        for (String key : devMap.keySet()) {
            SensorDevice device = devMap.get(key);
            if (device.gatt != null) {
                try {
                    device.gatt.close();
                } catch (Exception ex) {
                    Log.e("SpeedScanHelper", "Catch close problem: ", ex);
                } finally {
                    device.gatt = null;
                }
            }
        }
    }

    /**
     * Single and batched results both go through handleScanResult, so the filtering below holds
     * for both delivery modes.
     */
    public ScanCallback scanCallback = new ScanCallback() {

        @SuppressLint("MissingPermission")
        public final void handleScanResult(ScanResult r) {
            // The monitor is this ScanCallback object, so it keeps results apart from each other
            // but not apart from lock holders.
            synchronized (this) {
                // getName returns null for a device with no known name, and the check below drops
                // such results.
                String name = r.getDevice().getName();
                if (name != null) {


                    // Log the advertisement details of repeaters
                    if (name.equalsIgnoreCase("Repeater")) {
                        Log.e("SpeedScanHelper", "@@M filtered" + r.getDevice().getAddress());
                        Log.e("SpeedScanHelper", "Get Repeater" + r.getDevice().getAddress());
                        // getScanRecord() is used here before its null check below, so a result
                        // without a scan record throws.
                        Log.e("SpeedScanHelper", "Raw Scan Record=" + MeshHelper.toHex(r.getScanRecord().getBytes()));
                        if (r.getScanRecord() != null && r.getScanRecord().getServiceUuids() != null) {
                            for (ParcelUuid uuid : r.getScanRecord().getServiceUuids()) {
                                byte[] data = r.getScanRecord().getServiceData(uuid);
                                Log.e("SpeedScanHelper", "UUID=" + uuid.toString() + ":" + MeshHelper.toHex(data));
                            }
                        }
                    }

                    // DfuTarg devices are listed as ready only while CommonUtils.dialogShown is
                    // set, and are never queued for connection.
                    if (name.equalsIgnoreCase("DfuTarg")) {
                        if (CommonUtils.dialogShown) {
                            // The SensorDevice is built from the scan result and repository,
                            // marked paired and reported at once, with no connection made.
                            SensorDevice dev = new SensorDevice(r, repository);
                            dev.setPaired(true);
                            readyDevices.put(dev.getAddress(), dev);
                            notifyFound(dev);
                        }
                        return;
                    }

                    // Only ISD_IAQ and Repeater advertisements go past this point; results with no
                    // name are ignored.
                    if (!name.equalsIgnoreCase("ISD_IAQ") && !name.equalsIgnoreCase("Repeater")) {
                        return;
                    }


                    // In mesh mode a Repeater is made ready at once as a placeholder device and is
                    // never queued for connection.
                    if (meshMode && name.equalsIgnoreCase("Repeater")) {
                        Log.e("SpeedScanHelper", "Find Repeater: " + r.getDevice().getAddress());
                        SensorDevice dev = null;
                        String adr = r.getDevice().getAddress();

                        String repeaterAdr = null;
                        if (r.getScanRecord() != null && r.getScanRecord().getServiceUuids() != null) {
                            String realadr = r.getDevice().getAddress().replace(":", "");
                            // The repeater label uses the last 4 hex digits of the address, so
                            // AA:BB:CC:DD:EE:FF gives "RepeaterEEFF". Without service UUIDs it
                            // becomes "Repeaternull".
                            repeaterAdr = realadr.substring(realadr.length() - 4, realadr.length());
                        }
                        String name2 = "Repeater" + repeaterAdr;
                        // The label and the advertised name go into the placeholder; every other
                        // constructor argument is a zero or false value.
                        dev = new SensorDevice(r.getDevice(), null, name2, (byte) 0,
                                name, 0L, 0, false, 0.0F, 0.0F, 0, 0.0F, 0, 0, 0.0F, 0, 0, 0.0F, 0, 0,
                                false, 0, 0, 0);
                        dev.scanResult = r;

                        // The label and address are saved both ways so either one can be looked up
                        // from the other.
                        CommonUtils.saveStringPref(adr, name2);
                        CommonUtils.saveStringPref(name2, adr);
                        // An entry already stored under this address is replaced by the new
                        // placeholder on every advertisement.
                        readyDevices.put(dev.getAddress(), dev);
                        notifyFound(dev);
                        return;

                    }
                    if (!meshMode && name.equalsIgnoreCase("Repeater")) {
                        Log.e("SpeedScanHelper", "Skip Repeater when mesh mode = false");
                        return;
                    }

                    // The latest result is stored before the device lookup, so getScanResult sees
                    // it even for devices that are currently connected.
                    scanResults.put(r.getDevice().getAddress(), r);
                    Log.e("SpeedScanHelper", "found:" + name + " " + r.getDevice().getAddress());
                    BluetoothDevice dev = r.getDevice();
                    String add = dev.getAddress();
                    SensorDevice stored = null;
                    // A device already tracked keeps its existing object, so the connection state
                    // and data collected so far are reused; only unknown addresses create a new
                    // SensorDevice.
                    if (connectedDevices.containsKey(add)) {
                        stored = connectedDevices.get(add);
                    } else if (connectingDevices.containsKey(add)) {
                        stored = connectingDevices.get(add);
                    } else if (readyDevices.containsKey(add)) {
                        stored = readyDevices.get(add);
                    } else {
                        if (repository != null) {
                            stored = new SensorDevice(r, repository);
                        } else {
                            stored = new SensorDevice(dev, null, "", (byte) 0,
                                    name, 0L, 0, false, 0.0F, 0.0F, 0, 0.0F, 0, 0, 0.0F, 0, 0, 0.0F, 0, 0,
                                    false, 0, 0, 0);
                        }
                    }

                    // The newest advertisement is attached to whichever object is tracked for this
                    // address, including one that is in the middle of a connection.
                    stored.scanResult = r;


                    // monitoring is read here before being recomputed below, so the first
                    // advertisement of a new device uses the default value of the field.
                    if (!stored.monitoring) {
                        // Outside mesh mode this branch queues nothing for an unmonitored device;
                        // it can still reach readyDevices further below.
                        if (meshMode) {
                            byte[] data = ServiceDataUtil.getServiceData(r, MeshManagerApi.MESH_PROVISIONING_UUID);
                            byte[] data2 = ServiceDataUtil.getServiceData(stored.scanResult, MeshManagerApi.MESH_PROXY_UUID);
                            // In mesh mode an unmonitored device is queued only if it advertises
                            // mesh provisioning or proxy service data.
                            if (data != null || data2 != null) {
                                pendingDevices.put(stored.getAddress(), stored);
                                Log.e("SpeedScanHelper", stored.getAddress() + " Has ~~ service Data, use it");
                            } else {
                                Log.e("SpeedScanHelper", stored.getAddress() + " Has no service Data 1827, 1828, skip");
                            }
                        }
                    } else {
                        // A monitored device is queued once; later advertisements do not replace
                        // the object already waiting in pendingDevices.
                        if (!pendingDevices.containsKey(r.getDevice().getAddress())) {
                            pendingDevices.put(r.getDevice().getAddress(), stored);
                        }
                    }
                    // The flag depends on serialNumber, so a new device with no serial gets false
                    // and is handled as unmonitored on its next advertisement.
                    stored.monitoring = isKnownDevice(stored.serialNumber);
                    if (!meshMode) {
                        // wasReady is read before the puts below, so a device becoming ready for
                        // the first time is not reported from here.
                        boolean wasReady = readyDevices.containsKey(stored.getAddress());
                        Map<String, SensorDevice> devs = readyDevices;
                        SensorDevice oldSensor;
                        String key = stored.getAddress();
                        // An existing ready entry is replaced only while its info is still
                        // missing; otherwise the old entry only gets the scan result if it had
                        // none.
                        if (devs.containsKey(key)) {
                            oldSensor = devs.get(key);
                            if (oldSensor.scanResult == null) {
                                oldSensor.scanResult = stored.scanResult;
                            }
                            if (!oldSensor.infoReceived) {
                                // Replacing the entry makes the new object, which holds this scan
                                // result, the one later reads use, while its info is still
                                // missing.
                                readyDevices.put(key, stored);
                            }
                        } else {
                            readyDevices.put(key, stored);
                        }

                        // The listener is told only for devices that were already ready before
                        // this advertisement.
                        if (wasReady) {
                            notifyFound(stored);
                        }
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only logged: the state and scanTimeoutTask stay in place, so the cycle still moves
            // on when the scan period ends.
            super.onScanFailed(errorCode);
            Log.e("SpeedScanHelper", "Scan Fail err code=" + errorCode);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult r : results) {
                handleScanResult(r);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleScanResult(result);
        }


    };

    /**
     * Used only in log lines; any value other than the four profile states returns "ERROR".
     */
    public static String stateName(int newState) {
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            return "STATE_DISCONNECTED";
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            return "STATE_CONNECTED";

        }
        if (newState == BluetoothProfile.STATE_DISCONNECTING) {
            return "STATE_DISCONNECTING";
        }
        if (newState == BluetoothProfile.STATE_CONNECTING) {
            return "STATE_CONNECTING";
        }
        return "ERROR";
    }

    /**
     * Static entry point; only the first call creates the instance, and later calls only replace
     * appContext.
     */
    public static void init(Context context) {
        appContext = context;
        if (instance == null) {
            instance = new SpeedScanHelper();
        }
    }


    /**
     * Called for each device that becomes ready or is seen again while ready; both listeners get
     * posted tasks rather than direct calls.
     */
    public void notifyFound(SensorDevice dev) {
        // DeviceSaveTask is posted at once, while the second listener gets its task after 100 ms.
        if (listener != null) {
            mainHandler.post(new DeviceSaveTask(this, dev));
        }

        if (secondListener != null) {
            mainHandler.postDelayed(new QueueIdleTask(this), 100);

        }
    }

    /**
     * Called from nearly every callback, so each GATT event or scan pass posts at least one reload
     * for each listener that is set.
     */
    public void notifyUpdate() {
        if (listener != null) {
            // Reload for the main listener is posted 10 ms later, so a quick series of updates
            // gives a series of reload tasks.
            mainHandler.postDelayed(new ScheduleReloadTask(this), 10);
        }

        if (secondListener != null) {
            mainHandler.postDelayed(new QueueRetryTask(this), 100);
        }
    }


    /**
     * The address is dropped from the scan result, pending and ready maps but not from connecting
     * or connected, so an attempt already running goes on.
     */
    public void removeAddress(String address) {
        // address.contains(address) is always true for a non-null address, so the scan result is
        // always removed.
        if (address.contains(address)) {
            scanResults.remove(address);
        }
        if (pendingDevices.containsKey(address)) {
            pendingDevices.remove(address);
        }
        if (readyDevices.containsKey(address)) {
            readyDevices.remove(address);
        }
    }

    public ArrayList<SensorDevice> getReadyDevices() {
        ArrayList<SensorDevice> sortedDevices = new ArrayList<>();
        // No sorting happens; the order is whatever iteration order readyDevices gives.
        for (String key : readyDevices.keySet()) {
            sortedDevices.add(readyDevices.get(key));
        }
        // Returns a new list each time, so callers can change it without touching readyDevices.
        return new ArrayList<>(sortedDevices);
    }

    /**
     * An address never seen, or one cleared by resetLists, gives null.
     */
    public ScanResult getScanResult(String adr) {
        if (scanResults.containsKey(adr)) {
            return scanResults.get(adr);
        } else {
            return null;
        }
    }

    /**
     * Only the bookkeeping changes and no connection is closed, so a later GATT callback for this
     * address finds it in no map and is only logged.
     */
    public void forget(SensorDevice dev) {
        synchronized (lock) {
            readyDevices.remove(dev.getAddress());
            connectingDevices.remove(dev.getAddress());
            connectedDevices.remove(dev.getAddress());
            pendingDevices.remove(dev.getAddress());
            for (int i = 0; i < feedDevices.size(); i++) {
                if (feedDevices.get(i).getAddress().equalsIgnoreCase(dev.getAddress())) {
                    // Only the first feed entry with the same address is removed, compared without
                    // regard to case.
                    feedDevices.remove(i);
                    break;
                }
            }
        }
    }


    public interface ScanListener {

        void onDeviceUpdated(SensorDevice dev);

        void onScanRefresh();

        void onScanEnded();
    }

    public void addToFeed(SensorDevice dev) {
        // The loop compares serial numbers but the result is not used, so duplicates are still
        // added.
        for (SensorDevice d : feedDevices) {
            if (d.serialNumber != null) {
                boolean x = d.serialNumber.equalsIgnoreCase(dev.serialNumber);
            }
        }
        // Every device added to the feed starts with messageCount = 1, counting as one attempt
        // made.
        dev.messageCount = 1;
        feedDevices.add(dev);
    }


    /**
     * Returns every device that is connecting or connected to the pending queue after closing its
     * handle; with toDisc it also sets the state back to 0.
     */
    public void resetState(boolean toDisc) {
        synchronized (lock) {
            // Pending callbacks are cleared first so queued connect or timeout tasks do not reopen
            // what is being closed.
            mainHandler.removeCallbacksAndMessages(null);
            scanHandler.removeCallbacksAndMessages(null);
            // Pending devices can still hold a handle: the disconnect branch closes the gatt but
            // leaves device.gatt set on the device it requeues.
            closeGatts(connectedDevices);
            closeGatts(connectingDevices);
            closeGatts(pendingDevices);
            mainHandler.removeCallbacksAndMessages(null);
            scanHandler.removeCallbacksAndMessages(null);
            closeGatts(connectedDevices);
            closeGatts(connectingDevices);
            closeGatts(pendingDevices);
            // Connected entries are added after connecting ones, so if an address is in both maps
            // the connected object is kept.
            pendingDevices.putAll(connectingDevices);
            pendingDevices.putAll(connectedDevices);
            connectingDevices.clear();
            connectedDevices.clear();

            // gattMap entries are disconnected and closed, but the map itself is not cleared.
            for (String k : gattMap.keySet()) {
                BluetoothGatt gatt = gattMap.get(k);
                if (gatt != null) {
                    try {
                        gatt.disconnect();
                        gatt.close();
                    } catch (Exception ex) {
                        Log.e("SpeedScanHelper", "Catch close problem: ", ex);
                    }
                }
            }
        }


        // With toDisc false the state stays as it is, so startScan may refuse to begin from it.
        if (toDisc) {
            // State 0 is the only state from which startScan begins a full scan cycle.
            changeState(0);
        }
    }


    /**
     * Compares the given serial, ignoring case, with the serials of the devices cached from the
     * repository.
     */
    public boolean isKnownDevice(String serialNumber) {
        if (serialNumber == null) {
            return false;
        }
        try {
            // The device list is loaded from the repository once and reused until startScan resets
            // it; a null repository throws and the catch returns false.
            if (cachedDevices == null) {
                cachedDevices = repository.loadDevices(bluetoothAdapter);
            }

            if (cachedDevices == null) {
                return false;
            }

            for (SensorDevice device : cachedDevices) {
                if (device == null) {
                    continue;
                }
                // A stored device with a null serialNumber throws here, which also ends the search
                // with false.
                if (device.serialNumber.equalsIgnoreCase(serialNumber)) {
                    return true;
                }
            }

        } catch (Exception ex) {
            Log.e("SpeedScanHelper", ex.getMessage(), ex);

        }
        return false;
    }


    /**
     * One pass over the pending queue, taking the fewest attempts first: ready devices with fresh
     * data are skipped, limits apply, free slots get new connections, and with nothing in flight
     * the cycle moves to its next state.
     */
    @SuppressLint("MissingPermission")
    public synchronized void connectPending() {

        Log.i("SpeedScanHelper", "Connect & Parse, Scad Result:" + pendingDevices.size());
        synchronized (lock) {
            // The loop runs over a copied list, so removing from pendingDevices inside it does not
            // disturb the iteration.
            ArrayList<SensorDevice> devices = new ArrayList<>();
            for (String key : pendingDevices.keySet()) {
                devices.add(pendingDevices.get(key));
            }

            // Counts 3, 0 and 1 are tried as 0, 1, 3, so when only two slots are free the device
            // with count 3 waits.
            Collections.sort(devices, Comparator.comparingInt(object -> ((SensorDevice) object).messageCount));

            boolean isChanged = false;

            for (SensorDevice device : devices) {
                String address = device.bluetoothDevice.getAddress();

                if (readyDevices.containsKey(address)) {
                    // A ready device is read again only when its last message is more than 10000 ms
                    // old; fresher ones stay queued and are skipped, as the log lines say.
                    boolean update = System.currentTimeMillis() - device.lastMessageTime > 10000;
                    if (!update) {
                        Log.i("SpeedScanHelper", " last update time < 20 sec, do not conn/read again " + address);
                        continue;
                    } else {
                        Log.i("SpeedScanHelper", " last update time > 20 sec, conn/read again " + address);
                        // A stale ready device leaves the queue here but still goes on to the
                        // limit and slot checks below during this pass.
                        pendingDevices.remove(address);
                    }
                }

                // Devices whose attempt count already exceeds reconnectLimit stay in the pending
                // map but are never connected again in this pass.
                if (device.messageCount > reconnectLimit) {
                    Log.e("SpeedScanHelper", "Out Of RECONNECT TIMES:" + address);
                    continue;
                }

                // In mesh mode, devices with a serial number are marked ready without connecting
                if (meshMode) {
                    // In mesh mode a serial number longer than 5 characters is enough to mark the
                    // device ready without any GATT connection.
                    if (device.serialNumber != null && device.serialNumber.length() > 5) {
                        // The device stays in pendingDevices, so every later pass marks it ready
                        // again and posts another update.
                        readyDevices.put(device.getAddress(), device);
                        notifyUpdate();
                        continue;
                    }
                }

                // Example: with maxConnections 5, 4 connecting and 0 connected leave one slot, so
                // only the first remaining device in sorted order is connected.
                if (connectingDevices.size() + connectedDevices.size() < maxConnections) {
                    if (!connectedDevices.containsKey(address) && !connectingDevices.containsKey(address)) {
                        Log.i("SpeedScanHelper", "Connect to Device: " + address);
                        // The handle is kept on the device so timeouts, resetState and refresh can
                        // close it; connectGatt can return null, and the next call would then
                        // throw.
                        device.gatt = device.bluetoothDevice.connectGatt(appContext, false, gattCallback);
                        device.gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        // lastRequestTime is the start point for both the timeout check and the
                        // connect latency log in onConnectionStateChange.
                        device.lastRequestTime = System.currentTimeMillis();
                        // The device also stays in pendingDevices; the check above keeps a second
                        // connect from starting while it is connecting or connected.
                        connectingDevices.put(address, device);
                        isChanged = true;
                    }
                }

            }
            Log.i("SpeedScanHelper", "Connect has new conn:" + isChanged);

            // One timeout check is posted per pass that opened a connection, at connectTimeoutMs +
            // 500 (4000 ms with the 3500 ms default), so each new attempt has fully run past its
            // timeout when checked.
            if (isChanged) {
                // Check for connection attempts that have timed out
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Takes the instance monitor before lock, the same order connectPending
                        // uses, so the two paths cannot deadlock each other.
                        synchronized (SpeedScanHelper.this) {
                            synchronized (lock) {
                                // Timed-out devices are gathered first and removed after the loop,
                                // so the map is not changed while it is being walked.
                                ArrayList<SensorDevice> invalidateList = new ArrayList<>();
                                boolean needMore = false;
                                Log.i("SpeedScanHelper", "Filter out device: " + connectingDevices.size());
                                if (connectingDevices.size() != 0) {
                                    for (String key : connectingDevices.keySet()) {
                                        SensorDevice device = connectingDevices.get(key);
                                        if (device != null) {
                                            // A device still connecting after connectTimeoutMs
                                            // counts one more attempt and has its handle closed
                                            // before it is requeued or dropped.
                                            if (System.currentTimeMillis() - device.lastRequestTime > connectTimeoutMs) {
                                                // Example: a request at 1000 checked at 5000 gives
                                                // 4000, which is more than 3500, so the count rises
                                                // and the attempt is closed.
                                                device.messageCount++;
                                                Log.e("SpeedScanHelper", "connect timeout, reconnect! " + device.getAddress() + ", re=" + device.messageCount);
                                                if (device.gatt != null) {
                                                    device.gatt.close();
                                                    device.gatt = null;
                                                }
                                                invalidateList.add(device);
                                            }
                                        }
                                    }

                                    for (SensorDevice dev : invalidateList) {
                                        connectingDevices.remove(dev.bluetoothDevice.getAddress());
                                        // Requeued only while the attempt count stays below
                                        // reconnectLimit; with a limit of 2 a device gets at most
                                        // two timed-out tries here.
                                        if (dev.messageCount < reconnectLimit) {
                                            // A feed device starts at 1 and reaches 2 after one
                                            // timeout; with the restart limit of 2, 2 < 2 is false
                                            // and it is dropped.
                                            pendingDevices.put(dev.bluetoothDevice.getAddress(), dev);
                                        } else {
                                            Log.e("SpeedScanHelper", "No Longer Try:" + dev.getAddress());
                                        }
                                        needMore = true;
                                    }
                                    if (needMore) {
                                        // Posted once per check when any device timed out, whether
                                        // that device was requeued or dropped.
                                        mainHandler.post(new HandlerTask(SpeedScanHelper.this));
                                    }

                                    notifyUpdate();
                                    // Posted 100 ms later whenever the check found devices still
                                    // connecting, timed out or not.
                                    mainHandler.postDelayed(new HandlerRunnable(SpeedScanHelper.this), 100);
                                } else {
                                    notifyUpdate();
                                }
                            }
                        }
                        // Runs after the monitors are released, in addition to the updates posted
                        // inside.
                        notifyUpdate();
                    }
                }, connectTimeoutMs + 500);
            }
            // With nothing connecting or connected, the cycle moves on according to the state;
            // this also runs when no device was queued at all.
            if (connectingDevices.size() == 0 && connectedDevices.size() == 0) {
                if (state == STATE_CONNECTING) {
                    // removeCallbacks(null) matches no posted runnable, so pending tasks are left
                    // in place here.
                    mainHandler.removeCallbacks(null);
                    mainHandler.postDelayed(new StartupTask(this), 100);

                } else if (state == STATE_CONNECT_WAIT) {
                    // startScan then sees STATE_IDLE and moves to STATE_MESH_SCAN, so the wait
                    // scan is followed by a mesh scan.
                    changeState(STATE_IDLE);
                    startScan();
                } else if (state == STATE_MESH_IDLE) {
                    // State 0 ends the cycle; the next startScan starts again at STATE_SCANNING.
                    changeState(0);
                }
            }
            // Posted on every pass, even one that changed nothing.
            notifyUpdate();
        }
    }

    // Only logs; the running scan is left as it is
    @SuppressLint("MissingPermission")
    public void fakeStopScan() {
        Log.i("SpeedScanHelper", "Fake Stop Scan");
    }

    @SuppressLint("MissingPermission")
    public void stopScan() {
        Log.i("SpeedScanHelper", "Stop BLE Scan");
        // getDefaultAdapter() returns null on devices without Bluetooth, and the next line then
        // throws.
        BluetoothAdapter d = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = d.getBluetoothLeScanner();
        // getBluetoothLeScanner gives null while Bluetooth is off, and then there is no scan to
        // stop.
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }


    /**
     * Closes all open connections, keeps only monitored ready devices as pending, and starts a new
     * scan.
     */
    public void refresh() {
        Log.i("SpeedScanHelper", "Refresh:" + feedDevices.size());
        synchronized (lock) {
            scanList.clear();
            pendingDevices.clear();
            closeGatts(connectingDevices);
            closeGatts(connectedDevices);
            connectingDevices.clear();
            connectedDevices.clear();
            // Ready devices that are not monitored are dropped entirely and must be found again by
            // the scan.
            for (String key : readyDevices.keySet()) {
                SensorDevice dev = readyDevices.get(key);
                if (dev.monitoring) {
                    pendingDevices.put(key, dev);
                }
            }
            readyDevices.clear();
        }
        notifyUpdate();
        // The result is ignored: unless the state is 0, STATE_SCAN_RESTART or STATE_IDLE, the maps
        // are reset but no scan starts.
        startScan();
    }

    /**
     * Returns false without scanning when there is no adapter or LE scanner, or when the state is
     * not allowed; otherwise it reloads and queues the feed, starts the scan and schedules
     * scanTimeoutTask.
     */
    @SuppressLint("MissingPermission")
    public boolean startScan() {
        BluetoothAdapter d = BluetoothAdapter.getDefaultAdapter();
        if (d == null) {
            return false;
        }
        // Stored for isKnownDevice and loadDevices only after the null check has passed.
        bluetoothAdapter = d;
        BluetoothLeScanner scanner = d.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        synchronized (lock) {
            // readyDevices is cleared even when the current state does not allow a scan and false
            // is returned.
            readyDevices.clear();
            // A scan may only start from these states
            int[] valids = new int[]{0, STATE_SCAN_RESTART, STATE_IDLE};
            boolean disc = true;
            // disc stays true unless state equals one of the three allowed values.
            for (int i = 0; i < 3; i++) {
                if (state == valids[i]) {
                    disc = false;
                }
            }
            if (disc) {
                return false;
            }

            // Each allowed start state has its own scanning state: 0 becomes STATE_SCANNING,
            // STATE_SCAN_RESTART becomes STATE_SCAN_WAIT, and STATE_IDLE becomes STATE_MESH_SCAN.
            // scanTimeoutTask maps these to the next stage.
            if (state == 0) {
                changeState(STATE_SCANNING);
            } else if (state == STATE_SCAN_RESTART) {
                changeState(STATE_SCAN_WAIT);
            } else if (state == STATE_IDLE) {
                changeState(STATE_MESH_SCAN);
            }

        }

        // cachedDevices is reloaded here, so isKnownDevice checks advertisements of this scan
        // against the current repository contents.
        if (repository != null) {
            cachedDevices = null;
            cachedDevices = repository.loadDevices(bluetoothAdapter);
            feedDevices.clear();
            if (cachedDevices != null) {
                for (SensorDevice dev : cachedDevices) {
                    // addToFeed sets messageCount to 1; with the first-scan limit of 1,
                    // connectPending still tries such a device because 1 > 1 is false.
                    instance.addToFeed(dev);
                }
            }
            Log.i("SpeedScanHelper", "Feed devices(from DB):" + feedDevices.size());
        }

        // Known devices are queued before the scan starts, so they are connected even if they do
        // not advertise during this scan.
        for (SensorDevice dev : feedDevices) {
            // put replaces any pending entry for the same address with the feed object, whose
            // count has just been reset to 1.
            pendingDevices.put(dev.getAddress(), dev);
        }

        long t1 = System.currentTimeMillis();

        // Any previous scan on the same callback is stopped first, because starting a second scan
        // with one callback fails.
        scanner.stopScan(scanCallback);
        scanner.startScan(scanFilters,
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build(), scanCallback);
        // Removing the old task first leaves exactly one scanTimeoutTask scheduled, so one scan
        // never ends twice.
        scanHandler.removeCallbacksAndMessages(null);

        // Scan time and retry limit depend on the state: 3000 ms with 1 retry for a first scan,
        // 3000 ms with 2 retries after a restart, and 5000 ms with 2 retries in mesh scanning.
        long time = 5000;
        // The limit is set after the state change above, so it follows the new scanning state
        // rather than the state startScan was called in.
        reconnectLimit = 2;
        if (state == STATE_SCANNING) {
            time = 3000;
            reconnectLimit = 1;
        }
        if (state == STATE_SCAN_WAIT) {
            time = 3000;
            reconnectLimit = 2;
        }
        Log.e("SpeedScanHelper", "@@C update scan time, state=" + state + " time=" + time + " REC_TIMES=" + reconnectLimit);
        // The timeout is posted only after the state has changed, so scanTimeoutTask always sees
        // one of the three scanning states unless something else changes it first.
        scanHandler.postDelayed(scanTimeoutTask, time);
        return true;
    }
}
