// Stand-in for the cloud side of the UNO sensor device: it publishes the device's nextData and
// ERVData over MQTT (a local broker, Debian's mosquitto) and answers the app's actionRequest
// messages, all from the same SensorStandIn state the BLE side uses.
package host;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * {@code new DeviceMqtt(standIn).start()} connects to tcp://127.0.0.1:1883 (and sets the
 * "mqtt.broker.uri" property the app reads, when unset), subscribes unonextw/SN/actionRequest and
 * publishes nextData every {@link #periodMs} while the stand-in has a cloud connection.
 */
public class DeviceMqtt {
    public static final String DEFAULT_BROKER = "tcp://127.0.0.1:1883";

    public final SensorStandIn device;
    public final String brokerUri;
    public String userName = null;
    public String password = null;
    public long periodMs = 10000;          // 0: publish only when asked
    public long historyIntervalSeconds = 600;
    public LongSupplier clockSeconds = () -> System.currentTimeMillis() / 1000;
    /** Every actionRequest payload received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    MqttClient client;
    ScheduledExecutorService worker;
    static int clients;

    public DeviceMqtt(SensorStandIn device) {
        this(device, DEFAULT_BROKER);
    }

    public DeviceMqtt(SensorStandIn device, String brokerUri) {
        this.device = device;
        this.brokerUri = brokerUri;
    }

    String topic(String leaf) {
        return "unonextw/" + device.serial + "/" + leaf;
    }

    public synchronized void start() throws MqttException {
        if (System.getProperty("mqtt.broker.uri") == null) System.setProperty("mqtt.broker.uri", brokerUri);
        worker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "DeviceMqtt-" + device.serial);
            t.setDaemon(true);
            return t;
        });
        // A client id of its own per run: test runs that share the broker may simulate the same serial at once.
        client = new MqttClient(brokerUri, "UNO_" + device.serial + "_" + ProcessHandle.current().pid() + "_" + (++clients), new MemoryPersistence());
        final MqttClient own = client;
        client.setCallback(new MqttCallbackExtended() {
            @Override public void connectComplete(boolean reconnect, String serverURI) {
                // a clean session lost the subscription: subscribe again, as the device does after a reconnect
                if (reconnect) worker.execute(() -> {
                    try {
                        own.subscribe(topic("actionRequest"), 1);
                    } catch (MqttException e) {
                        // lost again; the next reconnect subscribes
                    }
                });
            }
            @Override public void connectionLost(Throwable cause) { }
            @Override public void deliveryComplete(IMqttDeliveryToken token) { }
            @Override public void messageArrived(String topic, MqttMessage message) {
                String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                requests.add(payload);
                // answered off Paho's callback thread, which must not wait for its own publishes
                worker.execute(() -> handle(payload));
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setAutomaticReconnect(true);
        if (userName != null) options.setUserName(userName);
        if (password != null) options.setPassword(password.toCharArray());
        client.connect(options);
        client.subscribe(topic("actionRequest"), 1);
        if (periodMs > 0) worker.scheduleAtFixedRate(this::publishNextData, 0, periodMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (worker != null) worker.shutdownNow();
        try {
            if (client != null && client.isConnected()) client.disconnect();
            if (client != null) client.close();
        } catch (MqttException e) {
            // the broker is gone already
        }
        client = null;
        worker = null;
    }

    public boolean isConnected() {
        MqttClient c = client;
        return c != null && c.isConnected();
    }

    void publish(String topic, String json) {
        MqttClient c = client;
        if (c == null || !c.isConnected()) return;
        try {
            c.publish(topic, json.getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            // a lost publish is what a real device would see too
        }
    }

    /** Publishes nextData when the device is on Wi-Fi with a cloud connection. */
    public void publishNextData() {
        if (device.mqttConnected()) publish(topic("nextData"), nextDataJson());
    }

    public void publishErvData() {
        if (device.mqttConnected()) publish(topic("ERVData"), ervDataJson());
    }

    void handle(String payload) {
        if (!device.mqttConnected()) return;
        try {
            JSONObject req = new JSONObject(payload);
            String api = req.optString("api");
            String clientId = req.optString("clientId");
            String reply = topic("actionResponse/" + clientId);
            int msgId = req.optInt("msg_id", 0);
            if ("devcmd".equals(api) && "req_erv".equals(req.optString("param1"))) {
                publishErvData();
            } else if ("devcmd".equals(api) && "ctl_erv".equals(req.optString("param1"))) {
                JSONArray p = req.getJSONArray("param2");
                // the app fills param2 as [mode, power, speed] (power and speed -1 outside manual mode)
                int ret = device.ervControl(p.getInt(0), p.optInt(1, -1), p.optInt(2, -1));
                publish(reply, replyJson(msgId, ret));
                publishErvData();
            } else if ("setsch".equals(api)) {
                Object p2 = req.opt("param2");
                if (p2 instanceof JSONArray) {
                    List<int[]> list = new ArrayList<>();
                    JSONArray a = (JSONArray) p2;
                    for (int i = 0; i < a.length(); i++) {
                        JSONArray e = a.getJSONArray(i);
                        list.add(new int[]{e.getInt(0), e.getInt(1), e.getInt(2)});
                    }
                    device.setSchedules(list);
                } else {
                    device.setTimer(req.optInt("param1", 0));
                }
                publish(reply, replyJson(msgId, 0));
                publishErvData();
            } else if ("data".equals(api)) {
                String metric = req.optString("param1");
                int points = Math.max(1, Math.min(5000, req.optInt("param2", 432)));
                long ts = clockSeconds.getAsLong();
                publish(reply, historyJson(metric, points, ts));
                if (!"temp".equals(metric) && !"humi".equals(metric)) publish(reply, historyJson("erv_pwr", points, ts));
            } else if (msgId != 0) {
                publish(reply, replyJson(msgId, 1));
            }
        } catch (Exception e) {
            // a request the device cannot read gets no answer
        }
    }

    static String replyJson(int msgId, int ret) {
        return "{\"api\":\"reply\",\"msg_id\":" + msgId + ",\"ret\":" + ret + "}";
    }

    static String num(Double v) {
        return v == null ? "null" : (v == Math.rint(v) && Math.abs(v) < 1e9 ? Long.toString(v.longValue()) : v.toString());
    }

    static String ints(int[] a) {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < a.length; i++) b.append(i > 0 ? "," : "").append(a[i]);
        return b.append(']').toString();
    }

    String fwVer() {
        return "[1," + device.wifiVersion + "," + device.firmwareVersion + "," + device.sensorVersion + "]";
    }

    String esunJson() {
        SensorStandIn d = device;
        return "{\"version\":" + d.esunVersion + ",\"air_pa\":" + (d.esunAirPressure + 10000) + ",\"uv\":" + d.esunUvLed
                + ",\"st_filter\":" + d.esunFilterStatus + ",\"uv_hr\":" + d.esunUvHours + ",\"filter_hr\":" + d.esunFilterHours + "}";
    }

    /** nextData, with the keys SensorDevice.MqttStatus and MqttService read. */
    public String nextDataJson() {
        SensorStandIn d = device;
        synchronized (d) {
            Double t = d.has(SensorStandIn.S_TH) ? SensorStandIn.round2(d.reportedTemperature()) : null;
            Double h = d.has(SensorStandIn.S_TH) ? SensorStandIn.round2(d.reportedHumidity()) : null;
            Double lux = d.has(SensorStandIn.S_LUX) ? (double) d.lux : null;
            Double co2 = d.has(SensorStandIn.S_CO2) ? (double) d.reportedCo2() : null;
            Double co = d.has(SensorStandIn.S_CO) ? (double) d.reportedCo() : null;
            Double hcho = d.has(SensorStandIn.S_HCHO) ? (double) Math.round(d.reportedHcho() * 1000) : null;
            Double tvoc = d.has(SensorStandIn.S_TVOC) ? (double) Math.round(d.reportedTvoc() * 1000) : null;
            Double o3 = d.has(SensorStandIn.S_O3) ? (double) Math.round(d.reportedO3() * 1000) : null;
            Double pm25 = d.has(SensorStandIn.S_PM) ? (double) d.reportedPm25() : null;
            Double pm10 = d.has(SensorStandIn.S_PM) ? (double) d.reportedPm10() : null;
            StringBuilder err = new StringBuilder("[");
            for (int i = 0; i < 4; i++) {
                err.append(i > 0 ? "," : "").append(d.slotOnline[i] ? 1 : 0).append(',').append(d.slotOnline[i] ? d.slotErrors[i] : 0);
            }
            err.append(']');
            StringBuilder b = new StringBuilder("{");
            b.append("\"sensor\":{\"aqi\":").append(d.aqiValue())
                    .append(",\"environment\":[").append(num(t)).append(',').append(num(t)).append(',').append(num(h)).append(',').append(num(lux)).append(']')
                    .append(",\"realtime\":[").append(num(co2)).append(',').append(num(co)).append(',').append(num(hcho)).append(',')
                    .append(num(tvoc)).append(',').append(num(o3)).append(',').append(num(pm25)).append(',').append(num(pm10)).append(']');
            if (d.has(SensorStandIn.S_PM)) b.append(",\"pm1\":").append(d.pm1);
            b.append("},\"device\":{\"err_code\":").append(err).append('}');
            b.append(",\"wifi\":{\"rssi\":").append(d.wifiRssi).append('}');
            if (d.esunVersion != 0) b.append(",\"esun\":").append(esunJson());
            b.append(",\"filter_time\":").append(d.filterUsedHours).append(",\"filter_threshold\":").append(d.filterThresholdHours)
                    .append(",\"dry_contact\":").append(d.dryContact ? 1 : 0).append(",\"fw_ver\":").append(fwVer());
            // ctl_mode is the ERV's mode, the same key as in ERVData; a device without an ERV leaves it out
            if (d.ervModelId != 0) b.append(",\"ctl_mode\":").append(d.ervMode);
            return b.append('}').toString();
        }
    }

    /** ERVData: the ERV status SensorDevice.ErvStatus reads, plus the schedules ("S") and timer ("T"). */
    public String ervDataJson() {
        SensorStandIn d = device;
        synchronized (d) {
            int[] online = new int[4], ids = new int[4], err = new int[4], status = new int[4];
            for (int i = 0; i < 4; i++) {
                online[i] = d.slotOnline[i] ? 1 : 0;
                ids[i] = d.slotIds[i];
                err[i] = d.slotOnline[i] ? d.slotErrors[i] : 0;
                status[i] = d.slotOnline[i] ? d.slotFlags[i] : 0;
            }
            StringBuilder s = new StringBuilder("[");
            for (int i = 0; i < d.schedules.size(); i++) s.append(i > 0 ? "," : "").append(ints(d.schedules.get(i)));
            s.append(']');
            StringBuilder b = new StringBuilder("{");
            b.append("\"fw_ver\":").append(fwVer()).append(",\"model_id\":").append(d.ervModelId)
                    .append(",\"max_sp_lvl\":").append(d.maxSpeed).append(",\"ctl_mode\":").append(d.ervMode)
                    .append(",\"ctl_sp\":").append(d.ervSpeed).append(",\"ctl_pwr\":").append(d.ervPower ? 1 : 0)
                    .append(",\"is_lock\":").append(d.ervLocked ? 1 : 0).append(",\"tmp_filter_usage\":").append(d.filterPercent())
                    .append(",\"online\":").append(ints(online)).append(",\"ids\":").append(ints(ids))
                    .append(",\"err\":").append(ints(err)).append(",\"status\":").append(ints(status));
            if (d.esunVersion != 0) b.append(",\"esun\":").append(esunJson());
            b.append(",\"S\":").append(s).append(",\"T\":{\"CD\":").append(d.timerMinutes).append("}}");
            return b.toString();
        }
    }

    /** A "data" answer: points values, oldest first, historyIntervalSeconds apart, the last at ts. */
    public String historyJson(String metric, int points, long ts) {
        StringBuilder b = new StringBuilder("{\"param1\":\"").append(metric).append("\",\"param2\":").append(points)
                .append(",\"ts\":").append(ts).append(",\"data\":[");
        for (int i = 0; i < points; i++) {
            b.append(i > 0 ? "," : "").append(num(device.seriesValue(metric, (points - 1 - i) * historyIntervalSeconds)));
        }
        return b.append("]}").toString();
    }
}
