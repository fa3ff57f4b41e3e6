// Stand-in for the UNO air sensor device (ISD_IAQ, or a "Repeater" mesh node): its state and the
// bytes it answers over the Nordic UART service. It knows nothing of the app; every reply is
// built from the fields below, and set commands change them.
package host;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One simulated sensor. Frames: byte 0 = type, byte 1 = message id (echoed); a reply has type + 1.
 * {@link #answer(byte[])} returns the reply frames for one written request; frames the device sends
 * on its own later (bind confirmed, Wi-Fi module updated) are queued as {@link Later} and taken
 * with {@link #takeLater()}.
 */
public class SensorStandIn {

    // sensor mask bits (device info byte 33)
    public static final int S_TH = 0x01, S_PM = 0x02, S_CO2 = 0x04, S_LUX = 0x08,
            S_TVOC = 0x10, S_HCHO = 0x20, S_CO = 0x40, S_O3 = 0x80;
    // light / status bits of the two status shorts
    public static final int LIGHT_BITS = 0x6800 | 0x0068, LOW_LIGHT = 0x1000, LOW_POWER = 0x400, LITE_ERV = 0x10;

    public static int ver(int a, int b, int c) {
        return (a << 12) | (b << 8) | c;
    }

    // ---- identity ----
    public String address;
    public String name = "ISD_IAQ";
    public String serial;                 // 12 characters; a fifth character 'L' makes it a Lite
    public String model = "UNO-NEXT";     // at most 17 characters
    public int sensorMask = 0xFF;
    public int firmwareVersion = ver(0, 3, 15);
    public int wifiVersion = ver(0, 1, 19);
    public int sensorVersion = ver(0, 1, 5);
    public byte[] wifiMac = {0x24, 0x0A, (byte) 0xC4, 0x12, 0x34, 0x56};
    public int rssi = -55;
    public boolean inRange = true;
    public long connectDelayMs = 0;

    // ---- readings (true values; the frames add the calibration) ----
    public float temperature = 24.5f;     // deg C
    public float humidity = 45.0f;        // %
    public int co2 = 650;                 // ppm
    public int pm25 = 12, pm10 = 20, pm1 = 8;   // ug/m3
    public int co = 1;                    // ppm
    public float tvoc = 0.25f, hcho = 0.02f, o3 = 0.015f;   // ppm
    public int lux = 320;
    public int aqi = -1;                  // below 0: computed from CO2 and PM

    // ---- ERV ----
    public int ervModelId = 4;            // 0 = no ERV attached
    public int ervMode = 1;               // 0 turbo, 1 manual, 2 smart
    public boolean ervPower = true;
    public int ervSpeed = 2;
    public int maxSpeed = 3;
    public int ervSpeedLevels = 3;            // speed levels of the attached ERV: a higher max speed is a bad value
    public boolean maxSpeedSupported = true;  // older firmware answers 2 to a max-speed setting
    public boolean ervLocked = false;
    public int[] slotIds = {1, 0, 0, 0};
    public boolean[] slotOnline = {true, false, false, false};
    public int[] slotErrors = {0, 0, 0, 0};
    public int[] slotFlags = {0x4001, 0, 0, 0};   // bits 12-15 = 4: an ERV; bit 0 speed ready
    public int filterUsedHours = 300, filterThresholdHours = 1200;
    public boolean filterLifespan = true;     // the filter lifespan count is on
    public boolean dryContact = false;
    public int esunVersion = 0, esunAirPressure = 250, esunUvLed = 0, esunFilterStatus = 0,
            esunUvHours = 0, esunFilterHours = 0;
    public List<int[]> schedules = new ArrayList<>();   // [mode, minutes after midnight, days mask]
    public int timerMinutes = 0;

    // ---- settings ----
    public int co2Threshold = 1000, pm25Threshold = 35, pm10Threshold = 75;
    public int calCo2Offset, calTempOffset, calDeltaTemp, calCo2Asc = 1, calPmCoefficient = 100,
            calTvocBaseline, calTvocCoefficient = 100, calHchoCoefficient = 100, calCoDelta,   // coefficients in %
            calHumidityDelta, calO3Delta;
    public boolean lightsOn = true, lowLight = false, lowPower = false;
    public int controlMode = 0;
    public int tempUnit = 0;              // 0 C, 1 F
    public int ledCo2 = 1000, ledPm10 = 70, ledPm25 = 35;   // 0 disables
    public int baudResets = 0;

    // ---- Wi-Fi / cloud ----
    public Map<String, String> accessPoints = new LinkedHashMap<>();   // SSID -> password ("" open)
    public String wifiSsid = "UNO-Test-AP";
    public String wifiPassword = "password123";
    public boolean wifiConnected = true;
    public int wifiRssi = -48;
    public int wifiSecurity = 2;          // 1 open, 2 WPA-PSK
    public boolean brokerReachable = true;
    public int wifiUpdateVersion = ver(0, 1, 20);
    public long wifiUpdateDelayMs = 20000;
    public String brokerUrl = "127.0.0.1", brokerUser = "", brokerPassword = "";
    public int brokerPort = 1883;
    public boolean brokerFlat = true, brokerTls = true;

    // ---- bind ----
    public boolean bound = false;
    public long bindPressDelayMs = 2000;  // the user presses the button this long after a bind; < 0: never by itself
    int bindWaitingId = -1;
    boolean bindPressed = false;

    // ---- mesh (Repeater) ----
    public boolean meshProvisioned = false;
    public UUID meshUuid;
    public MeshStandIn mesh;              // the mesh side of a node (MeshStandIn.repeater / liteWifi), else null

    // ---- logs ----
    public final List<LogEntry> errorLog = new ArrayList<>();
    public final List<byte[]> received = new ArrayList<>();
    public byte[] lastSensorImage;
    final ByteArrayOutputStream dfuBuffer = new ByteArrayOutputStream();
    final ByteArrayOutputStream wifiBuffer = new ByteArrayOutputStream();
    final List<Later> later = new ArrayList<>();

    public static class LogEntry {
        public final int code, status;
        public final String text;
        public LogEntry(int code, String text, int status) {
            this.code = code; this.text = text; this.status = status;
        }
    }

    /** Something the device does by itself some time after a request. */
    public final class Later {
        public final long delayMs;
        final Supplier<byte[][]> action;
        Later(long delayMs, Supplier<byte[][]> action) { this.delayMs = delayMs; this.action = action; }
        /** Applies the change and returns the frames the device then sends (maybe none). */
        public byte[][] run() {
            synchronized (SensorStandIn.this) {
                byte[][] f = action.get();
                return f == null ? new byte[0][] : f;
            }
        }
    }

    public SensorStandIn(String address, String serial) {
        this.address = address;
        this.serial = serial;
        accessPoints.put("UNO-Test-AP", "password123");
        accessPoints.put("Office-2G", "office-pass");
        accessPoints.put("OpenCafe", "");
        if (serial.length() >= 5 && serial.charAt(4) == 'L') model = "UNO-LWD";
        meshUuid = UUID.nameUUIDFromBytes(serial.getBytes(StandardCharsets.UTF_8));
        if (wifiConnected) {
            errorLog.add(new LogEntry(1, wifiSsid, wifiRssi));
            errorLog.add(new LogEntry(4, brokerUrl, 1));
        }
    }

    /** A mesh repeater: advertises as "Repeater" (with the mesh provisioning service). */
    public static SensorStandIn repeater(String address, String serial) {
        SensorStandIn s = new SensorStandIn(address, serial);
        s.name = "Repeater";
        s.model = "UNO-LW";
        s.ervModelId = 0;
        s.slotOnline = new boolean[4];
        return s;
    }

    // ---------------------------------------------------------------- derived state

    public boolean isLite() {
        return (serial != null && serial.length() >= 5 && serial.charAt(4) == 'L') || model.contains("UNO-L");
    }

    public boolean has(int sensorBit) {
        return (sensorMask & sensorBit) != 0;
    }

    public synchronized boolean mqttConnected() {
        return wifiConnected && brokerReachable;
    }

    public synchronized int filterPercent() {
        if (filterThresholdHours <= 0) return 0;
        return Math.min(100, filterUsedHours * 100 / filterThresholdHours);
    }

    public synchronized int aqiValue() {
        if (aqi >= 0) return aqi;
        int a = 0;
        if (has(S_CO2)) a = Math.max(a, reportedCo2() * 100 / 1000);
        if (has(S_PM)) a = Math.max(a, Math.max(reportedPm25() * 100 / 35, reportedPm10() * 100 / 75));
        return a;
    }

    public synchronized float reportedTemperature() { return temperature + calTempOffset / 100f; }
    public synchronized float reportedHumidity() { return humidity + calHumidityDelta / 100f; }
    public synchronized int reportedCo2() { return co2 + calCo2Offset; }
    public synchronized int reportedPm25() { return pm25 * calPmCoefficient / 100; }
    public synchronized int reportedPm10() { return pm10 * calPmCoefficient / 100; }
    public synchronized int reportedCo() { return co + calCoDelta; }
    public synchronized float reportedTvoc() { return tvoc * calTvocCoefficient / 100f; }
    public synchronized float reportedHcho() { return hcho * calHchoCoefficient / 100f; }
    public synchronized float reportedO3() { return o3 + calO3Delta / 1000f; }

    /** Status short (first) and supported-features short (second) of the light frames. */
    public synchronized int lightStatus() {
        int lite = isLite() && ervModelId != 0 ? LITE_ERV : 0;
        return (lightsOn ? LIGHT_BITS : 0) | (lowLight ? LOW_LIGHT : 0) | (lowPower ? LOW_POWER : 0) | lite;
    }

    public synchronized int lightSupport() {
        return LIGHT_BITS | LOW_LIGHT | (isLite() ? LOW_POWER | (ervModelId != 0 ? LITE_ERV : 0) : 0);
    }

    /** Sensor bits the data frames carry (the app's available-sensor mask). */
    public int availableMask() {
        int m = 0;
        if (has(S_TH)) m |= 0x02 | 0x04;
        if (has(S_CO2)) m |= 0x08;
        if (has(S_PM)) m |= 0x10 | 0x20;
        if (has(S_TVOC)) m |= 0x40;
        if (has(S_HCHO)) m |= 0x80;
        if (has(S_O3)) m |= 0x100;
        if (has(S_CO)) m |= 0x200;
        if (has(S_LUX)) m |= 0x400;
        return m;
    }

    /**
     * History value of a metric ("co2", "pm2p5", "pm10", "humi", "temp", "co", "hcho", "tvoc",
     * "o3", "lux", "pm1"; "erv_pwr" gives the ERV level) ageSeconds before now: the current
     * reading with a 10 % daily swing, so the newest point is the reading itself. Null when the
     * device has no such sensor.
     */
    public synchronized Double seriesValue(String metric, long ageSeconds) {
        double f = 1 + 0.1 * Math.sin(2 * Math.PI * ageSeconds / 86400.0);
        switch (metric) {
            case "co2": return has(S_CO2) ? (double) Math.round(reportedCo2() * f) : null;
            case "pm2p5": return has(S_PM) ? (double) Math.round(reportedPm25() * f) : null;
            case "pm10": return has(S_PM) ? (double) Math.round(reportedPm10() * f) : null;
            case "pm1": return has(S_PM) ? (double) Math.round(pm1 * f) : null;
            case "humi": return has(S_TH) ? round2(reportedHumidity() * f) : null;
            case "temp": return has(S_TH) ? round2(reportedTemperature() * f) : null;
            case "co": return has(S_CO) ? round2(reportedCo() * f) : null;
            case "hcho": return has(S_HCHO) ? round3(reportedHcho() * f) : null;
            case "tvoc": return has(S_TVOC) ? round3(reportedTvoc() * f) : null;
            case "o3": return has(S_O3) ? round3(reportedO3() * f) : null;
            case "lux": return has(S_LUX) ? (double) Math.round(lux * f) : null;
            case "erv_pwr": return (double) ervLevel();
            default: return null;
        }
    }

    /** ERV level for the power band: 0 off, 1..3 speed, 4 turbo, 5 smart, 0 when no ERV. */
    public synchronized int ervLevel() {
        if (ervModelId == 0) return 0;
        if (ervMode == 0) return 4;
        if (ervMode == 2) return 5;
        return ervPower ? ervSpeed : 0;
    }

    static double round2(double v) { return Math.round(v * 100) / 100.0; }
    static double round3(double v) { return Math.round(v * 1000) / 1000.0; }

    // ---------------------------------------------------------------- commands (BLE and MQTT)

    /** ERV control: mode 0 turbo / 1 manual / 2 smart; power and speed count for mode 1 (-1 = keep). Returns 0 ok. */
    public synchronized int ervControl(int mode, int power, int speed) {
        if (ervModelId == 0) return 2;
        if (ervLocked) return 3;
        if (mode < 0 || mode > 2) return 1;
        if (mode == 1 && power == 1 && (speed < 1 || speed > maxSpeed)) return 1;
        ervMode = mode;
        if (mode == 1) {
            if (power == 0 || power == 1) ervPower = power == 1;
            if (power == 1) ervSpeed = speed;
        }
        return 0;
    }

    /** Stores up to 4 schedules [mode, minutes, days mask]. */
    public synchronized void setSchedules(List<int[]> list) {
        schedules = new ArrayList<>();
        for (int[] s : list) {
            if (schedules.size() >= 4) break;
            schedules.add(new int[]{s[0], s[1], s[2]});
        }
    }

    /** Starts (minutes > 0) or cancels (0) the countdown timer. */
    public synchronized void setTimer(int minutes) {
        timerMinutes = Math.max(0, minutes);
    }

    /** The user presses the bind button; returns the frames the device then sends. */
    public synchronized byte[][] pressBindButton() {
        if (bindWaitingId < 0) {
            bindPressed = true;
            return new byte[0][];
        }
        return confirmBind();
    }

    byte[][] confirmBind() {
        int id = bindWaitingId;
        bindWaitingId = -1;
        bindPressed = false;
        bound = true;
        return new byte[][]{{7, (byte) id, 1}};
    }

    /** Frames queued by the last requests for later; the caller delivers them after their delay. */
    public synchronized List<Later> takeLater() {
        List<Later> l = new ArrayList<>(later);
        later.clear();
        return l;
    }

    // ---------------------------------------------------------------- the UART protocol

    /** The reply frames for one request written to the RX characteristic. */
    public synchronized byte[][] answer(byte[] req) {
        if (req == null || req.length == 0) return new byte[0][];
        received.add(req.clone());
        int type = req[0] & 0xFF;
        byte id = req.length > 1 ? req[1] : 0;
        switch (type) {
            case 0: return one(sensorData(id));
            case 2: return one(ervStatus(id));
            case 4: return one(new byte[]{5, id, (byte) ervCommand(req)});
            case 6: return bind(id);
            case 8: return one(new byte[]{9, id, (byte) dfuChunk(req)});
            case 10:
                bindWaitingId = -1;
                return one(new byte[]{11, id, 0});
            case 11: return one(new byte[]{12, id, (byte) wifiChunk(req)});
            case 13: return one(wifiStatus(id));
            case 15: return one(deviceInfo(id));
            case 17: return one(ervThreshold(req, id));   // also the max-speed frame {0x11, id, 0x08, ..., level}
            case 19: return one(light(req, id));
            case 21: return one(calibration(req, id));
            case 23: return one(broker(req, id));
            case 25:
                baudResets++;
                return one(new byte[]{26, id, 0});
            case 27: return one(new byte[]{28, id, (byte) wifiUpdate()});
            case 29:
                if (req.length >= 4 && req[2] == 1) controlMode = req[3] != 0 ? 1 : 0;
                return one(new byte[]{30, id, 0, (byte) controlMode});
            case 31: return one(filter(req, id));
            case 33: return one(unit(req, id));
            case '#': return one(iaqLed(req, id));
            case '%': return one(errorLogEntry(req, id));
            case 0x27: return one(new byte[]{0x28, id, (byte) reset(req.length > 2 ? req[2] : -1)});
            default: return new byte[0][];   // unknown requests get no answer
        }
    }

    static byte[][] one(byte[] frame) {
        return new byte[][]{frame};
    }

    static ByteBuffer frame(int size, int type, byte id) {
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) type).put(id);
        return b;
    }

    static int u16(byte[] r, int off) {
        return off + 1 < r.length ? (r[off] & 0xFF) | ((r[off + 1] & 0xFF) << 8) : 0;
    }

    static short s16(byte[] r, int off) {
        return (short) u16(r, off);
    }

    static void putText(ByteBuffer b, String s, int size) {
        byte[] t = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < size; i++) b.put(i < t.length ? t[i] : 0);
    }

    /** Type 16: model (2-19), serial (20-31), sensor mask (33), fw/wifi/sensor versions, Wi-Fi MAC. */
    byte[] deviceInfo(byte id) {
        ByteBuffer b = frame(46, 16, id);
        putText(b, model.length() > 17 ? model.substring(0, 17) : model, 18);
        putText(b, serial, 12);
        b.put((byte) 0).put((byte) sensorMask);
        b.putShort((short) firmwareVersion).putShort((short) wifiVersion).putShort((short) sensorVersion);
        b.put(wifiMac, 0, 6);
        return b.array();
    }

    /** Type 1: readings, ERV slots, Wi-Fi/MQTT flags, sensor and light masks, ESUN block. */
    byte[] sensorData(byte id) {
        ByteBuffer b = frame(65, 1, id);
        b.putShort((short) (has(S_TH) ? Math.round(reportedTemperature() * 100) + 4500 : 0));
        b.putShort((short) (has(S_TH) ? Math.round(reportedHumidity() * 100) : 0));
        b.putShort((short) (has(S_CO2) ? reportedCo2() : 0));
        b.putShort((short) (has(S_CO) ? reportedCo() : 0));
        b.putShort((short) (has(S_PM) ? reportedPm25() : 0));
        b.putShort((short) aqiValue());
        b.putShort((short) (has(S_TVOC) ? Math.round(reportedTvoc() * 1000) : 0));
        b.putShort((short) (has(S_HCHO) ? Math.round(reportedHcho() * 1000) : 0));
        b.putShort((short) (has(S_O3) ? Math.round(reportedO3() * 1000) : 0));
        b.putShort((short) (has(S_LUX) ? lux : 0));
        b.putShort((short) (has(S_PM) ? reportedPm10() : 0));
        b.putShort((short) (has(S_PM) ? pm1 : 0));
        for (int i = 0; i < 4; i++) b.put((byte) (slotOnline[i] ? 1 : 0));
        for (int i = 0; i < 4; i++) b.putShort((short) (slotOnline[i] ? slotErrors[i] : 0));
        b.put((byte) 1);                                    // sensors ready
        b.put((byte) (ervLocked ? 1 : 0));
        b.put((byte) ervModelId);
        b.put((byte) filterPercent());
        b.put((byte) (wifiConnected ? 1 : 0)).put((byte) (wifiConnected ? wifiRssi : 0));
        b.put((byte) (mqttConnected() ? 1 : 0));
        b.putShort((short) availableMask()).putShort((short) lightStatus()).putShort((short) lightSupport());
        esun(b);
        return b.array();
    }

    void esun(ByteBuffer b) {
        b.put((byte) esunVersion).put((byte) (esunVersion != 0 ? 1 : 0)).put((byte) esunUvLed).put((byte) esunFilterStatus);
        b.putShort((short) (esunAirPressure + 10000));
        int uv = esunUvHours * 60, filter = esunFilterHours * 60;
        b.putShort((short) uv).putShort((short) (uv >>> 16));
        b.putShort((short) filter).putShort((short) (filter >>> 16));
    }

    /** Type 3: slots, max speed, mode, power, speed, per-slot (error, flags), lock, filter %, ESUN. */
    byte[] ervStatus(byte id) {
        ByteBuffer b = frame(46, 3, id);
        for (int i = 0; i < 4; i++) b.put((byte) (slotOnline[i] ? 1 : 0));
        for (int i = 0; i < 4; i++) b.put((byte) slotIds[i]);
        b.put((byte) maxSpeed).put((byte) ervMode).put((byte) (ervPower ? 1 : 0)).put((byte) ervSpeed);
        for (int i = 0; i < 4; i++) {
            b.putShort((short) (slotOnline[i] ? slotErrors[i] : 0));
            b.putShort((short) (slotOnline[i] ? slotFlags[i] : 0));
        }
        b.put((byte) (ervLocked ? 1 : 0)).put((byte) filterPercent());
        esun(b);
        return b.array();
    }

    /** {4, id, mode lo, mode hi, power, speed}. */
    int ervCommand(byte[] r) {
        if (r.length < 6) return 1;
        return ervControl(u16(r, 2), r[4], r[5]);
    }

    /** {6, id}: 0 = "press the bind button" now, 1 once the button is pressed. */
    byte[][] bind(byte id) {
        bindWaitingId = id & 0xFF;
        if (bindPressed) return new byte[][]{{7, id, 0}, confirmBind()[0]};
        if (bindPressDelayMs >= 0) {
            final int waiting = bindWaitingId;
            later.add(new Later(bindPressDelayMs, () -> bindWaitingId == waiting ? confirmBind() : null));
        }
        return one(new byte[]{7, id, 0});
    }

    /** {8, id, total LE32, stage 0/1/2, length, data}: sensor firmware in chunks. */
    int dfuChunk(byte[] r) {
        if (r.length < 8) return 1;
        int total = ByteBuffer.wrap(r, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        int stage = r[6], len = r[7] & 0xFF;
        if (r.length < 8 + len || total <= 0 || total > 150 * 1024) return 1;
        if (stage == 0) dfuBuffer.reset();
        dfuBuffer.write(r, 8, len);
        if (dfuBuffer.size() > total) {
            dfuBuffer.reset();
            return 1;
        }
        if (stage == 2) {
            byte[] image = dfuBuffer.toByteArray();
            dfuBuffer.reset();
            if (image.length != total) return 1;
            lastSensorImage = image;
            sensorVersion = versionIn(image, sensorVersion + 1);
        }
        return 0;
    }

    /** The first "v#.#.#" (or v#_#_#) in an image, else the fallback. */
    public static int versionIn(byte[] image, int fallback) {
        Matcher m = Pattern.compile("v(\\d{1,2})[._](\\d{1,2})[._](\\d{1,3})")
                .matcher(new String(image, StandardCharsets.ISO_8859_1));
        return m.find() ? ver(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))) : fallback;
    }

    /** {11, id, total LE16, option 0/1/2, length, data}; the data is [mode, ssidLen, pwLen LE16, ssid, pw]. */
    int wifiChunk(byte[] r) {
        if (r.length < 6) return 1;
        int total = u16(r, 2), option = r[4], len = r[5] & 0xFF;
        if (r.length < 6 + len) return 1;
        if (option == 0) wifiBuffer.reset();
        wifiBuffer.write(r, 6, len);
        if (wifiBuffer.size() < total) return 0;
        byte[] d = wifiBuffer.toByteArray();
        wifiBuffer.reset();
        if (d.length != total || d.length < 4) return 1;
        int mode = d[0], ssidLen = d[1] & 0xFF, pwLen = u16(d, 2);
        if ((mode != 1 && mode != 2) || ssidLen == 0 || ssidLen > 32 || pwLen > 64 || 4 + ssidLen + pwLen != d.length) return 1;
        String ssid = new String(d, 4, ssidLen, StandardCharsets.UTF_8);
        String pw = mode == 2 ? new String(d, 4 + ssidLen, pwLen, StandardCharsets.UTF_8) : "";
        joinWifi(ssid, pw, mode == 2 ? 2 : 1);
        return 0;
    }

    /** Joins an access point of {@link #accessPoints}; a wrong password or unknown SSID leaves Wi-Fi down. */
    public synchronized void joinWifi(String ssid, String pw, int security) {
        wifiSsid = ssid;
        wifiPassword = pw;
        wifiSecurity = security;
        String expected = accessPoints.get(ssid);
        wifiConnected = expected != null && expected.equals(pw == null ? "" : pw);
        if (wifiConnected) {
            log(1, ssid, wifiRssi);
            log(4, brokerUrl, brokerReachable ? 1 : 2);
        } else {
            log(2, ssid, 0);
        }
    }

    void log(int code, String text, int status) {
        errorLog.add(new LogEntry(code, text, status));
        while (errorLog.size() > 16) errorLog.remove(0);
    }

    /** Type 14: connected, RSSI, security, SSID (32 bytes), MQTT connected. */
    byte[] wifiStatus(byte id) {
        ByteBuffer b = frame(38, 14, id);
        b.put((byte) (wifiConnected ? 1 : 0));
        if (wifiConnected) {
            b.put((byte) wifiRssi).put((byte) wifiSecurity);
            putText(b, wifiSsid, 32);
            b.put((byte) (mqttConnected() ? 1 : 0));
        }
        return b.array();
    }

    /** {17, id, mask, co2, pm10, pm25, max speed}: mask 1 CO2, 2 PM10, 4 PM2.5, 8 max speed; 0 reads. */
    byte[] ervThreshold(byte[] r, byte id) {
        int mask = r.length > 2 ? r[2] & 0xFF : 0;
        int result = 0;
        if (mask != 0) {
            int c = s16(r, 3), p10 = s16(r, 5), p25 = s16(r, 7), ms = s16(r, 9);
            if ((mask & 8) != 0 && !maxSpeedSupported) result = 2;
            else if (r.length < 11
                    || ((mask & 1) != 0 && (c < 600 || c > 1400))
                    || ((mask & 2) != 0 && (p10 < 45 || p10 > 105))
                    || ((mask & 4) != 0 && (p25 < 21 || p25 > 49))
                    || ((mask & 8) != 0 && (ms < 1 || ms > ervSpeedLevels))) {
                result = 1;
            } else {
                if ((mask & 1) != 0) co2Threshold = c;
                if ((mask & 2) != 0) pm10Threshold = p10;
                if ((mask & 4) != 0) pm25Threshold = p25;
                if ((mask & 8) != 0) {
                    maxSpeed = ms;
                    ervSpeed = Math.min(ervSpeed, ms);
                }
            }
        }
        ByteBuffer b = frame(11, 18, id);
        b.put((byte) result).putShort((short) co2Threshold).putShort((short) pm10Threshold)
                .putShort((short) pm25Threshold).putShort((short) maxSpeed);
        return b.array();
    }

    /** {31, id, [option LE16]}: 0 resets the filter hours, 1 / 2 turn the lifespan count on / off, 5 reads; reply result, lifespan LE16. */
    byte[] filter(byte[] r, byte id) {
        int option = u16(r, 2), result = 0;
        if (option == 0) filterUsedHours = 0;
        else if (option == 1 || option == 2) filterLifespan = option == 1;
        else if (option != 5) result = 1;
        return new byte[]{32, id, (byte) result, (byte) (filterLifespan ? 1 : 0), 0};
    }

    /** {19, id, mask LE16, value LE16}: value 1 turns low light on; else the lights follow value & mask. */
    byte[] light(byte[] r, byte id) {
        int mask = u16(r, 2), value = u16(r, 4);
        if (mask != 0) {
            if (value == 1) {
                lowLight = true;
            } else {
                if ((mask & LIGHT_BITS) != 0) lightsOn = (value & mask & LIGHT_BITS) != 0;
                lowLight = false;
            }
        }
        ByteBuffer b = frame(7, 20, id);
        b.put((byte) 0).putShort((short) lightStatus()).putShort((short) lightSupport());
        return b.array();
    }

    /**
     * {21, id, req LE16, a (4-5), b (6-7), pm (8-9), then 10-19: TVOC, HCHO, CO, humidity, O3}.
     * req: 0 read, 1 CO2 target (a), 2 temperature target (b, C*100+4500), 3 both, 4 temperature
     * reset, 5 CO2 self-calibration (a), 6 CO2 reset, 7 TVOC baseline reset, 8 PM target (the
     * reading at offset 20 of the data frame), 9 TVOC target (ppb), 10 HCHO target (ppb), 11 CO
     * target (ppm), 12 humidity target (%*100), 13 O3 target (ppb); a target of 0 resets. From a
     * target the device sets the coefficient (%) or delta that makes its reading show the target. Reply 22: result, the CO2 reading, the temperature reading (C*100+4500) and the
     * temperature compensation it has subtracted (hundredths; the app shows reading + compensation
     * as the uncompensated value), then the calibration values.
     */
    byte[] calibration(byte[] r, byte id) {
        int req = u16(r, 2), result = 0;
        short a = s16(r, 4), t = s16(r, 6), pm = s16(r, 8);
        boolean ext = r.length >= 20;
        switch (req) {
            case 0: break;
            case 1: calCo2Offset = a - co2; break;
            case 2: calTempOffset = (t - 4500) - Math.round(temperature * 100); break;
            case 3: calCo2Offset = a - co2; calTempOffset = (t - 4500) - Math.round(temperature * 100); break;
            case 4: calTempOffset = 0; break;
            case 5: calCo2Asc = a != 0 ? 1 : 0; break;
            case 6: calCo2Offset = 0; break;
            case 7: calTvocBaseline = 0; break;
            case 8: calPmCoefficient = gain(pm, pm10); break;
            case 9: if (ext) calTvocCoefficient = gain(s16(r, 10), Math.round(tvoc * 1000)); else result = 1; break;
            case 10: if (ext) calHchoCoefficient = gain(s16(r, 12), Math.round(hcho * 1000)); else result = 1; break;
            case 11: if (ext) calCoDelta = delta(s16(r, 14), co); else result = 1; break;
            case 12: if (ext) calHumidityDelta = delta(s16(r, 16), Math.round(humidity * 100)); else result = 1; break;
            case 13: if (ext) calO3Delta = delta(s16(r, 18), Math.round(o3 * 1000)); else result = 1; break;
            default: result = 1;
        }
        ByteBuffer b = frame(25, 22, id);
        b.put((byte) result);
        b.putShort((short) reportedCo2()).putShort((short) (Math.round(reportedTemperature() * 100) + 4500))
                .putShort((short) -calTempOffset);
        b.putShort((short) calCo2Asc).putShort((short) calPmCoefficient).putShort((short) calTvocBaseline);
        b.putShort((short) calTvocCoefficient).putShort((short) calHchoCoefficient).putShort((short) calCoDelta);
        b.putShort((short) calHumidityDelta).putShort((short) calO3Delta);
        return b.array();
    }

    static int gain(int target, int raw) {
        return target <= 0 || raw <= 0 ? 100 : target * 100 / raw;
    }

    static int delta(int target, int raw) {
        return target <= 0 ? 0 : target - raw;
    }

    /** {23, id, option, [urlLen LE16, port LE16, userLen, pwLen, url, user, pw]}: 0 read, 1 set, 2 reset, 3 set flat, 4 TLS off. */
    byte[] broker(byte[] r, byte id) {
        int option = r.length > 2 ? r[2] : -1, result = 0;
        if (option == 1 || option == 3) {
            int urlLen = u16(r, 3), port = u16(r, 5);
            int userLen = r.length > 7 ? r[7] & 0xFF : 0, pwLen = r.length > 8 ? r[8] & 0xFF : 0;
            if (r.length < 9 + urlLen + userLen + pwLen || urlLen == 0 || urlLen > 64 || userLen > 24 || pwLen > 24) {
                result = 1;
            } else {
                brokerUrl = new String(r, 9, urlLen, StandardCharsets.UTF_8);
                brokerPort = port;
                brokerUser = new String(r, 9 + urlLen, userLen, StandardCharsets.UTF_8);
                brokerPassword = new String(r, 9 + urlLen + userLen, pwLen, StandardCharsets.UTF_8);
                brokerFlat = option == 3;
            }
        } else if (option == 2) {
            brokerUrl = "127.0.0.1"; brokerPort = 1883; brokerUser = ""; brokerPassword = "";
            brokerFlat = true; brokerTls = true;
        } else if (option == 4) {
            brokerTls = false;
        } else if (option != 0) {
            result = 1;
        }
        ByteBuffer b = frame(70, 24, id);
        b.put((byte) result).putShort((short) brokerPort);
        putText(b, brokerUrl, 64);
        b.put((byte) (brokerFlat ? 1 : 0));
        return b.array();
    }

    /** {27, id}: the Wi-Fi module updates itself from the cloud; needs a cloud connection. */
    int wifiUpdate() {
        if (!mqttConnected()) return 1;
        later.add(new Later(wifiUpdateDelayMs, () -> {
            wifiVersion = Math.max(wifiVersion, wifiUpdateVersion);
            return null;
        }));
        return 0;
    }

    /** {33, id, 1 = set, unit}: 0 Celsius, 1 Fahrenheit. */
    byte[] unit(byte[] r, byte id) {
        int result = 0;
        if (r.length >= 4 && r[2] == 1) {
            if (r[3] == 0 || r[3] == 1) tempUnit = r[3];
            else result = 1;
        }
        return new byte[]{34, id, (byte) result, (byte) tempUnit};
    }

    /** {'#', id, cmd LE16, co2, pm10, pm25}: cmd 1 sets, 2 reads; reply mask (1 PM2.5, 2 PM10, 4 CO2) and values. */
    byte[] iaqLed(byte[] r, byte id) {
        int cmd = u16(r, 2), result = 0;
        if (cmd == 1) {
            int c = u16(r, 4), p10 = u16(r, 6), p25 = u16(r, 8);
            if ((c != 0 && (c < 600 || c > 10000)) || (p10 != 0 && (p10 < 45 || p10 > 1000))
                    || (p25 != 0 && (p25 < 21 || p25 > 1000))) {
                result = 1;
            } else {
                ledCo2 = c; ledPm10 = p10; ledPm25 = p25;
            }
        } else if (cmd != 2) {
            result = 2;
        }
        int mask = (ledPm25 != 0 ? 1 : 0) | (ledPm10 != 0 ? 2 : 0) | (ledCo2 != 0 ? 4 : 0);
        ByteBuffer b = frame(11, '#' + 1, id);
        b.put((byte) result).putShort((short) mask).putShort((short) ledCo2).putShort((short) ledPm10).putShort((short) ledPm25);
        return b.array();
    }

    /** {'%', id, index}: [sub 0, count, index, code, status, text C string]. */
    byte[] errorLogEntry(byte[] r, byte id) {
        int index = r.length > 2 ? r[2] & 0xFF : 0;
        LogEntry e = index < errorLog.size() ? errorLog.get(index) : new LogEntry(0, "", 0);
        byte[] text = e.text == null ? new byte[0] : e.text.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = frame(8 + text.length, '%' + 1, id);
        b.put((byte) 0).put((byte) errorLog.size()).put((byte) index).put((byte) e.code).put((byte) e.status);
        b.put(text).put((byte) 0);
        return b.array();
    }

    /** {0x27, id, option}: 0 reboot, 1 factory reset, 4 leave the mesh, 5 toggle low-power mode. */
    int reset(int option) {
        switch (option) {
            case 0:
                bindWaitingId = -1;
                wifiBuffer.reset();
                dfuBuffer.reset();
                return 0;
            case 1:
                bindWaitingId = -1;
                bound = false;
                wifiConnected = false; wifiSsid = null; wifiPassword = null; wifiSecurity = 0;
                schedules = new ArrayList<>(); timerMinutes = 0;
                co2Threshold = 1000; pm25Threshold = 35; pm10Threshold = 75; maxSpeed = 3;
                calCo2Offset = 0; calTempOffset = 0; calCo2Asc = 1; calPmCoefficient = 100; calTvocBaseline = 0;
                calTvocCoefficient = 100; calHchoCoefficient = 100; calCoDelta = 0; calHumidityDelta = 0; calO3Delta = 0;
                brokerUrl = "127.0.0.1"; brokerPort = 1883; brokerUser = ""; brokerPassword = ""; brokerFlat = true; brokerTls = true;
                controlMode = 0; tempUnit = 0; lightsOn = true; lowLight = false; lowPower = false;
                ledCo2 = 1000; ledPm10 = 70; ledPm25 = 35;
                errorLog.clear();
                meshProvisioned = false;
                return 0;
            case 4:
                meshProvisioned = false;
                return 0;
            case 5:
                lowPower = !lowPower;
                return 0;
            default:
                return 1;
        }
    }
}
