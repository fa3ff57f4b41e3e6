// Stand-in for the Bluetooth mesh side of an UNO node (a Repeater, or a Lite-WiFi sensor with 11
// elements): the provisioning service 0x1827 while it is unprovisioned, the proxy service 0x1828
// once it is in a network, answering PDUs in the plain framing that the mesh library stand-in
// documents (no.nordicsemi.android.mesh.MeshManagerApi). Every answer comes from its own state.
package host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Use {@link #repeater} or {@link #liteWifi}; {@link #joinForeign} puts the node in a network the
 * app does not know. A proxy relays network PDUs to the other nodes of its network in range.
 */
public class MeshStandIn {
    public static final UUID PROVISIONING_SERVICE = uuid16(0x1827), PROXY_SERVICE = uuid16(0x1828),
            PROV_DATA_IN = uuid16(0x2ADB), PROV_DATA_OUT = uuid16(0x2ADC),
            PROXY_DATA_IN = uuid16(0x2ADD), PROXY_DATA_OUT = uuid16(0x2ADE);
    public static final int CONFIG_SERVER = 0x0000, HEALTH_SERVER = 0x0002, SENSOR_SERVER = 0x1100,
            SENSOR_SETUP_SERVER = 0x1101, SENSOR_CLIENT = 0x1102;
    /** The property each sensor element (1..10) reports, 2 bytes little-endian; element 10 is the AQI. */
    public static final int[] PROPERTIES = {0x0054, 0x0076, 0x0008, 0x002E, 0x002F, 0x0077, 0x0078, 0x0079, 0x007A, 0x00AA};
    static final int DEVICE_KEY = 0xFF;

    final SensorStandIn device;
    /** Unprovisioned, it advertises the unprovisioned device beacon (AD type 0x2B) instead of 0x1827 service data. */
    public boolean beacon;
    /** How many model-to-app-key bindings the node can store; more get Insufficient Resources. */
    public int bindingCapacity = 64;
    /** The model ids of each element, the primary one first. */
    public final List<int[]> elements = new ArrayList<>();

    // ---- network state, valid while device.meshProvisioned ----
    public int unicastAddress;
    public byte[] netKey;
    public int ivIndex;
    public final Map<Integer, byte[]> appKeys = new LinkedHashMap<>();
    /** "element/model" -> bound app key indexes, subscribed addresses, publish address. */
    public final Map<String, Set<Integer>> bindings = new LinkedHashMap<>();
    public final Map<String, Set<Integer>> subscriptions = new LinkedHashMap<>();
    public final Map<String, Integer> publications = new LinkedHashMap<>();
    int sequence;

    /** Every PDU the node took (written to it, or relayed to it by a proxy), and the opcodes of its access messages. */
    public final List<byte[]> received = new ArrayList<>();
    public final List<Integer> opcodes = new ArrayList<>();

    MeshStandIn(SensorStandIn device) {
        this.device = device;
    }

    /** A mesh Repeater ("Repeater", one element) in BLE range of nothing yet. */
    public static SensorStandIn repeater(String address, String serial) {
        SensorStandIn s = SensorStandIn.repeater(address, serial);
        s.mesh = new MeshStandIn(s);
        s.mesh.elements.add(new int[]{CONFIG_SERVER, HEALTH_SERVER});
        return s;
    }

    /** A Lite-WiFi sensor (UNO-LWD) with 11 elements: the primary one, then ten sensor elements. */
    public static SensorStandIn liteWifi(String address, String serial) {
        SensorStandIn s = new SensorStandIn(address, serial);
        s.model = "UNO-LWD";
        s.mesh = new MeshStandIn(s);
        s.mesh.elements.add(new int[]{CONFIG_SERVER, HEALTH_SERVER, SENSOR_CLIENT});
        for (int i = 0; i < 10; i++) {
            s.mesh.elements.add(new int[]{SENSOR_SERVER, SENSOR_SETUP_SERVER});
        }
        return s;
    }

    static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    public synchronized boolean provisioned() {
        return device.meshProvisioned;
    }

    /** The node joins a network of another phone: its own key, address 0x0100, its keys bound. */
    public synchronized void joinForeign() {
        byte[] key = new byte[16];
        new java.util.Random(device.address.hashCode()).nextBytes(key);
        join(key, 0, 0x0100);
        appKeys.put(0, key.clone());
    }

    void join(byte[] key, int iv, int address) {
        netKey = key;
        ivIndex = iv;
        unicastAddress = address;
        appKeys.clear();
        bindings.clear();
        subscriptions.clear();
        publications.clear();
        device.meshProvisioned = true;
    }

    /** Network ID of the proxy advertisement: 8 bytes derived from the network key. */
    public synchronized byte[] networkId() {
        try {
            // A real mesh node derives the Network ID from the network key with the k3 function
            // (AES-CMAC); here the first 8 bytes of a SHA-256 of the key stand in, one fixed value
            // per key.
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(netKey), 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The service the node offers now: provisioning while unprovisioned, else proxy. */
    public synchronized BluetoothGattService service() {
        boolean proxy = provisioned();
        BluetoothGattService service = new BluetoothGattService(proxy ? PROXY_SERVICE : PROVISIONING_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic in = new BluetoothGattCharacteristic(proxy ? PROXY_DATA_IN : PROV_DATA_IN,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic out = new BluetoothGattCharacteristic(proxy ? PROXY_DATA_OUT : PROV_DATA_OUT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        out.addDescriptor(new BluetoothGattDescriptor(Devices.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(in);
        service.addCharacteristic(out);
        return service;
    }

    /** The data-out characteristic that answers a write on dataIn, or null for another characteristic. */
    public static UUID dataOut(UUID dataIn) {
        return PROV_DATA_IN.equals(dataIn) ? PROV_DATA_OUT : PROXY_DATA_IN.equals(dataIn) ? PROXY_DATA_OUT : null;
    }

    /** The PDUs the node notifies for one PDU written to a data-in characteristic. */
    public synchronized List<byte[]> answer(UUID dataIn, byte[] pdu) {
        List<byte[]> out = new ArrayList<>();
        if (pdu == null || pdu.length < 2) return out;
        // Only the low 6 bits (the PDU type) are read and the SAR bits are ignored, so each write
        // is taken as one whole PDU; a real proxy reassembles PDUs split into segments over
        // several writes.
        int type = pdu[0] & 0x3F;
        if (PROV_DATA_IN.equals(dataIn) && type == 0x03 && !provisioned()) {
            received.add(pdu.clone());
            byte[] reply = provisioning(pdu);
            if (reply != null) out.add(reply);
        } else if (PROXY_DATA_IN.equals(dataIn) && type == 0x00 && provisioned()) {
            out.addAll(network(pdu, true));
        }
        return out;
    }

    byte[] provisioning(byte[] pdu) {
        // Provisioning here needs only Invite and then Data. The Start, Public Key, Confirmation
        // and Random steps of real mesh provisioning get the Unexpected PDU failure (0x03), and
        // Data is read as 25 plain bytes with no encryption or MIC.
        switch (pdu[1]) {
            case 0x00:   // Invite -> Capabilities: elements, algorithms, no public key OOB, no OOB
                return new byte[]{0x03, 0x01, (byte) elements.size(), 0, 1, 0, 0, 0, 0, 0, 0, 0, 0};
            case 0x07:   // Data: network key, key index, flags, IV index, unicast address
                if (pdu.length < 27) return new byte[]{0x03, 0x09, 0x02};
                ByteBuffer b = ByteBuffer.wrap(pdu, 2, 25);
                byte[] key = new byte[16];
                b.get(key);
                b.getShort();
                b.get();
                int iv = b.getInt();
                int address = b.getShort() & 0xFFFF;
                if (address == 0 || address + elements.size() - 1 > 0x7FFF) return new byte[]{0x03, 0x09, 0x02};
                join(key, iv, address);
                return new byte[]{0x03, 0x08};
            default:
                return new byte[]{0x03, 0x09, 0x03};   // unexpected PDU
        }
    }

    /** A network PDU: taken if it is for one of this node's elements, else relayed to the network's other nodes. */
    List<byte[]> network(byte[] pdu, boolean relay) {
        List<byte[]> out = new ArrayList<>();
        if (pdu.length < 11) return out;
        int src = u16be(pdu, 5), dst = u16be(pdu, 7), key = pdu[9] & 0xFF;
        // Incoming sequence numbers are never checked, so a repeated PDU is taken again, where a
        // real node's replay protection drops it.
        if (dst >= unicastAddress && dst < unicastAddress + elements.size()) {
            received.add(pdu.clone());
            byte[] reply = access(src, dst - unicastAddress, key, Arrays.copyOfRange(pdu, 10, pdu.length));
            if (reply != null) out.add(reply);
        } else if (relay) {
            for (SensorStandIn other : Devices.all()) {
                if (other != device && other.inRange && other.mesh != null && other.mesh.provisioned()
                        && Arrays.equals(other.mesh.netKey, netKey)) {
                    synchronized (other.mesh) {
                        out.addAll(other.mesh.network(pdu, false));
                    }
                }
            }
        }
        return out;
    }

    byte[] access(int src, int element, int key, byte[] access) {
        int first = access[0] & 0xFF;
        int length = (first & 0x80) == 0 ? 1 : (first & 0x40) == 0 ? 2 : 3;
        if (access.length < length) return null;
        int opcode = 0;
        for (int i = 0; i < length; i++) opcode = (opcode << 8) | (access[i] & 0xFF);
        byte[] p = Arrays.copyOfRange(access, length, access.length);
        opcodes.add(opcode);
        if (opcode == 0x8231) return key == DEVICE_KEY ? null : sensorGet(src, element, key);
        if (key != DEVICE_KEY) return null;   // configuration takes the device key only
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        switch (opcode) {
            case 0x00: {   // AppKey Add
                if (p.length < 19) return null;
                int indexes = (p[0] & 0xFF) | (p[1] & 0xFF) << 8 | (p[2] & 0xFF) << 16;
                // The net key index is not checked, and a key at an index already in use is
                // replaced, always with status success; a real node answers Invalid NetKey Index
                // or Key Index Already Stored in those cases.
                appKeys.put(indexes >> 12, Arrays.copyOfRange(p, 3, 19));
                r.write(0);
                r.write(p, 0, 3);
                return reply(0, src, DEVICE_KEY, 0x8003, r);
            }
            case 0x8008:   // Composition Data Get, page 0
                r.write(0);
                le16(r, 0x0059); le16(r, 0x0001); le16(r, 0x0001); le16(r, 8); le16(r, 0x0003);
                for (int[] models : elements) {
                    le16(r, 0);
                    r.write(models.length);
                    r.write(0);
                    for (int m : models) le16(r, m);
                }
                return reply(0, src, DEVICE_KEY, 0x02, r);
            case 0x803D: {   // Model App Bind
                int e = u16le(p, 0), index = u16le(p, 2) & 0xFFF, model = modelId(p, 4);
                int status = modelStatus(e, model);
                if (status == 0 && !appKeys.containsKey(index)) status = 0x03;
                if (status == 0 && bindings.values().stream().mapToInt(Set::size).sum() >= bindingCapacity) status = 0x05;
                if (status == 0) set(bindings, e, model).add(index);
                r.write(status);
                r.write(p, 0, p.length);
                return reply(0, src, DEVICE_KEY, 0x803E, r);
            }
            case 0x801B: {   // Model Subscription Add
                int e = u16le(p, 0), address = u16le(p, 2), model = modelId(p, 4);
                int status = modelStatus(e, model);
                if (status == 0 && (address < 0xC000 || address > 0xFEFF)) status = 0x01;
                if (status == 0) set(subscriptions, e, model).add(address);
                r.write(status);
                r.write(p, 0, p.length);
                return reply(0, src, DEVICE_KEY, 0x801F, r);
            }
            case 0x03: {   // Model Publication Set
                if (p.length < 11) return null;
                int e = u16le(p, 0), address = u16le(p, 2), index = u16le(p, 4) & 0xFFF, model = modelId(p, 9);
                int status = modelStatus(e, model);
                if (status == 0 && !appKeys.containsKey(index)) status = 0x03;
                if (status == 0) publications.put(e + "/" + model, address);
                r.write(status);
                r.write(p, 0, p.length);
                return reply(0, src, DEVICE_KEY, 0x8019, r);
            }
            case 0x8049:   // Node Reset: the node answers, then leaves the network
                device.meshProvisioned = false;
                return reply(0, src, DEVICE_KEY, 0x804A, r);
            default:
                return null;
        }
    }

    /** 0 success, 1 no such element, 2 no such model on it. */
    int modelStatus(int elementAddress, int model) {
        int e = elementAddress - unicastAddress;
        if (e < 0 || e >= elements.size()) return 0x01;
        for (int m : elements.get(e)) if (m == model) return 0;
        return 0x02;
    }

    /** Sensor Status of a sensor element, when its Sensor Server is bound to the app key used. */
    byte[] sensorGet(int src, int element, int key) {
        Set<Integer> bound = bindings.get((unicastAddress + element) + "/" + SENSOR_SERVER);
        if (element < 1 || element > PROPERTIES.length || bound == null || !bound.contains(key) || !appKeys.containsKey(key)) {
            return null;
        }
        int value;
        switch (element) {
            case 1: value = Math.round(device.reportedTemperature() * 100); break;
            case 2: value = Math.round(device.reportedHumidity() * 100); break;
            case 3: value = device.reportedCo2(); break;
            case 4: value = device.reportedPm25(); break;
            case 5: value = device.reportedPm10(); break;
            case 6: value = Math.round(device.reportedTvoc() * 1000); break;
            case 7: value = Math.round(device.reportedHcho() * 1000); break;
            case 8: value = device.reportedCo(); break;
            case 9: value = Math.round(device.reportedO3() * 1000); break;
            default: value = device.aqiValue(); break;
        }
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        le16(r, (PROPERTIES[element - 1] << 5) | (1 << 1));   // Format A, 2 bytes
        le16(r, value);
        return reply(element, src, key, 0x52, r);
    }

    byte[] reply(int element, int dst, int key, int opcode, ByteArrayOutputStream params) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int src = unicastAddress + element;
        int seq = sequence++;
        out.write(0x00);
        out.write(5);
        out.write(seq >> 16); out.write(seq >> 8); out.write(seq);
        out.write(src >> 8); out.write(src);
        out.write(dst >> 8); out.write(dst);
        out.write(key);
        if (opcode > 0xFFFF) out.write(opcode >> 16);
        if (opcode > 0xFF) out.write(opcode >> 8);
        out.write(opcode);
        byte[] p = params.toByteArray();
        out.write(p, 0, p.length);
        return out.toByteArray();
    }

    static Set<Integer> set(Map<String, Set<Integer>> map, int element, int model) {
        return map.computeIfAbsent(element + "/" + model, k -> new LinkedHashSet<>());
    }

    static int modelId(byte[] p, int off) {
        return p.length - off >= 4 ? u16le(p, off) << 16 | u16le(p, off + 2) : u16le(p, off);
    }

    static int u16le(byte[] b, int off) {
        return off + 1 < b.length ? (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 : 0;
    }

    static int u16be(byte[] b, int off) {
        return (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF);
    }

    static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }
}
