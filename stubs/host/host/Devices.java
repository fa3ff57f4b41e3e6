// Stand-in for the radio neighbourhood of the UNO sensor devices: puts device stand-ins in BLE
// range of Robolectric's Bluetooth shadows (advertisements, GATT connections with the Nordic
// UART service) and drops or restores their links.
package host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Use: {@code Devices.install(new SensorStandIn("C0:FF:EE:00:00:01", "UNON00000001"))} before the
 * app starts its scan (with {@code @Config(shadows = ShadowSensorGatt.class)}); later
 * {@link #drop}, {@link #restore}, {@link #push}, {@link #pressBindButton}; {@link #reset} between tests.
 */
public final class Devices {
    public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int MESH_PROVISIONING = 0x1827, MESH_PROXY = 0x1828;

    static final Map<String, SensorStandIn> byAddress = new LinkedHashMap<>();
    static final Map<String, ScanResult> advertised = new LinkedHashMap<>();

    private Devices() {
    }

    /** Turns the adapter on and puts each device in range: advertised for the next scans, connectable. */
    public static synchronized void install(SensorStandIn... devices) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        io.runtime.mcumgr.ble.McuMgrBleTransport.deviceHandler = McuMgrDevice.INSTANCE;   // the devices' mcumgr side
        for (SensorStandIn d : devices) {
            if (byAddress.get(d.address) == d && advertised.containsKey(d.address)) continue;
            byAddress.put(d.address, d);
            d.inRange = true;
            BluetoothDevice device = adapter.getRemoteDevice(d.address);
            ShadowBluetoothDevice shadow = Shadow.extract(device);
            shadow.setName(d.name);
            shadow.setGattConnectionInterceptor(Devices::onNewGatt);
            advertise(adapter, device, d);
        }
        if (!repeating) {
            repeating = true;
            final int run = generation;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (run != generation) return;
                    readvertise();
                    new Handler(Looper.getMainLooper()).postDelayed(this, ADVERTISING_INTERVAL_MS);
                }
            }, ADVERTISING_INTERVAL_MS);
        }
    }

    /** How often a device in range advertises again to the scans that run. */
    public static final long ADVERTISING_INTERVAL_MS = 1000;
    static boolean repeating;
    static int generation;

    /** Each device in range advertises again: running scans get its result, as a radio repeats it. */
    static synchronized void readvertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        for (Map.Entry<String, ScanResult> e : new ArrayList<>(advertised.entrySet())) {
            SensorStandIn d = byAddress.get(e.getKey());
            if (d != null && d.mesh != null && !java.util.Arrays.equals(advertisement(d), e.getValue().getScanRecord().getBytes())) {
                advertise(adapter, e.getValue().getDevice(), d);
            }
        }
        for (Map.Entry<String, ScanResult> e : advertised.entrySet()) {
            ScanResult result = e.getValue();
            for (ShadowBluetoothLeScanner.ScanParams p : new ArrayList<>(scanner.getActiveScans())) {
                ScanCallback cb = p.scanCallback();
                if (cb != null && matches(p.scanFilters(), result)) {
                    // Every result goes to onScanResult as CALLBACK_TYPE_ALL_MATCHES, whatever the
                    // scan's settings asked for. A real scanner honours the first-match and
                    // match-lost callback types, and it batches results when a report delay is
                    // set.
                    cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
    }

    public static synchronized SensorStandIn find(String address) {
        return address == null ? null : byAddress.get(address);
    }

    public static synchronized List<SensorStandIn> all() {
        return new ArrayList<>(byAddress.values());
    }

    /** Forgets every device (static state outlives a Robolectric test). */
    public static synchronized void reset() {
        byAddress.clear();
        advertised.clear();
        repeating = false;
        generation++;
        McuMgrDevice.reset();
    }

    /** The advertisement: flags, complete local name, the UART service UUID; a Repeater adds the mesh service and its data. */
    public static byte[] advertisement(SensorStandIn d) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2); out.write(0x01); out.write(0x06);
        byte[] name = d.name.getBytes(StandardCharsets.UTF_8);
        out.write(name.length + 1); out.write(0x09); out.write(name, 0, name.length);
        // All fields go into one record with no size cap; a real legacy advertising packet holds
        // at most 31 bytes, so a long name or the mesh fields would not fit beside this 128-bit
        // UUID in one packet.
        out.write(17); out.write(0x07); out.write(uuidLittleEndian(SERVICE_UUID), 0, 16);
        if ("Repeater".equalsIgnoreCase(d.name) || d.mesh != null) {
            int mesh = d.meshProvisioned ? MESH_PROXY : MESH_PROVISIONING;
            out.write(3); out.write(0x03); out.write(mesh & 0xFF); out.write(mesh >> 8);
            byte[] data;
            if (d.meshProvisioned) {
                data = new byte[9];   // proxy: identification type 0 + network id
                System.arraycopy(d.mesh != null ? d.mesh.networkId() : uuidLittleEndian(d.meshUuid), 0, data, 1, 8);
            } else {
                data = new byte[18];  // unprovisioned: device UUID + OOB information
                ByteBuffer.wrap(data).putLong(d.meshUuid.getMostSignificantBits()).putLong(d.meshUuid.getLeastSignificantBits());
            }
            if (!d.meshProvisioned && d.mesh != null && d.mesh.beacon) {   // the unprovisioned device beacon instead
                out.write(data.length + 2); out.write(0x2B); out.write(0x00);
            } else {
                out.write(data.length + 3); out.write(0x16); out.write(mesh & 0xFF); out.write(mesh >> 8);
            }
            out.write(data, 0, data.length);
        }
        return out.toByteArray();
    }

    static byte[] uuidLittleEndian(UUID u) {
        byte[] b = new byte[16];
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits());
        return b;
    }

    static void advertise(BluetoothAdapter adapter, BluetoothDevice device, SensorStandIn d) {
        ScanRecord record = ScanRecord.parseFromBytes(advertisement(d));
        ScanResult result = new ScanResult(device, record, d.rssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        ScanResult before;
        synchronized (Devices.class) {
            before = advertised.put(d.address, result);
        }
        if (before != null) {   // the advertisement changed (a mesh node joined or left a network)
            Set<ScanResult> results = ReflectionHelpers.getField(scanner, "scanResults");
            results.remove(before);
        }
        // scans already running see the device now too
        for (ShadowBluetoothLeScanner.ScanParams p : new ArrayList<>(scanner.getActiveScans())) {
            ScanCallback cb = p.scanCallback();
            if (cb == null || !matches(p.scanFilters(), result)) continue;
            new Handler(Looper.getMainLooper()).post(() -> cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
        }
    }

    static boolean matches(List<ScanFilter> filters, ScanResult r) {
        if (filters == null || filters.isEmpty()) return true;
        for (ScanFilter f : filters) if (f.matches(r)) return true;
        return false;
    }

    /** A fresh Nordic UART service: RX (write) and TX (notify, with its CCCD). */
    public static BluetoothGattService uartService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        return service;
    }

    /** Each new GATT client gets the UART service; the link comes up on the main looper if the device is in range. */
    static void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = uartService();
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(service.getCharacteristic(TX_UUID));
        if (shadow instanceof ShadowSensorGatt) ((ShadowSensorGatt) shadow).uart = service;
        String address = gatt.getDevice().getAddress();
        SensorStandIn d = find(address);
        if (d != null && d.mesh != null) {   // a mesh node also offers its provisioning or proxy service
            BluetoothGattService mesh = d.mesh.service();
            shadow.addDiscoverableService(mesh);
            for (BluetoothGattCharacteristic c : mesh.getCharacteristics()) shadow.allowCharacteristicNotification(c);
        }
        if (d != null && d.inRange) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // A GATT made while the device is out of range gets no callback at all here. A
                // real direct connection attempt ends with a failed connection state change after
                // its timeout.
                if (!shadow.isClosed() && !shadow.isConnected() && d.inRange) shadow.notifyConnection(address);
            }, d.connectDelayMs);
        }
    }

    static List<BluetoothGatt> gatts(SensorStandIn d) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(d.address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        return new ArrayList<>(shadow.getBluetoothGatts());
    }

    /** The device goes out of range (or off): every open link to it drops; scans no longer see it; it no longer connects. */
    public static void drop(SensorStandIn d) {
        d.inRange = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult r;
        synchronized (Devices.class) {
            r = advertised.remove(d.address);
        }
        // Scans just stop seeing the device, and no match-lost callback comes, as a real scanner
        // set for CALLBACK_TYPE_MATCH_LOST would send.
        if (r != null && adapter.getBluetoothLeScanner() != null) {
            Set<ScanResult> results = ReflectionHelpers.getField(Shadow.extract(adapter.getBluetoothLeScanner()), "scanResults");
            results.remove(r);
        }
        for (BluetoothGatt g : gatts(d)) {
            ShadowBluetoothGatt s = Shadow.extract(g);
            // The link drops at once. A real link only drops once its supervision timeout runs
            // out.
            if (s.isConnected() && !s.isClosed()) s.notifyDisconnection(d.address);
        }
    }

    /** The device is back: advertised again, and links the app still keeps open (autoConnect) come up again. */
    public static void restore(SensorStandIn d) {
        d.inRange = true;
        boolean known;
        synchronized (Devices.class) {
            known = advertised.containsKey(d.address);
        }
        if (!known) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            advertise(adapter, adapter.getRemoteDevice(d.address), d);
        }
        for (BluetoothGatt g : gatts(d)) {
            ShadowBluetoothGatt s = Shadow.extract(g);
            // Every GATT that is not yet closed comes back, whatever autoConnect it was made with.
            // On a real phone, a link made with autoConnect false stays down until connect() is
            // called again.
            if (!s.isConnected() && !s.isClosed()) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!s.isConnected() && !s.isClosed()) s.notifyConnection(d.address);
                });
            }
        }
    }

    /** Frames the device sends on its own, notified on every open link to it. */
    public static void push(SensorStandIn d, byte[]... frames) {
        if (!d.inRange) return;
        for (BluetoothGatt g : gatts(d)) {
            Object s = Shadow.extract(g);
            if (s instanceof ShadowSensorGatt) ((ShadowSensorGatt) s).deliver(frames, 0);
        }
    }

    /** The user presses the bind button on the device. */
    public static void pressBindButton(SensorStandIn d) {
        push(d, d.pressBindButton());
    }

    /** The devices in range, e.g. for a start class that lists them. */
    public static Set<String> addresses() {
        synchronized (Devices.class) {
            return new java.util.LinkedHashSet<>(byAddress.keySet());
        }
    }
}
