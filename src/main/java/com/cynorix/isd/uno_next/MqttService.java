/*
 * Runs an Android service that holds one MQTT connection through MqttHelper and routes messages on
 * topics of the form "unonextw/<serial>/..." to SensorDevice objects. nextData status messages are
 * applied to devices kept in the devices map, written to the device store and passed to listeners.
 * ERVData messages go raw to the single active ervDevice's listeners. actionResponse messages
 * addressed to this client id become replies or history data. Commands are JSON published on
 * "<serial>/actionRequest". The devices map, ervDevice, actionDevice and listeners are guarded by
 * the service monitor. After a lost or failed connection, a reconnect is retried every 5 s, and a
 * successful connect rebuilds every subscription from that state.
 */
package com.cynorix.isd.uno_next;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.device.ErvRequestRunnable;
import app.device.MqttHelper;
import app.ble.scan.SensorDevice;
import app.ble.scan.UnoSchedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttService extends Service {
    /**
     * Class.toString gives "class " followed by the full class name, so every log line from this
     * service carries that text as its tag.
     */
    public static final String tag = MqttService.class.toString();
    /**
     * Returned by the send methods when nothing was published: the serial number is empty, the
     * device is not the current ervDevice, or the publish threw.
     */
    public static int noResult = -1;
    /**
     * Together with maxMsgId this bounds the ids from nextMsgId to 1..65535, so a returned id is
     * never 0 or noResult.
     */
    public static int firstMsgId = 1;
    public static int maxMsgId = 65535;
    /**
     * Minimum gap between req_erv requests for the same device in activateErvDevice; a request is
     * skipped unless the last one is older than this.
     */
    public static long dataRequestIntervalMillis = 5000;
    /**
     * Sent as param2 of the req_erv command in activateErvDevice; the request in onSuccess writes
     * the same 30 as a literal.
     */
    public static int ervRequestPeriod = 30;
    /**
     * (30 - 1) * 10000 = 290000 ms, the delay before ervDataRequestRunnable repeats the ERV data
     * request after each successful publish.
     */
    public static int ervRequestTimeoutMillis = (30 - 1) * 10000;
    /**
     * Handed to clients by onBind; its getService gives them direct access to this instance.
     */
    public final IBinder binder = new LocalBinder();
    /**
     * Keyed by serial number, the same text that appears as the second topic segment; only devices
     * in this map get nextData handling.
     */
    public final Map<String, SensorDevice> devices = new HashMap<>();
    /**
     * Created in onCreate; every other method dereferences mqttClient.client, so onCreate must
     * have run first.
     */
    public MqttHelper mqttClient;
    /**
     * Posted 5 s after connectionLost or onFailure. The removeCallbacks before each post keeps at
     * most one pending retry, and onSuccess and onDestroy cancel it.
     */
    public Runnable reconnectRunnable = new Runnable() {

        @Override
        public void run() {
            Log.d(tag, "reconnectRunnable");
            mqttClient.connect();
        }
    };
    /**
     * Iterated by index under the service monitor by the notify methods and the nextData path;
     * addListener and removeListener change it under the same monitor.
     */
    public List<DeviceListener> listeners = new ArrayList<>();
    /**
     * Last id issued by nextMsgId; it starts at 0, so the first id is 1.
     */
    public int msgId = 0;
    /**
     * The one device whose ERVData topic is subscribed and which the control, schedule and timer
     * commands may target; the commands compare by reference, not by serial.
     */
    public SensorDevice ervDevice;
    /**
     * Wall-clock time of the last req_erv publish attempt; -1 means none, which forces the next
     * activateErvDevice call to send one.
     */
    public long lastErvRequestTime = -1; // millis
    /**
     * Repeats the ERV data request. It calls activateErvDevice with the current ervDevice, which
     * is then the same reference, so a request goes out only if the 5000 ms interval has elapsed,
     * as it always has after the 290000 ms delay.
     */
    public Runnable ervDataRequestRunnable = new Runnable() {

        @Override
        public void run() {
            // Holding the service monitor keeps ervDevice from being cleared by releaseErvDevice
            // between the null check and the call.
            synchronized (MqttService.this) {
                if (ervDevice != null) {
                    Log.d(tag, "ervDataReqRunnable");
                    activateErvDevice(ervDevice);
                }
            }
        }
    };
    /**
     * Device whose actionResponse topic onSuccess re-subscribes after a reconnect; set by
     * setActionDevice and cleared by releaseActionDevice.
     */
    public SensorDevice actionDevice;

    /**
     * Each listener call is wrapped in its own try, so an exception in one listener is logged and
     * the remaining listeners still get the ERV data.
     */
    public static void notifyDataReceived(MqttService self, SensorDevice device, String data) {
        synchronized (self) {
            int count = self.listeners.size();
            for (int i = 0; i < count; i++) {
                try {
                    self.listeners.get(i).onErvDataReceived(device, data);
                } catch (Exception e) {
                    Log.e(tag, "Catch unknow ex when callback listener", e);
                }
            }
        }
    }

    /**
     * Has no try around the calls, so a listener's exception ends the loop and propagates out of
     * messageArrived; msgId is the id from the device's reply, to be matched against ids returned
     * by the send methods.
     */
    public static void notifyActionReply(MqttService self, SensorDevice device, int msgId, int ret) {
        synchronized (self) {
            int count = self.listeners.size();
            for (int i = 0; i < count; i++) {
                self.listeners.get(i).onActionReply(device, msgId, ret);
            }
        }
    }

    /**
     * Like notifyActionReply, a listener's exception stops the loop here; historyData is whatever
     * parseHistory produced for the message.
     */
    public static void notifyActionResponse(MqttService self, SensorDevice device, SensorDevice.HistoryData historyData) {
        synchronized (self) {
            int count = self.listeners.size();
            for (int i = 0; i < count; i++) {
                self.listeners.get(i).onActionResponse(device, historyData);
            }
        }
    }

    /**
     * Runs reconnectRunnable, ervDataRequestRunnable and ErvRequestRunnable on the looper of the
     * thread that ran onCreate.
     */
    public Handler handler;
    /**
     * Static, so it applies to every instance. Messages arriving before this wall-clock time are
     * dropped, and its default of 0 drops none.
     */
    public static long skipUntilMillis;

    @Override
    public void onCreate() {
        Log.d(tag, "Service onCreate");
        // Binding to the current looper means delayed posts from MQTT callbacks execute on the
        // thread that created the service, not on the caller's thread.
        handler = new Handler(Looper.myLooper());
        // The first argument receives broker messages and connection loss, and the second receives
        // the result of each connect attempt; both reschedule reconnectRunnable on failure.
        mqttClient = new MqttHelper(new ErvHandler() {

            @Override
            public void connectionLost(Throwable arg0) {
                Log.e(tag, "connection Lost", arg0);
                // Removing first keeps repeated loss events from stacking several reconnect
                // attempts.
                handler.removeCallbacks(reconnectRunnable);
                handler.postDelayed(reconnectRunnable, 5000);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken arg0) {
                Log.d(tag, "deliveryComplete");
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws JSONException {
                // Checked before any parsing, so a skipped message leaves device state,
                // subscriptions and listeners untouched.
                if (System.currentTimeMillis() < skipUntilMillis) {
                    Log.e(tag, "@@C skip mqtt message when message arrived in mqtt service");
                    return;
                }
                Log.e(tag, topic);

                Log.e(tag, "@@S ERV MSG:" + message.toString());

                // matches() below requires the whole topic to fit, so group 1 is exactly the
                // serial segment, e.g. "unonextw/AB12/nextData" gives "AB12".
                Pattern pattern = Pattern.compile("unonextw/([a-zA-fZ0-9]*)/nextData");
                Matcher matcher = pattern.matcher(topic);

                boolean matches = matcher.matches();
                boolean callbackValid = false;
                if (matches) {
                    String serialNum = matcher.group(1);
                    // A serial missing from the map leads to an unsubscribe below, so stale
                    // subscriptions stop delivering.
                    SensorDevice device = devices.get(serialNum);
                    if (device != null) {
                        // A device that stopped monitoring is unsubscribed and dropped from the
                        // map here rather than when it stopped.
                        if (!device.monitoring) {
                            mqttClient.unsubscribe(topic);
                            devices.remove(serialNum);
                        } else {
                            String data = message.toString();
                            // All fields are written under the device's own lock so a reader
                            // holding the same lock sees one message's values together.
                            synchronized (device) {
                                long now = System.currentTimeMillis();
                                // The whole payload is parsed into a new MqttStatus; every reading
                                // below comes from its environment and realtime maps.
                                device.mqttStatus = device.new MqttStatus(data, now);
                                device.firmwareVersion = device.mqttStatus.fw_ver2;
                                device.wifiVersion = device.mqttStatus.fw_ver1;
                                device.sensorVersion = device.mqttStatus.fw_ver3;
                                // When lastMessageTime is newer than lastSeenMillis, nothing below
                                // runs: callbackValid stays false, listeners are not told, and
                                // lastMessageTime is not advanced.
                                if (device.lastMessageTime > device.lastSeenMillis) {
                                } else {
                                    //Temperature
                                    {
                                        // Slot 1 is preferred and sets sensor bit 0x02; if it is
                                        // missing or -45, slot 0 is used with bit 0x01. Example:
                                        // slot 1 = -45 and slot 0 = 21.5 gives temperature 21.5,
                                        // bit 0x02 removed and 0x01 added.
                                        Double temperatureValue = device.mqttStatus.environment.get(1);
                                        Log.d(device.logTag, "@@~ MQTT data");
                                        if (temperatureValue != null && temperatureValue != -45) {
                                            device.temperature = temperatureValue.floatValue();
                                            device.addAvailableSensor((short) 0x02);
                                        } else {
                                            temperatureValue = device.mqttStatus.environment.get(0);
                                            device.removeAvailableSensor((short) 0x02);
                                            if (temperatureValue != null && temperatureValue != -45) {
                                                device.temperature = temperatureValue.floatValue();
                                                device.addAvailableSensor((short) 0x01);
                                            } else {
                                                // Same rule as for the other readings: from firmware
                                                // 518 on, a missing value clears the sensor bit;
                                                // older firmware only logs, leaving the bit and the
                                                // last value as they were.
                                                if (device.firmwareVersion >= 518) {
                                                    device.removeAvailableSensor((short) 0x01);
                                                } else {
                                                    Log.e(device.logTag, "!!!!MQTT No Temperatore data");
                                                }
                                            }
                                        }
                                    }

                                    //Humidity
                                    {
                                        // Humidity comes from environment slot 2 and marks sensor
                                        // bit 0x04.
                                        Double value = device.mqttStatus.environment.get(2);
                                        if (value != null) {
                                            device.humidity = value.floatValue();

                                            device.addAvailableSensor((short) 0x04);

                                        } else {
                                            if (device.firmwareVersion >= 518) {
                                                device.removeAvailableSensor((short) 0x04);
                                            } else {
                                                Log.e(device.logTag, "!!!!MQTT No Humidity data");
                                            }
                                        }

                                    }

                                    //lux
                                    {
                                        // Lux comes from environment slot 3 with bit 0x0400; a
                                        // missing value changes the bit only when sensor 9 is
                                        // enabled on the device.
                                        Double luxValue = device.mqttStatus.environment.get(3);
                                        if (luxValue != null) {
                                            device.lux = luxValue.intValue();
                                            device.addAvailableSensor((short) 0x0400);

                                        } else {
                                            if (device.isSensorEnabled(9)) {
                                                if (device.firmwareVersion >= 518) {
                                                    device.removeAvailableSensor((short) 0x0400);
                                                } else {
                                                    Log.d(device.logTag, "!!!!MQTT No Lux data");
                                                }
                                            }
                                        }
                                    }

                                    //co2
                                    {
                                        // The realtime map is read the same way: slot 0 is CO2
                                        // with bit 0x08.
                                        Double value = device.mqttStatus.realtime.get(0);
                                        if (value != null) {
                                            device.co2 = value.intValue();
                                            device.addAvailableSensor((short) 0x08);
                                        } else {
                                            if (device.firmwareVersion >= 518) {
                                                device.removeAvailableSensor((short) 0x08);
                                            } else {
                                                Log.e(device.logTag, "!!!!MQTT No CO2 data");
                                            }
                                        }
                                    }
                                    //co
                                    {
                                        // Realtime slot 1 is CO with bit 0x0200; a missing value
                                        // is considered only when sensor 5 is enabled.
                                        Double value = device.mqttStatus.realtime.get(1);
                                        if (value != null) {
                                            device.co = value.intValue();
                                            device.addAvailableSensor((short) 0x0200);
                                        } else {
                                            if (device.isSensorEnabled(5)) {
                                                if (device.firmwareVersion >= 518) {
                                                    device.removeAvailableSensor((short) 0x0200);
                                                } else {
                                                    Log.e(device.logTag, "!!!!MQTT No CO data");
                                                }
                                            }
                                        }
                                    }
                                    //hcho
                                    {
                                        // Realtime slot 2 is HCHO, scaled by 1/1000, e.g. 35
                                        // becomes 0.035f; bit 0x0080, with sensor 6 gating the
                                        // missing case.
                                        Double value = device.mqttStatus.realtime.get(2);
                                        if (value != null) {
                                            device.hcho = value.floatValue() / 1000.0f;
                                            device.addAvailableSensor((short) 0x0080);
                                        } else {
                                            if (device.isSensorEnabled(6)) {
                                                if (device.firmwareVersion >= 518) {
                                                    device.removeAvailableSensor((short) 0x0080);
                                                } else {
                                                    Log.e(device.logTag, "!!!!MQTT No HCHO data");
                                                }
                                            }
                                        }
                                    }
                                    //TVOC
                                    {
                                        // Realtime slot 3 is TVOC, also divided by 1000; bit
                                        // 0x0040, with sensor 7 gating the missing case.
                                        Double value = device.mqttStatus.realtime.get(3);
                                        if (value != null) {
                                            device.tvoc = value.floatValue() / 1000.0f;
                                            device.addAvailableSensor((short) 0x0040);
                                        } else {
                                            if (device.isSensorEnabled(7)) {
                                                if (device.firmwareVersion >= 518) {
                                                    device.removeAvailableSensor((short) 0x0040);
                                                } else {
                                                    Log.e(device.logTag, "!!!!MQTT No TVOC data");
                                                }
                                            }
                                        }
                                    }
                                    //O3
                                    {
                                        // Realtime slot 4 is O3, divided by 1000; bit 0x0100, with
                                        // sensor 8 gating the missing case.
                                        Double value = device.mqttStatus.realtime.get(4);
                                        if (value != null) {
                                            device.o3 = value.floatValue() / 1000.0f;
                                            device.addAvailableSensor((short) 0x0100);
                                        } else {
                                            if (device.isSensorEnabled(8)) {
                                                if (device.firmwareVersion >= 518) {
                                                    device.removeAvailableSensor((short) 0x0100);
                                                } else {
                                                    Log.e(device.logTag, "!!!!MQTT No O3 data");
                                                }
                                            }
                                        }
                                    }
                                    //PM25
                                    {
                                        // Realtime slot 5 goes to pm25 with bit 0x0010.
                                        Double value = device.mqttStatus.realtime.get(5);
                                        if (value != null) {
                                            device.pm25 = value.intValue();
                                            device.addAvailableSensor((short) 0x0010);
                                        } else {
                                            if (device.firmwareVersion >= 518) {
                                                device.removeAvailableSensor((short) 0x0010);
                                            } else {
                                                Log.e(device.logTag, "!!!!MQTT No PM10 data");
                                            }
                                        }
                                    }
                                    //PM10
                                    {
                                        // Realtime slot 6 goes to pm10 with bit 0x0020.
                                        Double value = device.mqttStatus.realtime.get(6);
                                        if (value != null) {
                                            device.pm10 = value.intValue();
                                            device.addAvailableSensor((short) 0x0020);
                                        } else {
                                            if (device.firmwareVersion >= 518) {
                                                device.removeAvailableSensor((short) 0x0020);
                                            } else {
                                                Log.e(device.logTag, "!!!!MQTT No PM2_5 data");
                                            }
                                        }
                                    }

                                    //SP

                                    {
                                        // esunVersion and esunHasStatus are always refreshed, but
                                        // the filter, UV and pressure fields change only for
                                        // version 3 with status present; otherwise they keep their
                                        // earlier values.
                                        device.esunVersion = device.mqttStatus.esun_ver;
                                        // The chained assignment stores has_esun_stat both in the
                                        // device and in the local flag tested next.
                                        boolean valid = device.esunHasStatus = device.mqttStatus.has_esun_stat;
                                        if (device.esunVersion == 3 && valid) {
                                            device.filterStatus = device.mqttStatus.esun_filter_status;

                                            // Only 0 and 1 are kept as UV LED states; any other
                                            // reported value is stored as 0xff.
                                            if (device.mqttStatus.esun_uv_led == 0x00 || device.mqttStatus.esun_uv_led == 0x01) {
                                                device.uvLed = device.mqttStatus.esun_uv_led;
                                            } else {
                                                device.uvLed = 0xff;
                                            }

                                            device.airPressure = device.mqttStatus.esun_air_pa;
                                            device.uvHours = device.mqttStatus.esun_uv_hr;
                                            device.filterHours = device.mqttStatus.esun_filter_hr;
                                        }
                                        Log.d(device.logTag, "@@~ MQTT Status: esun ver = " + device.esunVersion);
                                        Log.d(device.logTag, "@@~ MQTT tatus: esun has_stauts = " + device.esunHasStatus);
                                        Log.d(device.logTag, "@@~ MQTT Status: esun uv_led = " + device.uvLed);
                                        Log.d(device.logTag, "@@~ MQTT Status: esun filter_status = " + device.filterStatus);
                                        Log.d(device.logTag, "@@~ MQTT Status: esun air_pressure = " + device.airPressure);
                                        Log.d(device.logTag, "@@~ MQTT Status: esun esun_uv_hr = " + device.uvHours);
                                        Log.d(device.logTag, "@@~ MQTT Status: esun esun_filter_hr = " + device.filterHours);
                                    }

                                    {
                                        // esun version 2 or 3 forces model 5; version 0 moves
                                        // model 5 to 7 only on errors or erv_status; any other
                                        // version leaves the model id unchanged.
                                        int esunVersion = device.esunVersion;
                                        if (esunVersion == 2
                                                || esunVersion == 3) {
                                            device.ervModelId = 5;
                                        } else if (esunVersion == 0) {
                                            if (device.ervModelId == 5 && (device.mqttStatus.errorCount > 0 || device.mqttStatus.erv_status)) {
                                                // model 5 reporting errors or a dry contact is switched to model 7
                                                device.ervModelId = 7;
                                            }
                                        }
                                    }
                                    // Example: firmware 520 with model 7 sets flag 6; model 5, or
                                    // firmware below 516, sets 0.
                                    if (device.firmwareVersion >= 516 && device.ervModelId != 5) {
                                        device.ervThreshold.ervModelFlag = 6;
                                    } else {
                                        device.ervThreshold.ervModelFlag = 0;
                                    }
                                    device.aqi = device.mqttStatus.aqi;

                                    if (device.monitoring) {
                                        // lastMessageTime is passed in seconds and still holds the
                                        // previous message's time, because it is advanced only at
                                        // the end of this block.
                                        device.deviceStore.updateDevice(device.getAddress(), device.deviceName, (int) (device.lastMessageTime / 1000), device.rssi, device.dataReceived, device.temperature, device.humidity, device.co2, device.tvoc,
                                                device.pm25, device.pm10, device.hcho, device.lux, device.co, device.o3, device.aqi, device.firmwareVersion, device.sensorVersion, device.wifiVersion);
                                    }
                                    SensorDevice.MqttStatus mqttStatus = device.mqttStatus;
                                    // errorCount is the count, raised to 1 when it is 0 but
                                    // erv_status is set. Example: errorCount 0 with erv_status
                                    // true gives 1, and errorCount 2 gives 2.
                                    int sensorCount = mqttStatus.errorCount;
                                    if (sensorCount == 0 && mqttStatus.erv_status) {
                                        sensorCount = 1;
                                    }
                                    boolean countUpdated = false;
                                    if (device.sensorCount != sensorCount) {
                                        device.sensorCount = sensorCount;
                                        countUpdated = true;
                                    }
                                    // lowLight mirrors is_error; a change here, like a count
                                    // change, triggers the ERV store write below.
                                    if (device.lowLight != mqttStatus.is_error) {
                                        device.lowLight = mqttStatus.is_error;
                                        countUpdated = true;
                                    }

                                    // ervState is filter usage as a percentage of the threshold,
                                    // capped at 100. Example: usage 300 of 1200 gives 25, and
                                    // usage 1500 gives 100; a threshold of 0 leaves ervState as it
                                    // was.
                                    int threshold = mqttStatus.filter_threshold;
                                    if (threshold != 0) {
                                        if (threshold > mqttStatus.filter_usage) {
                                            device.ervState = mqttStatus.filter_usage * 100 / threshold;
                                        } else {
                                            device.ervState = 100;
                                        }
                                    }
                                    int rssi = mqttStatus.wifiRssi;
                                    // A fresh message proves the device is online, so the
                                    // connection flags are set and the Wi-Fi status and SSID are
                                    // reset whenever the RSSI changed or either flag was false.
                                    if (rssi != device.wifiRssi || !device.wifiConnected || !device.mqttConnected) {
                                        device.wifiConnected = true;
                                        device.mqttConnected = true;
                                        device.wifiRssi = rssi;
                                        device.wifiStatus = 0;
                                        device.wifiSsid = null;
                                    }

                                    if (countUpdated) {
                                        // Acts as an upsert: the row is inserted only when
                                        // updateErv reports that it updated nothing.
                                        if (!device.deviceStore.updateErv(device.getAddress(), device.sensorCount, device.lowLight)) {
                                            device.deviceStore.insertErv(device.getAddress(), device.sensorCount, device.lowLight);
                                        }
                                    }

                                    // Advanced only after the store writes, and it is the value
                                    // the freshness check at the top of this block compares.
                                    device.lastMessageTime = System.currentTimeMillis();
                                    device.dataReceived = true;
                                    callbackValid = true;
                                }
                            }
                            // Listeners run after the device lock is released but under the
                            // service monitor, in registration order.
                            if (callbackValid) {
                                synchronized (MqttService.this) {
                                    int count = listeners.size();
                                    for (int i = 0; i < count; i++) {
                                        listeners.get(i).onDeviceDataUpdated(device);
                                    }
                                }
                            }
                        }
                    } else {
                        // A nextData topic for a serial not in the map is dropped from the
                        // subscription.
                        mqttClient.unsubscribe(topic);
                    }
                    // Every matching nextData topic ends here, whatever the branch, so the later
                    // patterns are not tried.
                    return;
                }
                // ERVData is accepted only for the serial of the current ervDevice.
                pattern = Pattern.compile("unonextw/([a-zA-Z0-9]*)/ERVData");
                matcher = pattern.matcher(topic);
                if (matcher.matches()) {
                    SensorDevice device;
                    String serialNumber = matcher.group(1);
                    synchronized (MqttService.this) {

                        device = ervDevice;
                        // The topic is unsubscribed when there is no ervDevice, the serial
                        // differs, or the device stopped monitoring.
                        if (device == null || serialNumber == null || !serialNumber.equals(device.serialNumber) || !device.monitoring) {
                            mqttClient.unsubscribe(topic);
                        } else {
                            callbackValid = true;
                        }
                    }

                    if (callbackValid) {
                        // Called outside the block above; notifyDataReceived takes the service
                        // monitor itself.
                        notifyDataReceived(MqttService.this, device, message.toString());

                        // Here this is the anonymous ErvHandler, whose outer field gives the
                        // runnable access to the service; it runs 500 ms later on the handler's
                        // looper.
                        handler.postDelayed(new ErvRequestRunnable(this), 500);
                    }

                    return;
                }

                // The client id is the last topic segment, so only responses addressed to this
                // connection match.
                pattern = Pattern.compile("unonextw/([a-zA-Z0-9]*)/actionResponse/" + mqttClient.client.getClientId());
                matcher = pattern.matcher(topic);

                if (matcher.matches()) {
                    String serialNumber = matcher.group(1);

                    SensorDevice device;
                    // Devices in the map are checked first; otherwise the response must belong to
                    // the current ervDevice by serial.
                    device = devices.get(serialNumber);
                    if (device == null) {
                        // Check ervDevice
                        synchronized (MqttService.this) {
                            device = ervDevice;
                            if (device == null || serialNumber == null || !serialNumber.equals(device.serialNumber)) {
                                device = null;
                            }
                        }
                    }
                    if (device != null) {
                        if (!device.monitoring) {
                            // Besides unsubscribing, this clears actionDevice if it is this very
                            // device, so onSuccess stops re-subscribing its topic.
                            mqttClient.unsubscribe(topic);
                            releaseActionDevice(device);
                        } else {
                            // A payload that is not JSON throws JSONException here, which leaves
                            // messageArrived through its throws clause.
                            JSONObject json = new JSONObject(message.toString());
                            String api = null;
                            try {
                                // A missing "api" key leaves api null, so the message falls
                                // through to the history branch below.
                                api = json.getString("api");
                            } catch (JSONException e) {
                                Log.e(tag, "no api in actionResponse: " + message.toString());
                            }
                            // Replies carry msg_id and ret, letting listeners pair them with the
                            // ids returned by sendErvControl, sendErvSchedule or sendTimerStart.
                            if ("reply".equals(api)) {
                                try {
                                    int msgId = json.getInt("msg_id");
                                    int actionRet = json.getInt("ret");
                                    Log.d(tag, "reply msgId= " + msgId + " ret=" + actionRet);

                                    notifyActionReply(MqttService.this, device, msgId, actionRet);
                                } catch (JSONException e) {
                                    Log.e(tag, "no msg_id and ret in reply" + message.toString());
                                }
                            } else {
                                // Any api other than "reply", including none, is parsed as history
                                // data.
                                SensorDevice.HistoryData historyData = device.parseHistory(message.toString());
                                notifyActionResponse(MqttService.this, device, historyData);
                            }
                        }
                    } else {
                        mqttClient.unsubscribe(topic);
                    }
                    return;
                }

            }

        }, new IMqttActionListener() {

            @Override
            public void onFailure(IMqttToken arg0, Throwable arg1) {
                Log.d(tag, "connection Fail");
                // Same 5 s retry as after a lost connection.
                handler.removeCallbacks(reconnectRunnable);
                handler.postDelayed(reconnectRunnable, 5000);
            }

            @Override
            public void onSuccess(IMqttToken arg0) {
                synchronized (MqttService.this) {
                    Log.d(tag, "connection Success");

                    // Cancels any pending retry that a failure posted before this success.
                    handler.removeCallbacks(reconnectRunnable);

                    int size = devices.size();
                    // Dropping the wildcard first and then subscribing only the tracked topics
                    // lets the subscription set match the current state after every connect.
                    mqttClient.unsubscribe("unonextw/#");
                    // With no map entries and no ervDevice, nothing is subscribed and no ERV
                    // request is sent.
                    if (size == 0 && ervDevice == null) {
                        return;
                    }
                    List<String> topicList = new ArrayList<>();

                    // Only monitored devices get their nextData topic back; unmonitored entries
                    // stay in the map but are not subscribed.
                    for (Map.Entry<String, SensorDevice> entry : devices.entrySet()) {
                        SensorDevice d = entry.getValue();
                        String serial = entry.getKey();
                        if (d != null && d.monitoring) {
                            topicList.add("unonextw/" + serial + "/nextData");
                        }
                    }

                    // The actionDevice's response topic joins the same batch as the nextData
                    // topics.
                    SensorDevice d = actionDevice;
                    if (d != null && d.monitoring) {
                        String serial = d.serialNumber;
                        if (serial != null) {
                            topicList.add("unonextw/" + serial + "/actionResponse/" + mqttClient.client.getClientId());
                        }
                    }

                    int count = topicList.size();
                    if (count > 0) {
                        // All collected topics go out in a single subscribe call.
                        String[] topic = topicList.toArray(new String[count]);
                        mqttClient.subscribe(topic);
                    }

                    d = ervDevice;
                    // The ERV device gets its ERVData and response topics, followed by a fresh
                    // data request.
                    if (d != null && d.monitoring) {
                        String serial = d.serialNumber;
                        if (serial != null) {
                            String[] topic = new String[2];
                            topic[0] = "unonextw/" + serial + "/ERVData";
                            topic[1] = "unonextw/" + serial + "/actionResponse/" + mqttClient.client.getClientId();
                            mqttClient.subscribe(topic);
                        }

                        // send request
                        long now = System.currentTimeMillis();
                        // Unlike activateErvDevice, this request does not post
                        // ervDataRequestRunnable.
                        String param = "{\"api\":\"devcmd\", \"clientId\":\"" + mqttClient.client.getClientId() +
                                "\", \"param1\":\"req_erv\"" + ", \"param2\":" + 30 + "}";
                        byte[] payload = param.getBytes();

                        try {
                            // QoS 1, not retained, with no user context or completion listener, so
                            // a failure shows only as an exception.
                            mqttClient.client.publish("unonextw/" + serial + "/actionRequest", payload, 1, false, null, null);
                        } catch (MqttException e) {
                            e.printStackTrace();
                            Log.e(tag, "request ERV Data publish: " + param, e);
                        }
                        // Set even when the publish threw, so a following activateErvDevice for
                        // the same device waits the full 5000 ms.
                        lastErvRequestTime = now;
                    }

                }

            }
        });

    }

    @Override
    public IBinder onBind(Intent arg0) {
        // The same LocalBinder serves every bind.
        return binder;
    }

    @Override
    public void onDestroy() {
        Log.d(tag, "Service onDestroy");

        // The client is disconnected only when it was created; an MqttException is printed and
        // shutdown continues.
        if (mqttClient.client != null) {
            try {
                mqttClient.client.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

        // Keeps a pending retry from reconnecting after the service is gone.
        handler.removeCallbacks(reconnectRunnable);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(tag, "Service onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    /**
     * The while loop runs once; its breaks are early exits. A null or empty serial is ignored, and
     * an existing entry for the serial is replaced.
     */
    public synchronized void addDevice(SensorDevice device) {
        while (true) {
            try {
                String serialNumber = device.serialNumber;
                if (serialNumber == null || serialNumber.equals("")) {
                    break;
                }

                devices.put(serialNumber, device);
                // When offline the device is only stored; onSuccess subscribes its nextData topic
                // on the next connect.
                if (mqttClient.client != null && mqttClient.client.isConnected()) {
                    String[] topic = {"unonextw/" + serialNumber + "/nextData"};
                    mqttClient.subscribe(topic);
                }
                break;
            } catch (Exception e) {
                Log.e(tag, "Add Device Fail", e);
                break;
            }

        }
    }

    /**
     * Reports false instead of throwing when the client is missing or the check fails.
     */
    public boolean isConnected() {
        boolean online = false;
        try {
            online = mqttClient.client.isConnected();
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
        return online;
    }

    /**
     * The wildcard unsubscribe also drops the ERVData and actionResponse topics, although
     * ervDevice and actionDevice stay set until a reconnect restores them.
     */
    public synchronized void removeAllDevices() {
        devices.clear();
        try {
            if (mqttClient.client.isConnected()) {
                mqttClient.unsubscribe("unonextw/#");
            }
        } catch (Exception e) {
            Log.e(tag, "Remove All Device Fail", e);
        }
    }

    /**
     * Topics are unsubscribed only when the serial was in the map and the client is connected; the
     * device's actionResponse topic is dropped too.
     */
    public synchronized void removeDevice(SensorDevice device) {
        String serialNumber = device.serialNumber;

        if (serialNumber == null)
            return;

        SensorDevice removed = devices.remove(serialNumber);
        if (removed != null) {

            if (mqttClient.client.isConnected()) {
                String topic = "unonextw/" + serialNumber + "/nextData";
                mqttClient.unsubscribe(topic);
                topic = "unonextw/" + serialNumber + "/actionResponse/" + mqttClient.client.getClientId();
                mqttClient.unsubscribe(topic);
            }
        }
    }

    /**
     * Acts only on the same reference as ervDevice. It cancels the periodic request and resets the
     * request time, and unsubscribes ERVData only, leaving the actionResponse topic in place.
     */
    public synchronized void releaseErvDevice(SensorDevice device) {
        if (device == ervDevice) {
            handler.removeCallbacks(ervDataRequestRunnable);
            ervDevice = null;
            lastErvRequestTime = -1;
            String serialNumber = device.serialNumber;

            if (serialNumber == null || serialNumber.equals("")) {
                return;
            }

            if (mqttClient.client.isConnected()) {
                {
                    String topic = "unonextw/" + serialNumber + "/ERVData";
                    mqttClient.unsubscribe(topic);
                }

            }

        }
    }

    /**
     * Acts only on the same reference as actionDevice; clearing it keeps onSuccess from
     * re-subscribing its response topic.
     */
    public synchronized void releaseActionDevice(SensorDevice device) {
        if (device == actionDevice) {
            actionDevice = null;
            String serialNumber = device.serialNumber;

            if (serialNumber == null || serialNumber.equals("")) {
                return;
            }

            if (mqttClient.client.isConnected()) {
                {
                    String topic = "unonextw/" + serialNumber + "/actionResponse/" + mqttClient.client.getClientId();
                    mqttClient.unsubscribe(topic);
                }

            }
        }
    }

    /**
     * type is mapped by sensorName, and unknown types send nothing. Example: type 1 with days 7
     * publishes param1 "pm2p5" and param2 7, and the answer arrives on the response topic
     * subscribed just before.
     */
    public synchronized void sendDataRequest(SensorDevice device, int type, int days) {
        String serialNumber = device.serialNumber;
        if (serialNumber == null || serialNumber.equals(""))
            return;

        String sensorName = sensorName(type);
        if (sensorName == null)
            return;


        if (mqttClient.client.isConnected()) {

            String[] topic = {"unonextw/" + serialNumber + "/actionResponse/" + mqttClient.client.getClientId()};
            mqttClient.subscribe(topic);

            String param = "{\"api\":\"data\", \"clientId\":\"" + mqttClient.client.getClientId() +
                    "\", \"param1\":\"" + sensorName + "\"" + ", \"param2\":" + days + "}";
            byte[] payload = param.getBytes();

            try {
                mqttClient.client.publish("unonextw/" + serialNumber + "/actionRequest", payload, 1, false, null, null);
            } catch (MqttException e) {
                e.printStackTrace();
                Log.e(tag, "requestHistory publish: " + param, e);
            }
        }
    }

    /**
     * Lets a client in the same process reach the service object without IPC.
     */
    public class LocalBinder extends Binder {
        /** Returns the running service, for clients bound in the same process. */
        public MqttService getService() {
            return MqttService.this;
        }
    }

    /**
     * The broker callback: applies nextData, ERVData and actionResponse messages and schedules the
     * reconnect after a lost connection.
     */
    public abstract class ErvHandler implements MqttCallback {
        /**
         * Lets code that holds only the callback, such as ErvRequestRunnable, reach the service.
         */
        public final MqttService outer = MqttService.this;
    }

    /**
     * Makes the device whose schedule list was just edited the current ERV device, without a data
     * request, so that its schedule can be published and the reply reaches this client.
     */
    public synchronized void saveDevice(SensorDevice device) {
        setErvDeviceSilently(device);
    }

    /**
     * Publishes the device's schedule list ("setsch"); returns what sendErvSchedule returns.
     */
    public synchronized int publishDevice(SensorDevice device) {
        return sendErvSchedule(device);
    }
    /**
     * Sends on, mode and speed as the ctl_erv array and returns the message id to match against a
     * later reply. It returns noResult when the device is not the current ervDevice or the publish
     * throws, which Paho does when the client is not connected.
     */
    public synchronized int sendErvControl(SensorDevice device, int onOff, int mode, int speed) {
        String serialNumber = device.serialNumber;
        if (serialNumber == null || serialNumber.equals(""))
            return noResult;

        if (ervDevice != device) {
            return noResult; //we requested another device
        }


        // Taken before publishing, so a failed publish still uses up an id.
        int reqMsgId = nextMsgId();
        String param = "{\"api\":\"devcmd\", \"clientId\":\"" + mqttClient.client.getClientId() +
                "\", \"msg_id\":" + reqMsgId +
                ",\"param1\":\"ctl_erv\"" + ", \"param2\":[" + onOff + ", " + mode + ", " + speed + "]}";
        byte[] payload = param.getBytes();

        try {
            mqttClient.client.publish("unonextw/" + serialNumber + "/actionRequest", payload, 1, false, null, null);
            Log.d(tag, "send ERV Control over MQTT: msg=" + msgId);
            Log.d(tag, "MQTT: " + param);
        } catch (MqttException e) {
            e.printStackTrace();
            reqMsgId = noResult;
            Log.e(tag, "send ERV Ctrl request publish: " + param, e);
        }

        return reqMsgId;
    }

    /**
     * Maps sensor codes 0 to 8 to the names the device expects in a data request; any other code
     * gives null, which makes sendDataRequest send nothing.
     */
    public static String sensorName(int sensor) {
        switch (sensor) {
            case 0:
                return "co2";
            case 1:
                return "pm2p5";
            case 2:
                return "pm10";
            case 3:
                return "humi";
            case 4:
                return "temp";
            case 5:
                return "co";
            case 6:
                return "hcho";
            case 7:
                return "tvoc";
            case 8:
                return "o3";
            default:
                break;
        }
        return null;
    }

    /**
     * null and listeners already registered are ignored, so each listener is called at most once
     * per event.
     */
    public synchronized void addListener(DeviceListener l) {
        if (l != null) {
            if (!listeners.contains(l)) {
                if (listeners.indexOf(l) < 0)
                    listeners.add(l);
            }
        }
    }

    /**
     * Example: after 65535 the next id is 1, so ids stay in 1..65535.
     */
    public final synchronized int nextMsgId() {

        msgId++;
        if (msgId > maxMsgId)
            msgId = firstMsgId;
        return msgId;
    }

    /**
     * Removing a listener that is not registered changes nothing.
     */
    public synchronized void removeListener(DeviceListener l) {
        if (l != null) {
            listeners.remove(l);
        }
    }

    /**
     * Returns the message id, noResult for an empty serial, a device other than ervDevice or a
     * failed publish, and 0 when any other exception occurs, such as one while building the JSON.
     */
    public synchronized int sendErvSchedule(SensorDevice device) {
        int reqMsgId = 0;
        try {
            Log.i(tag, device.serialNumber + " Send ERV Schedule");
            String serialNumber = device.serialNumber;
            if (serialNumber == null || serialNumber.equals(""))
                return noResult;

            if (ervDevice != device) {
                return noResult; //we requested another device
            }


            reqMsgId = nextMsgId();


            JSONObject jobj = new JSONObject();
            jobj.put("api", "setsch");

            jobj.put("clientId", mqttClient.client.getClientId());

            jobj.put("msg_id", reqMsgId);

            // param1 -1 with the schedule array in param2 marks a schedule update; sendTimerStart
            // uses the opposite layout.
            jobj.put("param1", -1);
            JSONArray jarray = new JSONArray();

            // at most four schedule entries are sent
            for (UnoSchedule e : device.scheduleList) {
                // Each entry is the triple [fanSpeed, minutes, daysMask].
                JSONArray je = new JSONArray();
                je.put(e.fanSpeed);
                je.put(e.minutes);
                je.put(e.daysMask);
                jarray.put(je);

                if (jarray.length() >= 4) {
                    break;
                }
            }
            jobj.put("param2", jarray);

            String param = jobj.toString();

            Log.e(tag, "@@S Schedule" + param);
            byte[] payload = param.getBytes();

            try {
                mqttClient.client.publish("unonextw/" + serialNumber + "/actionRequest", payload, 1, false, null, null);
                Log.d(tag, "send ERV Control over MQTT: msg=" + msgId);
                Log.d(tag, "MQTT: " + param);
            } catch (MqttException e) {
                e.printStackTrace();
                reqMsgId = noResult;
                Log.e(tag, "send ERV Ctrl request publish: " + param, e);
            }
        } catch (Exception e) {
            Log.e(tag, "MQTT Send Schedule Fail", e);
            reqMsgId = 0;
        }
        return reqMsgId;
    }

    /**
     * Same "setsch" command and return rules as sendErvSchedule, but the minutes go in param1 and
     * param2 is -1.
     */
    public synchronized int sendTimerStart(SensorDevice device, int minute) {
        int reqMsgId = 0;
        try {
            String tag = MqttService.tag;
            Log.e(tag, device.serialNumber + " Send Timer Start" + device.countdownMinutes);
            String serialNumber = device.serialNumber;
            if (serialNumber == null || serialNumber.equals(""))
                return noResult;

            if (ervDevice != device) {
                Log.e(tag, "@@S mERVBleDevice not equal");
                return noResult; //we requested another device
            }


            reqMsgId = nextMsgId();


            JSONObject jobj = new JSONObject();
            jobj.put("api", "setsch");
            jobj.put("clientId", mqttClient.client.getClientId());
            jobj.put("msg_id", reqMsgId);
            jobj.put("param1", minute);
            jobj.put("param2", -1);
            String param = jobj.toString();

            Log.e(tag, "@@S Timer" + param);
            byte[] payload = param.getBytes();

            try {
                mqttClient.client.publish("unonextw/" + serialNumber + "/actionRequest", payload, 1, false, null, null);
                Log.d(tag, "send ERV Control over MQTT: msg=" + msgId);
                Log.d(tag, "MQTT: " + param);
            } catch (MqttException e) {
                e.printStackTrace();
                reqMsgId = noResult;
                Log.e(tag, "send ERV Ctrl request publish: " + param, e);
            }
        } catch (Exception e) {
            Log.e(tag, "MQTT Send Timer Fail", e);
            reqMsgId = 0;
        }
        return reqMsgId;
    }

    /**
     * Switching to another serial first releases the previous ervDevice. Example: with the last
     * request at 10000 ms, a call at 13000 for the same device sends nothing, and a call at 16000
     * sends one, since 10000 < 16000 - 5000.
     */
    public synchronized void activateErvDevice(SensorDevice device) {
        String serialNumber = device.serialNumber;
        if (serialNumber == null || serialNumber.equals(""))
            return;

        if (ervDevice != null) {
            if (!serialNumber.equals(ervDevice.serialNumber)) {
                releaseErvDevice(ervDevice);
            }
        }

        if (mqttClient.client.isConnected()) {
            // Topics are subscribed only when the reference changes; the same device again skips
            // the subscribe.
            if (device != ervDevice) {
                String[] topic = new String[2];
                topic[0] = "unonextw/" + serialNumber + "/ERVData";
                topic[1] = "unonextw/" + serialNumber + "/actionResponse/" + mqttClient.client.getClientId();

                mqttClient.subscribe(topic);
            }
            long now = System.currentTimeMillis();
            if (device != ervDevice || lastErvRequestTime < 0
                    || lastErvRequestTime < (now - dataRequestIntervalMillis)) {
                String param = "{\"api\":\"devcmd\", \"clientId\":\"" + mqttClient.client.getClientId() +
                        "\", \"param1\":\"req_erv\"" + ", \"param2\":" + ervRequestPeriod + "}";
                byte[] payload = param.getBytes();

                try {
                    mqttClient.client.publish("unonextw/" + serialNumber + "/actionRequest", payload, 1, false, null, null);
                    // Each successful request restarts the 290000 ms wait before the next
                    // automatic one.
                    handler.removeCallbacks(ervDataRequestRunnable);
                    handler.postDelayed(ervDataRequestRunnable, ervRequestTimeoutMillis);
                } catch (MqttException e) {
                    e.printStackTrace();
                    Log.e(tag, "request ERV Data publish: " + param, e);
                }
                lastErvRequestTime = now;
            }
        }
        // Set even while offline; onSuccess then subscribes and sends the request on connect.
        ervDevice = device;
    }

    /**
     * Same device switch and subscribe as activateErvDevice, but it sends no req_erv and schedules
     * no repeat, so the command methods accept the device without triggering a data stream.
     */
    public synchronized void setErvDeviceSilently(SensorDevice device) {
        String serialNumber = device.serialNumber;
        if (serialNumber == null || serialNumber.equals(""))
            return;

        if (ervDevice != null) {
            if (!serialNumber.equals(ervDevice.serialNumber)) {
                releaseErvDevice(ervDevice);
            }
        }

        if (mqttClient.client.isConnected()) {
            if (device != ervDevice) {
                String[] topic = new String[2];
                topic[0] = "unonextw/" + serialNumber + "/ERVData";
                topic[1] = "unonextw/" + serialNumber + "/actionResponse/" + mqttClient.client.getClientId();

                mqttClient.subscribe(topic);
            }
            long now = System.currentTimeMillis();
        }
        ervDevice = device;
    }

    /**
     * Unlike the ERV variant, the response topic is subscribed again even when the device is
     * already actionDevice.
     */
    public synchronized void setActionDevice(SensorDevice device) {
        String serialNumber = device.serialNumber;
        if (serialNumber == null || serialNumber.equals(""))
            return;

        if (actionDevice != null) {
            if (!serialNumber.equals(actionDevice.serialNumber)) {
                releaseActionDevice(actionDevice);
            }
        }

        if (mqttClient.client.isConnected()) {
            String[] topic = {"unonextw/" + serialNumber + "/actionResponse/" + mqttClient.client.getClientId()};
            mqttClient.subscribe(topic);
        }
        actionDevice = device;

    }

    /**
     * Callbacks are made while the service monitor is held, so a listener that calls synchronized
     * service methods re-enters the same lock.
     */
    public interface DeviceListener {

        /**
         * Called with the parsed content of a non-reply action response.
         */
        void onActionResponse(SensorDevice device, SensorDevice.HistoryData historyData);

        /**
         * Called when a nextData status message has been applied to the device.
         */
        void onDeviceDataUpdated(SensorDevice device);

        /**
         * Called when a reply to a command with the given message id arrives.
         */
        void onActionReply(SensorDevice device, int msgId, int actionRet);

        /**
         * Called with the raw ERV data message of the active ERV device.
         */
        void onErvDataReceived(SensorDevice device, String data);

    }

}
