// Stand-in for the mcumgr (SMP) side of the UNO Lite devices: the device end of McuMgrBleTransport.
// Images are uploaded into the second slot; marked for test or confirmed, they run after a reset,
// which reboots the device (its BLE link drops and comes back).
package host;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import io.runtime.mcumgr.ble.McuMgrBleTransport;
import io.runtime.mcumgr.exception.McuMgrException;

/**
 * {@link Devices#install} sets it as {@code McuMgrBleTransport.deviceHandler}. Groups: 1 image
 * (0 state: read, or write {hash, confirm}; 1 upload {image, off, data[, len, sha]} answered {off}),
 * 0 OS (5 reset, 6 erase settings), 9 shell (0 exec of {"argv": ["uno sensor dump", ...]} answered
 * {"o": the sensors' readings and calibration, "ret": 0}); anything else answers rc 8 (not
 * supported). An image 0 that runs becomes the device's firmware: its "v#.#.#" is the new firmware
 * version.
 */
public final class McuMgrDevice implements McuMgrBleTransport.DeviceHandler {
    public static final McuMgrDevice INSTANCE = new McuMgrDevice();
    /** How long a reset keeps the device off the air, on the main looper's clock. */
    public static long rebootMs = 3000;

    /** One image slot pair of a device: the upload in the second slot and its marks. */
    static final class Slot {
        final ByteArrayOutputStream upload = new ByteArrayOutputStream();
        int length;
        byte[] hash;
        boolean pending, confirmed;
        byte[] running;
    }

    static final Map<SensorStandIn, Map<Integer, Slot>> slots = new IdentityHashMap<>();

    private McuMgrDevice() {
    }

    /** The image that runs in slot index of the device, or null. */
    public static synchronized byte[] running(SensorStandIn d, int index) {
        Map<Integer, Slot> s = slots.get(d);
        return s == null || s.get(index) == null ? null : s.get(index).running;
    }

    static synchronized void reset() {
        slots.clear();
    }

    @Override
    public Map<String, Object> handle(BluetoothDevice device, int op, int groupId, int commandId,
                                      Map<String, Object> payload) throws McuMgrException {
        SensorStandIn d = Devices.find(device.getAddress());
        if (d == null || !d.inRange) {
            throw new McuMgrException("Device not connected");
        }
        synchronized (McuMgrDevice.class) {
            Map<Integer, Slot> images = slots.computeIfAbsent(d, k -> new HashMap<>());
            Map<String, Object> answer = new HashMap<>();
            int rc = 0;
            if (groupId == 1 && commandId == 1 && op == 2) {
                rc = upload(images, payload, answer);
            } else if (groupId == 1 && commandId == 0 && op == 2) {
                rc = mark(images, payload);
            } else if (groupId == 1 && commandId == 0) {
                // Image state read answers only the number of slot entries under "images", where a
                // real mcumgr server answers a list of slot records (slot, version, hash,
                // bootable, pending, confirmed, active, permanent).
                answer.put("images", images.size());
            } else if (groupId == 0 && commandId == 5) {
                reboot(d);
            } else if (groupId == 9 && commandId == 0 && payload.get("argv") instanceof String[]
                    && "uno sensor dump".equals(((String[]) payload.get("argv"))[0])) {
                answer.put("o", sensorDump(d));
                answer.put("ret", 0);
            } else if (groupId != 0 || commandId != 6) {
                rc = 8;
            }
            answer.put("rc", rc);
            return answer;
        }
    }

    static int upload(Map<Integer, Slot> images, Map<String, Object> p, Map<String, Object> answer) {
        int index = ((Number) p.get("image")).intValue(), off = ((Number) p.get("off")).intValue();
        byte[] data = (byte[]) p.get("data");
        Slot slot = images.computeIfAbsent(index, k -> new Slot());
        if (off == 0) {
            slot.upload.reset();
            slot.length = p.get("len") instanceof Number ? ((Number) p.get("len")).intValue() : 0;
            slot.hash = (byte[]) p.get("sha");
            slot.pending = slot.confirmed = false;
        }
        // An off that is not the next expected offset gives rc 3 here, where a real mcumgr server
        // answers rc 0 with the offset it expects, so the client can resume from there.
        if (off != slot.upload.size() || data == null || off + data.length > slot.length) {
            return 3;
        }
        slot.upload.write(data, 0, data.length);
        answer.put("off", slot.upload.size());
        return 0;
    }

    /** Marks the complete upload whose SHA-256 is hash for test (or confirms it). */
    static int mark(Map<Integer, Slot> images, Map<String, Object> p) {
        // A missing hash gives rc 3 here, where a real mcumgr server with confirm set confirms the
        // image that runs. The hash is matched against the SHA-256 of the whole uploaded file, not
        // against the image hash stored in the image's TLVs.
        byte[] hash = (byte[]) p.get("hash");
        for (Slot slot : images.values()) {
            byte[] image = slot.upload.toByteArray();
            if (image.length == slot.length && hash != null && Arrays.equals(hash, sha256(image))) {
                slot.pending = true;
                slot.confirmed |= Boolean.TRUE.equals(p.get("confirm"));
                return 0;
            }
        }
        return 3;
    }

    /** The device goes off the air, runs its marked images and comes back after rebootMs. */
    static void reboot(SensorStandIn d) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> Devices.drop(d));
        main.postDelayed(() -> {
            synchronized (McuMgrDevice.class) {
                Map<Integer, Slot> images = slots.get(d);
                for (Map.Entry<Integer, Slot> e : images == null ? new HashMap<Integer, Slot>().entrySet() : images.entrySet()) {
                    Slot slot = e.getValue();
                    if (slot.pending) {
                        slot.running = slot.upload.toByteArray();
                        slot.pending = false;
                        if (e.getKey() == 0) {
                            synchronized (d) {
                                d.firmwareVersion = SensorStandIn.versionIn(slot.running, d.firmwareVersion);
                            }
                        }
                    }
                }
            }
            Devices.restore(d);
        }, rebootMs);
    }

    /** The shell's "uno sensor dump": each sensor's raw reading and its calibration. */
    static String sensorDump(SensorStandIn d) {
        synchronized (d) {
            return String.format(Locale.US, "serial %s\n"
                            + "co2 %d ppm, offset %d, asc %s\n"
                            + "temperature %.2f C, offset %.2f\n"
                            + "humidity %.2f %%, delta %.2f\n"
                            + "pm1 %d, pm2.5 %d, pm10 %d ug/m3, coefficient %d%%\n"
                            + "tvoc %.3f ppm, baseline %d, coefficient %d%%\n",
                    d.serial, d.co2, d.calCo2Offset, d.calCo2Asc != 0 ? "on" : "off",
                    d.temperature, d.calTempOffset / 100f, d.humidity, d.calHumidityDelta / 100f,
                    d.pm1, d.pm25, d.pm10, d.calPmCoefficient, d.tvoc, d.calTvocBaseline, d.calTvocCoefficient);
        }
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
