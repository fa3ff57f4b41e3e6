/*
 * Holds the live state of one Bluetooth LE device and turns its little-endian notification frames,
 * and JSON status text received over MQTT, into public fields. Each binary handler reads a
 * message-type byte and a message-id byte, checks a minimum frame length, and fills fields in a
 * fixed byte order. It then calls the matching DeviceListener method while holding the object's
 * lock. Sensor readings and version changes are written through DeviceDatabase while monitoring is
 * true, channel counts whenever they change, and several flags go into default preferences keyed
 * by serial number. Model checks such as isLite read serialNumber and model, so they only become
 * reliable after a device-info frame has been parsed.
 */
package app.ble.scan;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.cynorix.isd.uno_next.DeviceActivity;

import app.device.CommonUtils;
import app.device.list.CalibrationData;
import app.mesh.ble.MeshHelper;
import app.device.settings.RemoteLogger;
import app.util.StrBuilder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two instances are equal when their Bluetooth devices report the same address. Parcelling carries
 * only the device, scan result, name and RSSI, so every other field returns to its default on the
 * receiving side.
 */
public class SensorDevice implements Parcelable {
   /**
    * These four breakpoint tables are filled in the static block below, and each holds three
    * ascending values. Nothing in this class reads them or the three tables declared further down.
    */
   public static final float[] CO2_LEVELS;
   public static final float[] PM10_LEVELS;
   public static final float[] PM25_LEVELS;
   public static final float[] TVOC_LEVELS;
   /**
    * Class.toString() yields the text "class " followed by the fully qualified name, so log
    * filters must match that form.
    */
   public String logTag = SensorDevice.class.toString();
   public ScanResult scanResult;
   public BluetoothDevice bluetoothDevice;
   public int rssi;
   public String deviceName;
   public String serialNumber;
   public byte sensorMask;
   public boolean paired;
   public boolean dataReceived;
   /**
    * Both are wall-clock milliseconds. Every successful parseSensorData sets them to the same
    * instant, and lastMessageTime is what gets stored, divided by 1000, in the database row.
    */
   public long lastDataTime;
   public long lastMessageTime;
   public long lastRequestTime;
   public long lastResponseTime;
   public float temperature;
   public float humidity;
   public float tvoc;
   public int co2;
   public int pm25;
   public int pm10;
   public float o3;
   public float hcho;
   public int lux;
   public int co;
   public int aqi;
   public int pm1Value;
   public int sensorCount;
   public boolean lowLight;
   /**
    * Compared against lastMessageTime in isDataFresh. Nothing in this class assigns it, so it
    * stays 0 unless a caller sets it, and at 0 any received data counts as live.
    */
   public long lastSeenMillis;
   public int firmwareVersion;
   public int wifiVersion;
   public int sensorVersion;
   public int messageCount;
   public DeviceDatabase deviceStore;
   public BluetoothGattCharacteristic writeCharacteristic;
   public BluetoothGattCharacteristic notifyCharacteristic;
   public BluetoothGatt gatt;
   public boolean infoReceived;
   public int maxSpeedLevel;
   public short lightDefaultStatus;
   public short deviceDefaultStatus;
   public boolean lightOn;
   /**
    * Bit set of sensors the device reports as present, tested with hasAvailableSensor. It starts
    * at 19 in every constructor and is overwritten from bytes 45 and 46 of a long sensor-data
    * frame. It becomes -1, every bit set, when a frame is too short to carry it.
    */
   public short availableSensorMask;
   public CalibrationData calibration;
   public String model;
   public boolean monitoring;
   public ArrayList<DeviceListener> listeners;
   public boolean hasErvModel;
   public int ervModelId;
   public boolean ervFlag;
   public boolean modeOn;
   public boolean unitOn;
   public int ctlMode;
   public int fanSpeed;
   public boolean raReady;
   public boolean mqttConnected;
   public boolean wifiConnected;
   public int wifiStatus;
   public int airPressure;
   public int uvLed;
   public boolean esunHasStatus;
   public int esunVersion;
   public int filterHours;
   public int uvHours;
   public int filterStatus;
   public int ervState;
   public boolean filterEnabled;
   public String wifiSsid;
   public int wifiRssi;
   public String brokerUrl;
   public int brokerPort;
   public boolean brokerFlat;
   /**
    * Rebuilt by parseScheduleJson, which clears it first and then appends one UnoSchedule per row
    * of the "S" array.
    */
   public ArrayList<UnoSchedule> scheduleList;
   public int countdownMinutes;
   /**
    * FanController objects keyed by slot id, a frame byte masked to 0..255. Entries persist across
    * frames so a controller keeps its state. Both channel parsers add the slots that are connected
    * and remove the slots that are not reported online.
    */
   public HashMap<Integer, FanController> sensorChannels;
   /**
    * Subset of sensorChannels whose 12-bit speed field is nonzero in the latest channel update; it
    * is cleared and refilled on every such update.
    */
   public List<FanController> activeChannels;
   public SensorDevice.ErvThreshold ervThreshold;
   /**
    * Bit tested against deviceDefaultStatus by isErvOn and getStatusDescription for Lite devices.
    * 16 selects bit 4, and nothing in this class changes it.
    */
   public int statusMask;
   /**
    * Latest parsed MQTT status. It starts null and is not assigned in this class;
    * parseMqttErvStatus copies its esun fields only when it is non-null.
    */
   public MqttStatus mqttStatus;
   /**
    * parseWifiStatus stores the frame reference here before any length check, so even a rejected
    * short frame is kept.
    */
   public byte[] lastRawMessage;
   /**
    * Six bytes filled from offsets 40..45 of a device-info frame of at least 46 bytes and zeroed
    * otherwise; hasWifiMac records which case applied.
    */
   public byte[] wifiMac;
   public boolean hasWifiMac;
   public SensorDevice.ErvStatus ervStatus;

   /**
    * Three more ascending breakpoint tables, initialised inline rather than in the static block.
    * Like the tables above, the arrays are final but their elements are not, so a write into one
    * is seen by every reader.
    */
   public static final float[] HCHO_LEVELS = new float[]{0.064F, 0.08F, 0.32F};
   public static final float[] CO_LEVELS = new float[]{0.448F, 0.56F, 2.24F};
   public static final float[] O3_LEVELS = new float[]{0.048F, 0.06F, 0.24F};

   static {
      CO2_LEVELS = new float[]{800.0F, 1000.0F, 4000.0F};
      PM25_LEVELS = new float[]{28.0F, 35.0F, 140.0F};
      PM10_LEVELS = new float[]{60.0F, 75.0F, 300.0F};
      TVOC_LEVELS = new float[]{7.2F, 9.0F, 36.0F};
   }

   /**
    * Builds a device from a fresh scan hit. Address, RSSI and the ScanResult come from the scan,
    * while name, serial number and sensor mask stay null or zero until a device-info frame
    * arrives. scanResult must be non-null because getDevice and getRssi are called on it.
    */
   public SensorDevice(ScanResult scanResult, DeviceDatabase deviceStore) {
      // The same block of defaults opens all four constructors. A default changed here must be
      // changed in the other three as well, or instances built by different paths will disagree.
      this.lastRequestTime = 0L;
      this.lastResponseTime = 0L;
      this.messageCount = 0;
      this.infoReceived = false;
      this.wifiMac = new byte[]{0, 0, 0, 0, 0, 0};
      this.deviceDefaultStatus = 0;
      this.lightDefaultStatus = 0;
      this.availableSensorMask = 19;
      this.calibration = new CalibrationData();
      this.monitoring = false;
      this.listeners = new ArrayList<DeviceListener>();
      this.ervFlag = false;
      this.esunVersion = 0;
      this.esunHasStatus = false;
      // -1 marks an unknown ervState; parseSensorData sets it back to -1 for frames under 44
      // bytes.
      this.ervState = -1;
      this.filterEnabled = false;
      this.wifiConnected = false;
      this.mqttConnected = false;
      this.wifiStatus = 0;
      this.wifiSsid = null;
      // -999 is the value every path in this class uses for a Wi-Fi RSSI with Wi-Fi down;
      // getWifiRssi returns null instead of it.
      this.wifiRssi = -999;
      this.brokerUrl = "";
      this.brokerPort = 0;
      this.brokerFlat = true;
      this.scheduleList = new ArrayList<UnoSchedule>();
      this.countdownMinutes = 0;
      this.sensorChannels = new HashMap<Integer, FanController>();
      this.activeChannels = new ArrayList<FanController>();
      this.ervThreshold = new ErvThreshold();
      this.statusMask = 16;
      this.mqttStatus = null;
      this.scanResult = scanResult;
      this.bluetoothDevice = scanResult.getDevice();
      scanResult.getScanRecord();
      this.rssi = scanResult.getRssi();
      this.dataReceived = false;
      this.paired = false;
      // The chained assignment stamps both times with the creation instant, so a new scan entry
      // starts out looking recently heard from, even though dataReceived is false.
      this.lastMessageTime = this.lastDataTime = System.currentTimeMillis();
      this.deviceStore = deviceStore;
   }

   /**
    * No DeviceDatabase arrives through a parcel, so calls that persist will fail on such an instance
    * until one is set.
    */
   public SensorDevice(Parcel in) {
      this.lastRequestTime = 0L;
      this.lastResponseTime = 0L;
      this.messageCount = 0;
      this.infoReceived = false;
      this.wifiMac = new byte[]{0, 0, 0, 0, 0, 0};
      this.deviceDefaultStatus = 0;
      this.lightDefaultStatus = 0;
      this.availableSensorMask = 19;
      this.calibration = new CalibrationData();
      this.monitoring = false;
      this.listeners = new ArrayList<DeviceListener>();
      this.ervFlag = false;
      this.esunVersion = 0;
      this.esunHasStatus = false;
      this.ervState = -1;
      this.filterEnabled = false;
      this.wifiConnected = false;
      this.mqttConnected = false;
      this.wifiStatus = 0;
      this.wifiSsid = null;
      this.wifiRssi = -999;
      this.brokerUrl = "";
      this.brokerPort = 0;
      this.brokerFlat = true;
      this.scheduleList = new ArrayList<UnoSchedule>();
      this.countdownMinutes = 0;
      this.sensorChannels = new HashMap<Integer, FanController>();
      this.activeChannels = new ArrayList<FanController>();
      this.ervThreshold = new ErvThreshold();
      this.statusMask = 16;
      this.mqttStatus = null;
      // Fields are read in exactly the order writeToParcel writes them: device, scan result, name,
      // RSSI. Changing one side without the other shifts every field that follows.
      this.bluetoothDevice = (BluetoothDevice)in.readParcelable(BluetoothDevice.class.getClassLoader());
      this.scanResult = (ScanResult)in.readParcelable(ScanResult.class.getClassLoader());
      this.deviceName = in.readString();
      this.rssi = in.readInt();
   }

   /**
    * Builds a device known only by name. The name is also used as the serial number, so isLite and
    * the per-serial preference keys see that name until a device-info frame with a serial replaces
    * it.
    */
   public SensorDevice(BluetoothDevice bluetoothDevice, String name, DeviceDatabase deviceStore) {
      this.lastRequestTime = 0L;
      this.lastResponseTime = 0L;
      this.messageCount = 0;
      this.infoReceived = false;
      this.wifiMac = new byte[]{0, 0, 0, 0, 0, 0};
      this.deviceDefaultStatus = 0;
      this.lightDefaultStatus = 0;
      this.availableSensorMask = 19;
      this.calibration = new CalibrationData();
      this.monitoring = false;
      this.listeners = new ArrayList<DeviceListener>();
      this.ervFlag = false;
      this.esunVersion = 0;
      this.esunHasStatus = false;
      this.ervState = -1;
      this.filterEnabled = false;
      this.wifiConnected = false;
      this.mqttConnected = false;
      this.wifiStatus = 0;
      this.wifiSsid = null;
      this.wifiRssi = -999;
      this.brokerUrl = "";
      this.brokerPort = 0;
      this.brokerFlat = true;
      this.scheduleList = new ArrayList<UnoSchedule>();
      this.countdownMinutes = 0;
      this.sensorChannels = new HashMap<Integer, FanController>();
      this.activeChannels = new ArrayList<FanController>();
      this.ervThreshold = new ErvThreshold();
      this.statusMask = 16;
      this.mqttStatus = null;
      this.bluetoothDevice = bluetoothDevice;
      this.deviceName = name;
      this.serialNumber = name;
      this.deviceStore = deviceStore;
   }

   /**
    * Restores a device from stored database values. lastDataTime is set to 0 while lastMessageTime
    * takes the stored update time, and sensorCount and lowLight come from the stored values passed
    * in.
    */
   public SensorDevice(BluetoothDevice bluetoothDevice, DeviceDatabase deviceStore, String serialNumber, byte sensorMask, String deviceName, long databaseUpdateTime, int rssi, boolean databaseDataReceived, float databaseTemperature, float databaseHumidity, int databaseCo2, float databaseTvoc, int databasePm25, int databasePm10, float databaseHcho, int databaseLux, int databaseCo, float databaseO3, int databaseAqi, int databaseSensorCount, boolean databaseLowLight, int databaseFirmwareVersion, int databaseSensorVersion, int databaseWifiVersion) {
      this.lastRequestTime = 0L;
      this.lastResponseTime = 0L;
      this.messageCount = 0;
      this.infoReceived = false;
      this.wifiMac = new byte[]{0, 0, 0, 0, 0, 0};
      this.deviceDefaultStatus = 0;
      this.lightDefaultStatus = 0;
      this.availableSensorMask = 19;
      this.calibration = new CalibrationData();
      this.monitoring = false;
      this.listeners = new ArrayList<DeviceListener>();
      this.ervFlag = false;
      this.esunVersion = 0;
      this.esunHasStatus = false;
      this.ervState = -1;
      this.filterEnabled = false;
      this.wifiConnected = false;
      this.mqttConnected = false;
      this.wifiStatus = 0;
      this.wifiSsid = null;
      this.wifiRssi = -999;
      this.brokerUrl = "";
      this.brokerPort = 0;
      this.brokerFlat = true;
      this.scheduleList = new ArrayList<UnoSchedule>();
      this.countdownMinutes = 0;
      this.sensorChannels = new HashMap<Integer, FanController>();
      this.activeChannels = new ArrayList<FanController>();
      this.ervThreshold = new ErvThreshold();
      this.statusMask = 16;
      this.mqttStatus = null;
      this.bluetoothDevice = bluetoothDevice;
      this.deviceName = deviceName;
      this.serialNumber = serialNumber;
      this.sensorMask = sensorMask;
      this.lastDataTime = 0L;
      this.lastMessageTime = databaseUpdateTime;
      this.rssi = rssi;
      this.dataReceived = databaseDataReceived;
      this.temperature = databaseTemperature;
      this.humidity = databaseHumidity;
      this.co2 = databaseCo2;
      this.tvoc = databaseTvoc;
      this.pm25 = databasePm25;
      this.aqi = databaseAqi;
      this.pm10 = databasePm10;
      this.hcho = databaseHcho;
      this.lux = databaseLux;
      this.co = databaseCo;
      this.o3 = databaseO3;
      this.sensorCount = databaseSensorCount;
      this.lowLight = databaseLowLight;
      this.firmwareVersion = databaseFirmwareVersion;
      this.sensorVersion = databaseSensorVersion;
      this.wifiVersion = databaseWifiVersion;
      this.deviceStore = deviceStore;
      // Same firmware rule as updateDeviceInfo but without the ervModelId check, since no model id
      // is passed in. Firmware 516 or newer gives flag 6, anything older gives 0.
      if(this.firmwareVersion >= 516) {
         this.ervThreshold.ervModelFlag = 6;
      }else{
         this.ervThreshold.ervModelFlag = 0;
      }

      // Restores the last PM1 value that setPm1 saved under a key built from the serial number; a
      // null serial skips the preference lookup and uses 0.
      this.pm1Value = serialNumber!=null? CommonUtils.getDefaultIntPref(StrBuilder.newBuilder("KEY_LAST_PM1_").append(this.serialNumber).toString(), 0):0;
   }

   /**
    * A Lite device qualifies from version 0.3.01, and any other device falls through to
    * supportsErvV3, which needs a non-Lite device at 0.3.13 or later. For example, a Lite unit
    * below 0.3.01 reaches supportsErvV3, whose isNotLite check is false, so the result is false.
    */
   public boolean supportsErvControl() {
      return isLite() && this.firmwareVersion >= CommonUtils.parseVersion("0.3.01")?true:supportsErvV3();
   }

   public boolean supportsErvV3() {
      return isNotLite() && this.firmwareVersion >= CommonUtils.parseVersion("0.3.13");
   }

   /**
    * Versions compare as the integers produced by CommonUtils.parseVersion, so firmwareVersion
    * must use that same encoding. At 0, the value before any device-info frame, every version
    * check fails.
    */
   public boolean supportsNewProtocol() {
      return this.firmwareVersion >= CommonUtils.parseVersion("0.3.08");
   }

   /**
    * Throws NullPointerException when bluetoothDevice is null. handleStartResponse and every
    * database write use this address, and equals compares the same value.
    */
   public String getAddress() {
      return this.bluetoothDevice.getAddress();
   }

   public BluetoothDevice getDevice() {
      return this.bluetoothDevice;
   }

   /**
    * Registers a listener for this device's replies; null and duplicate listeners are ignored.
    */
   public synchronized void addListener(DeviceListener listener) {
      // Synchronised on the device, the same monitor that every notify loop holds, so a
      // registration from another thread waits until the current round of callbacks finishes.
      if (listener != null && this.listeners.indexOf(listener) < 0) {
         this.listeners.add(listener);
      }
   }

   public synchronized void removeListener(DeviceListener listener) {
      this.listeners.remove(listener);
   }

   /**
    * True once a device-info frame carried a sensor version; short frames leave it at 0.
    */
   public boolean hasSensorInfo() {
      return this.sensorVersion != 0;
   }

   /**
    * Required by the Parcelable contract. createFromParcel delegates to the Parcel constructor, so
    * it rebuilds only the four fields that writeToParcel writes.
    */
   public static final Creator<SensorDevice> CREATOR = new Creator<SensorDevice>() {
      public SensorDevice createFromParcel(Parcel in) {
         return new SensorDevice(in);
      }

      public SensorDevice[] newArray(int size) {
         return new SensorDevice[size];
      }
   };

   public int describeContents() {
      return 0;
   }

   /**
    * Writes only device, scan result, name and RSSI. Sensor readings, versions, channels and
    * listeners are not carried, and the order here must match the Parcel constructor.
    */
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeParcelable(this.bluetoothDevice, flags);
      dest.writeParcelable(this.scanResult, flags);
      dest.writeString(this.deviceName);
      dest.writeInt(this.rssi);
   }

   /**
    * Calls onStateChanged on every registered listener in registration order, holding the device
    * lock for the whole round.
    */
   public final synchronized void notifyStateChanged(byte success) {
      int i = 0;

      for(int N = this.listeners.size(); i < N; ++i) {
         ((DeviceListener)this.listeners.get(i)).onStateChanged(this, success);
      }

   }

   /**
    * For each listener in turn, copies the port, URL and flat flag into the broker fields, then
    * calls onMqttBrokerChanged with the device's result byte.
    */
   public final synchronized void notifyMqttBroker(byte success, short port, String url, boolean flat) {
      int
              i = 0;

      for(int N = this.listeners.size(); i < N; ++i) {
         DeviceListener listener = (DeviceListener)this.listeners.get(i);
         Log.i(this.logTag, "Update MQTT broker for Debug View:"+url+":"+port+" flat="+flat);
         this.brokerPort = port;
         this.brokerUrl = url;
         this.brokerFlat = flat;
         listener.onMqttBrokerChanged(this, success, port, url, flat);
      }

   }

   /**
    * Bytes 3 and 4 are added as signed values, and the filter counts as enabled when the sum is
    * nonzero: 0 and 1 give true, 0 and 0 give false. A null or shorter frame leaves filterEnabled
    * unchanged, though the value is still logged.
    */
   public void parseFilterEnable(byte[] result ){
      if(result == null){
         return;
      }
      if (result.length >= 5) {
         this.filterEnabled = (result[3] + result[4] != 0);

      }

      Log.e(this.logTag,"Set Filter enable="+this.filterEnabled);
   }

   /**
    * Marks the cached threshold stale; parseErvThreshold sets valid back to true when the next
    * threshold frame is parsed.
    */
   public void clearErvThresholdValid(){
      this.ervThreshold.valid = false;
   }

   /**
    * Generic reply parser: reads the type, id and result bytes and passes the result to
    * onCommandResponse. Frames under 3 bytes return false without notifying, and a null array
    * throws NullPointerException in ByteBuffer.wrap.
    */
   public boolean handleErvModeResponse(byte[] result) {
      ByteBuffer buf = null;

      buf = ByteBuffer.wrap(result, 0, result.length);
      buf.rewind();
      buf.order(ByteOrder.LITTLE_ENDIAN);
      if (result.length >= 3) {
         byte msgType;
         byte msgId;
         msgType = buf.get();
         Log.d(this.logTag, StrBuilder.newBuilder("msg type:").append(msgType).toString());
         msgId = buf.get();
         Log.d(this.logTag, "msg id:" + msgId);
         byte success = buf.get();
         StrBuilder.logValue("result:", success, this.logTag);
         synchronized(this) {
            int i = 0;

            for(int N = this.listeners.size(); i < N; ++i) {
               DeviceListener listener = (DeviceListener)this.listeners.get(i);
               listener.onCommandResponse(this, success);
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Reply to a start request. A result byte of 1 writes a device row through deviceStore and
    * turns monitoring on, after which sensor frames are persisted; any other result only notifies.
    * onStateChanged always fires, with -1 reported for a frame under 3 bytes.
    */
   public boolean handleStartResponse(byte[] result) {
      ByteBuffer buf = null;

      buf = ByteBuffer.wrap(result, 0, result.length);
      buf.rewind();
      buf.order(ByteOrder.LITTLE_ENDIAN);
      if (result.length >= 3) {
         byte msgType;
         byte msgId;
         msgType = buf.get();
         Log.d(this.logTag, StrBuilder.newBuilder("msg type:").append(msgType).toString());
         msgId = buf.get();
         Log.d(this.logTag, StrBuilder.newBuilder("msg id:").append(msgId).toString());
         byte success = buf.get();
         StrBuilder.logValue("result:", success, this.logTag);
         if(success == 1){
            // The last message time goes in as whole seconds and the sensor mask as its unsigned
            // value; for example, mask byte -128 is stored as 128.
            this.deviceStore.insertDevice(this.getAddress(), this.serialNumber, this.sensorMask&0xff, this.deviceName, (int)(this.lastMessageTime/1000), this.rssi, this.dataReceived, this.temperature, this.humidity, this.co2, this.tvoc, this.pm25, this.pm10, this.hcho, this.lux, this.co, this.o3, this.aqi, this.firmwareVersion, this.sensorVersion,this.wifiVersion);
            this.monitoring = true;
         }

         this.notifyStateChanged(success);
         return true;
      } else {
         this.notifyStateChanged((byte)-1);
         return false;
      }
   }

   /**
    * Same three-byte layout as handleErvModeResponse, reported through onAckReceived.
    */
   public boolean handleAckResponse(byte[] result) {
      ByteBuffer buf = null;

      buf = ByteBuffer.wrap(result, 0, result.length);
      buf.rewind();
      buf.order(ByteOrder.LITTLE_ENDIAN);
      if (result.length >= 3) {
         byte msgType;
         byte msgId;
         msgType = buf.get();
         Log.d(this.logTag, StrBuilder.newBuilder("msg type:").append(msgType).toString());
         msgId = buf.get();
         Log.d(this.logTag, "msg id:" + msgId);
         byte success = buf.get();
         StrBuilder.logValue("result:", success, this.logTag);
         synchronized(this) {
            int i = 0;

            for(int N = this.listeners.size(); i < N; ++i) {
               DeviceListener listener = (DeviceListener)this.listeners.get(i);
               listener.onAckReceived(this, success);
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Same layout again, reported through onResultResponse. It returns true once the three header
    * bytes are present, whatever the result value.
    */
   public boolean handleResultMessage(byte[] result) {
      ByteBuffer buf = null;

      buf = ByteBuffer.wrap(result, 0, result.length);
      buf.rewind();
      buf.order(ByteOrder.LITTLE_ENDIAN);
      if (result.length >= 3) {
         byte msgType;
         byte msgId;
         msgType = buf.get();
         Log.d(this.logTag, StrBuilder.newBuilder("msg type:").append(msgType).toString());
         msgId = buf.get();
         Log.d(this.logTag, StrBuilder.newBuilder("msg id:").append(msgId).toString());
         byte success = buf.get();
         StrBuilder.logValue("result:", success, this.logTag);
         synchronized(this) {
            int i = 0;

            for(int N = this.listeners.size(); i < N; ++i) {
               DeviceListener listener = (DeviceListener)this.listeners.get(i);
               listener.onResultResponse(this, success);
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * After the three header bytes come the CO2, PM10 and PM2.5 thresholds as little-endian shorts
    * at offsets 3, 5 and 7, then an optional max speed at 9 when the frame has 11 bytes or more. A
    * 9-byte frame leaves maxSpeed at its previous value.
    */
   public boolean parseErvThreshold(byte[] result) {
      ByteBuffer buf = null;

      buf = ByteBuffer.wrap(result, 0, result.length);
      buf.rewind();
      buf.order(ByteOrder.LITTLE_ENDIAN);
      if (result.length >= 9) {
         byte msgType;
         byte msgId;
         msgType = buf.get();
         Log.d(this.logTag, StrBuilder.newBuilder("msg type:").append(msgType).toString());
         msgId = buf.get();
         Log.d(this.logTag, "msg id:" + msgId);
         byte success = buf.get();
         StrBuilder.logValue("result:", success, this.logTag);
         Log.e(this.logTag,StrBuilder.newBuilder("@@T ERV threshold byte=").append(Arrays.toString(result)).toString());
         // Each threshold is read as a signed short, so values range from -32768 to 32767; bytes
         // E8 03 give 1000.
         this.ervThreshold.co2Threshold = buf.getShort();
         this.ervThreshold.pm10Threshold = buf.getShort();
         this.ervThreshold.pm25Threshold = buf.getShort();
         if(result.length>=11){
            this.ervThreshold.maxSpeed = buf.getShort();
         }
         Log.e(this.logTag,StrBuilder.newBuilder("@@T Get ERV Threshold, co2:").append(this.ervThreshold.co2Threshold).append(",pm10: ").append(this.ervThreshold.pm10Threshold).append(",pm25: ").append(this.ervThreshold.pm25Threshold).append(" maxspeed:").append(this.ervThreshold.maxSpeed).toString());
         // A successful parse forces ervModelFlag to 6 regardless of firmware and sets valid to
         // true before listeners run, so the callbacks read the new values.
         this.ervThreshold.ervModelFlag = 6;
         this.ervThreshold.valid = true;
         synchronized(this) {
            int i = 0;

            for(int N = this.listeners.size(); i < N; ++i) {
               DeviceListener listener = (DeviceListener)this.listeners.get(i);
               listener.onErvThresholdUpdated(this, success);
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Reads calibration values in growing optional blocks: three shorts at offsets 3, 5 and 7 when
    * the frame has 9 bytes, then one more field for each further two bytes, up to 25. Only the
    * first block notifies listeners and sets the return value. The later blocks update the
    * calibration object silently, after the callbacks have already run.
    */
   public boolean parseCalibrationResponse(byte[] result) {
      ByteBuffer buf = null;
      boolean success = false;
      buf = ByteBuffer.wrap(result, 0, result.length);
      buf.rewind();
      buf.order(ByteOrder.LITTLE_ENDIAN);
      Log.e(this.logTag,StrBuilder.newBuilder("Calibration response=").append(Arrays.toString(result)).toString());


      // Frames under 9 bytes skip this block and every later one, since each later threshold is
      // larger, and the method returns false.
      if (result.length >= 9) {
         byte msgType;
         byte msgId;
         byte result_;
         msgType = buf.get();
         Log.d(this.logTag, StrBuilder.newBuilder("msg type:").append(msgType).toString());
         msgId = buf.get();
         Log.d(this.logTag, "msg id:" + msgId);
         result_ = buf.get();
         Log.d(this.logTag, "result:" + result_);
         short co2, temp, humi;
         co2 = buf.getShort();
         temp = buf.getShort();
         humi = buf.getShort();
         this.calibration.co2Offset = co2;
         this.calibration.temperatureOffset = temp;
         this.calibration.deltaTemperature = humi;
         StrBuilder.logValue("calibration co2:", co2, this.logTag);
         StrBuilder.logValue("calibration temp:", temp, this.logTag);
         StrBuilder.logValue("calibration delta_temp:", humi, this.logTag);
         synchronized(this) {
            int i = 0;

            for(int N = this.listeners.size(); i < N; ++i) {
               DeviceListener listener = (DeviceListener)this.listeners.get(i);
               listener.onCalibrationResponse(this, result_, co2, temp, humi);
            }
            success = true;

         }
      }
      // The optional blocks read sequentially from the buffer position, which works only because
      // every smaller block has already been read. Reordering these checks would shift every
      // field.
      if(result.length>= 13){
         this.calibration.co2Asc = buf.getShort();
         // Masking with 0xffff keeps the coefficient unsigned: raw bytes FF FF become 65535
         // instead of -1.
         this.calibration.pmCoefficient = buf.getShort()&0xffff;
         Log.d(this.logTag, StrBuilder.newBuilder("calibration CO2_ASC:").append(this.calibration.co2Asc).toString());
         Log.d(this.logTag, StrBuilder.newBuilder("calibration PM_COEFF:").append(this.calibration.pmCoefficient).toString());


      }

      if(result.length>= 15){
         this.calibration.tvocBaseline = buf.getShort()&0xffff;
         Log.d(this.logTag, StrBuilder.newBuilder("calibration tvoc_baseline:").append(this.calibration.tvocBaseline).toString());

      }

      if(result.length>= 17){
         this.calibration.tvocCoefficient = (short)(buf.getShort()&0xffff);
         Log.d(this.logTag, StrBuilder.newBuilder("calibration tvoc cofef:").append(this.calibration.tvocCoefficient).toString());
      }
      if(result.length>= 19){
         this.calibration.hchoCoefficient = (short)(buf.getShort()&0xffff);
         Log.d(this.logTag, StrBuilder.newBuilder("calibration hcho cofef:").append(this.calibration.hchoCoefficient).toString());
      }
      if(result.length>= 21){
         this.calibration.coDelta = (short) (buf.getShort()&0xffff);
         Log.d(this.logTag, StrBuilder.newBuilder("calibration co delta:").append(this.calibration.coDelta).toString());
      }
      if(result.length>= 23){
         this.calibration.humidityDelta = (short)(buf.getShort()&0xffff);
         Log.d(this.logTag, StrBuilder.newBuilder("calibration humi delta:").append(this.calibration.humidityDelta).toString());
      }
      if(result.length>= 25){
         this.calibration.o3Delta = (short)(buf.getShort()&0xffff);
         Log.d(this.logTag, StrBuilder.newBuilder("calibration o3 delta:").append(this.calibration.o3Delta).toString());
      }


      // True only when the 9-byte block was parsed.
      return success;
   }

   /**
    * Byte 3 is the mode. modeOn is true only for exactly 1, so 2 or -1 both count as off, while
    * the raw byte goes to onModeChanged unchanged.
    */
   public boolean parseModeResponse(byte[] result) {
      ByteBuffer buf = null;

      buf = ByteBuffer.wrap(result, 0, result.length);
      buf.rewind();
      buf.order(ByteOrder.LITTLE_ENDIAN);
      if (result.length >= 4) {
         byte msgType;
         byte msgId;
         byte result_;
         msgType = buf.get();
         Log.d(this.logTag, StrBuilder.newBuilder("msg type:").append(msgType).toString());
         msgId = buf.get();
         Log.d(this.logTag, "msg id:" + msgId);
         result_ = buf.get();
         Log.d(this.logTag, "result:" + result_);
         byte mode;
         mode = buf.get();
         this.modeOn = mode == 1;
         StrBuilder.logValue("mode:", mode, this.logTag);
         synchronized(this) {
            int i = 0;

            for(int N = this.listeners.size(); i < N; ++i) {
               DeviceListener listener = (DeviceListener)this.listeners.get(i);
               listener.onModeChanged(this, result_, mode);
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Same layout as parseModeResponse; byte 3 sets unitOn (true only for 1) and is passed to
    * onUnitChanged.
    */
   public boolean parseUnitResponse(byte[] result) {
      ByteBuffer buf = null;

      buf = ByteBuffer.wrap(result, 0, result.length);
      buf.rewind();
      buf.order(ByteOrder.LITTLE_ENDIAN);
      if (result.length >= 4) {
         byte msgType;
         byte msgId;
         byte result_;
         msgType = buf.get();
         Log.d(this.logTag, StrBuilder.newBuilder("msg type:").append(msgType).toString());
         msgId = buf.get();
         Log.d(this.logTag, "msg id:" + msgId);
         result_ = buf.get();
         Log.d(this.logTag, "result:" + result_);
         byte unit;
         unit = buf.get();
         if(unit == 1){
            this.unitOn = true;
         }else{
            this.unitOn = false;
         }

         StrBuilder.logValue("unit:", unit, this.logTag);
         synchronized(this) {
            int i = 0;

            for(int N = this.listeners.size(); i < N; ++i) {
               DeviceListener listener = (DeviceListener)this.listeners.get(i);
               listener.onUnitChanged(this, result_, unit);
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Firmware-update reply: three header bytes, with the result passed to onDfuResponse. No device
    * field changes.
    */
   public boolean parseWifiDfuResponse(byte[] result) {

      ByteBuffer buf = null;

      buf = ByteBuffer.wrap(result, 0, result.length);
      buf.rewind();
      buf.order(ByteOrder.LITTLE_ENDIAN);
      if (result.length >= 3) {
         byte msgType;
         byte msgId;
         msgType = buf.get();
         Log.d(this.logTag, StrBuilder.newBuilder("msg type:").append(msgType).toString());
         msgId = buf.get();
         Log.d(this.logTag, "msg id:" + msgId);
         byte success = buf.get();
         StrBuilder.logValue("result:", success, this.logTag);
         Log.e(this.logTag, "@@ wifi dfu result:"+success);
         synchronized(this) {
            int i = 0;

            for(int N = this.listeners.size(); i < N; ++i) {
               DeviceListener listener = (DeviceListener)this.listeners.get(i);
               listener.onDfuResponse(this, success);
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Bytes 3-4 and 5-6 replace lightDefaultStatus and deviceDefaultStatus, the two masks that
    * isLightOn, isLowLight, isErvOn and isLiteHasFeature test, so a light reply can change all of
    * those answers.
    */
   public boolean parseLightResponse(byte[] result) {
      ByteBuffer buf = null;

      buf = ByteBuffer.wrap(result, 0, result.length);
      buf.rewind();
      buf.order(ByteOrder.LITTLE_ENDIAN);
      if (result.length >= 7) {
         byte msgType;
         byte msgId;
         byte result_;
         msgType = buf.get();
         Log.d(this.logTag, StrBuilder.newBuilder("msg type:").append(msgType).toString());
         msgId = buf.get();
         Log.d(this.logTag, "msg id:" + msgId);
         result_ = buf.get();
         Log.d(this.logTag, "result:" + result_);
         this.lightDefaultStatus = buf.getShort();
         this.deviceDefaultStatus = buf.getShort();
         Log.d(this.logTag, StrBuilder.newBuilder("light default value:").append(this.lightDefaultStatus).toString());
         Log.d(this.logTag, StrBuilder.newBuilder("light value:").append(this.deviceDefaultStatus).toString());
         Log.i(this.logTag, StrBuilder.newBuilder("light (set light respnose) isLite=").append(this.isLite()).append(" ").append(this.lightDefaultStatus).append("/").append(this.deviceDefaultStatus).toString());
         synchronized(this) {
            int i = 0;

            for(int N = this.listeners.size(); i < N; ++i) {
               DeviceListener listener = (DeviceListener)this.listeners.get(i);
               listener.onLightResponse(this, result_);
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Needs at least 69 bytes: the header, a port short at 3, and a 64-byte C string at offsets 5
    * to 68 for the URL. Byte 69, if present, is the flat-mode flag, true only when it is exactly
    * 1, so a 69-byte frame reports flat mode off.
    */
   public boolean parseMqttBrokerResponse(byte[] result) {
      ByteBuffer buf = null;
      String url;
      short port;
      boolean flat_mode = false;

      buf = ByteBuffer.wrap(result, 0, result.length);
      buf.rewind();
      buf.order(ByteOrder.LITTLE_ENDIAN);
      if (result.length >= 69) {
         byte msgType;
         byte msgId;
         byte result_;

         msgType = buf.get();
         Log.d(this.logTag, StrBuilder.newBuilder("msg type:").append(msgType).toString());
         msgId = buf.get();
         Log.d(this.logTag, "msg id:" + msgId);
         result_ = buf.get();
         Log.d(this.logTag, "result:" + result_);
         port = buf.getShort();
         url = CommonUtils.readCString(result, 5, 64);
         StrBuilder.logValue("setMqttBrokerResponse port:", port, this.logTag);
         Log.d(this.logTag, "setMqttBrokerResponse url:" + url);
         if (result.length >= 70) {
            // The absolute get(69) leaves the buffer position unchanged; nothing is read after it.
            byte flat = buf.get(69);
            StrBuilder.logValue("flat_mode:", flat, this.logTag);
            if (flat == 1) {
               flat_mode = true;
            }
         } else {
            Log.d(this.logTag, "flat_mode not support");
         }

         // This is the only caller of notifyMqttBroker, which copies port, URL and flag into the
         // broker fields while iterating the listeners.
         this.notifyMqttBroker(result_, port, url, flat_mode);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Parses a device-info frame in three optional layers: identity at 34 bytes, version shorts at
    * 40, and the Wi-Fi MAC at 46. It always returns true and always notifies onDeviceInfoUpdated.
    * That holds even for a frame too short for any layer, in which case the versions are reset to
    * 0.
    */
   public synchronized boolean updateDeviceInfo(byte[] result) {
      // Set before any length check, so any frame at all, even an empty one, counts as info
      // received.
      this.infoReceived = true;
      ByteBuffer buf = null;
      Log.e(this.logTag,StrBuilder.newBuilder("@@ Update Device Info(len=").append(result.length).append(")=").append(Arrays.toString(result)).toString());

      buf = ByteBuffer.wrap(result, 0, result.length);
      buf.rewind();
      buf.order(ByteOrder.LITTLE_ENDIAN);
      if (result.length >= 34) {
         byte msgType;
         byte msgId;
         Log.d(this.logTag, "characteristic data: " + result.toString());
         msgType = buf.get();
         Log.d(this.logTag, StrBuilder.newBuilder("msg type:").append(msgType).toString());
         msgId = buf.get();
         Log.d(this.logTag, StrBuilder.newBuilder("msg id:").append(msgId).toString());
         // The model occupies 18 bytes from offset 2 and the serial number 12 bytes from offset
         // 20. Byte 32 is skipped and byte 33 is the sensor mask.
         String model = CommonUtils.readCString(result, 2, 18);
         Log.e(this.logTag,"@@ model = "+model+" byte="+Arrays.toString(result));
         this.model = model;
         String oserialNumber = this.serialNumber;
         // A zero first serial byte yields an empty string. Otherwise all 12 bytes become the
         // serial, trailing zero bytes included, decoded with the platform default charset.
         if(result[20]==0)
            this.serialNumber = "";
         else
            this.serialNumber = new String(result, 20, 12);
         // keep the previously known serial number when the device reports none
         if(oserialNumber!=null && oserialNumber.length()> 0 && this.serialNumber.length() == 0)
            this.serialNumber = oserialNumber;
         // With a serial known, the Lite Wi-Fi flag is cached under it, and address and serial are
         // saved as preferences pointing at each other so either can be looked up from the other.
         // The model is also cached per serial.
         String sn = this.serialNumber;
         if(sn!=null && sn.length()> 0){
            this.saveLiteWifiFlag();

            CommonUtils.saveStringPref(bluetoothDevice.getAddress(), this.serialNumber);
            CommonUtils.saveStringPref(this.serialNumber, bluetoothDevice.getAddress());

            if(sn!=null && model!=null){
               CommonUtils.saveStringPref("SN_MODEL_PREFIX_"+sn, model);
            }
         }
         // A zero mask is logged and ignored, which keeps the mask from an earlier frame or the
         // database.
         byte mask = result[33];
         Log.e(this.logTag,"@@ sensor_mask = "+mask);
         if (mask == 0 || this.serialNumber == "") {

            Log.e(this.logTag, "Error No Sernsor Mask or SN");
         }

         if (mask != 0) {
            this.sensorMask = mask;
         }
      }

      // Firmware, Wi-Fi and sensor versions sit at offsets 34, 36 and 38. The row is rewritten
      // only when one of them differs and monitoring is on, so repeated identical frames cause no
      // database writes.
      if (result.length >= 40) {
         buf.position(34);

         short fw = buf.getShort();
         short wifi = buf.getShort();
         short sensor = buf.getShort();
         if(fw != this.firmwareVersion || wifi != this.wifiVersion || sensor != this.sensorVersion){
            this.sensorVersion = sensor;
            this.wifiVersion = wifi;
            this.firmwareVersion = fw;
            if(this.monitoring){
               this.deviceStore.updateDevice(this.getAddress(), this.deviceName, (int)(this.lastMessageTime/1000), this.rssi, this.dataReceived, this.temperature, this.humidity, this.co2, this.tvoc, this.pm25, this.pm10, this.hcho, this.lux, this.co, this.o3, this.aqi, this.firmwareVersion, this.sensorVersion,this.wifiVersion);
            }

         }
         // Firmware 516 or newer gives flag 6 unless ervModelId is 5. ervModelId comes from the
         // last long sensor-data frame, so the order in which the two frames arrive matters; for
         // example, firmware 520 with model id 5 gives 0.
         if(this.firmwareVersion >= 516 && this.ervModelId != 5)
            this.ervThreshold.ervModelFlag = 6;
         else
            this.ervThreshold.ervModelFlag = 0;

         Log.d(this.logTag, "fw ver: " + this.firmwareVersion + ", " + CommonUtils.formatVersion(this.firmwareVersion));
         Log.d(this.logTag, "wifi ver: " + this.wifiVersion + ", " + CommonUtils.formatVersion(this.wifiVersion));
         Log.d(this.logTag, "sensor ver: " + this.sensorVersion + ", " + CommonUtils.formatVersion(this.sensorVersion));
      } else {
         Log.d(this.logTag, "updateDeviceInfo: No version info");
         // A frame under 40 bytes resets all three versions to 0, which makes hasSensorInfo false
         // and every version check fail. It then returns early, so the MAC block below never runs.
         this.firmwareVersion = 0;
         this.wifiVersion = 0;
         this.sensorVersion = 0;
         this.ervThreshold.ervModelFlag = 0;
         this.notifyListenersUpdated();
         return true;

      }

      // The MAC follows the versions at offsets 40 to 45, and the three getShort calls have
      // already left the buffer positioned there.
      if (result.length >= 46) {
         for (int i=0; i<6; i++) {
            wifiMac[i] = buf.get();
         }
         this.hasWifiMac = true;
      }
      else {
         Log.d(this.logTag, "updateDeviceInfo: No Wifi Mac info");
         Arrays.fill(wifiMac, (byte) 0);
         this.hasWifiMac = false;
         this.notifyListenersUpdated();
         return true;
      }

      this.notifyListenersUpdated();
      return true;
   }

   /**
    * Parses a channel-status frame of at least 32 bytes. Bytes 2-5 are per-slot connected flags
    * and 6-9 the slot ids, followed by max speed level, control mode, light flag and fan speed at
    * 10 to 13. Four speed/mode short pairs take 14 to 29, and the ERV flag and state sit at 30 and
    * 31, with frames of 46 bytes adding a status block at 32 to 45. The method rebuilds the
    * channel maps, persists count changes and notifies onSensorChannelsUpdated.
    */
   public synchronized boolean parseSensorChannels(byte[] result) {
      ByteBuffer buf = null;

      buf = ByteBuffer.wrap(result, 0, result.length);
      buf.rewind();
      buf.order(ByteOrder.LITTLE_ENDIAN);
      if (result.length >= 32) {
         byte msgType;
         byte msgId;


         byte[] connected = new byte[4];
         byte[] mask = new byte[4];
         short[] speed = new short[4];
         short[] mode = new short[4];
         boolean online = false;

         Log.d(this.logTag, "characteristic data: " + result.toString());
         msgType = buf.get();
         Log.d(this.logTag, "msg type:" + msgType);
         msgId = buf.get();
         Log.d(this.logTag, "msg id:" + msgId);

         // The slot id bytes follow the four connected bytes, so position j of both arrays
         // describes the same channel.
         for(int i = 0; i < 4; ++i) {
            connected[i] = buf.get();
         }

         for(int i = 0; i < 4; ++i) {
            mask[i] = buf.get();
         }

         // Single bytes widen with sign extension: 0x05 gives 5 and 0xFF gives -1.
         this.maxSpeedLevel = buf.get();
         this.ctlMode = buf.get();
         byte lightOn = buf.get();
         if(lightOn == 0){
            this.lightOn = false;
         }else{
            this.lightOn = true;
         }
         this.fanSpeed = buf.get();

         // Speed and mode alternate per slot, four bytes per slot, starting at offset 14.
         for(int i = 0; i < 4; ++i) {
            speed[i] = buf.getShort();
            mode[i] = buf.getShort();
         }

         byte ervFlagByte = buf.get();
         if(ervFlagByte == 1) {
            this.ervFlag = true;
         } else {
            this.ervFlag = false;
         }

         this.ervState = buf.get();
         // The 14-byte block at 32 carries version, has-status, UV LED, filter status, pressure
         // and two 32-bit counters. When it is absent, esunVersion becomes -1 and esunHasStatus
         // false, while the UV, filter and pressure fields keep their older values.
         if (result.length >= 46) {
            this.esunVersion =  buf.get();
            this.esunHasStatus = (buf.get() == 1);
            this.uvLed = buf.get();
            this.filterStatus = buf.get();
            // Pressure is an unsigned short minus 10000: raw 11013 yields 1013, and raw 0 yields
            // -10000.
            this.airPressure = (int) ((buf.getShort() & 0xFFFFL) - 10000);

            // Each counter is two unsigned little-endian shorts, low word first, combined into a
            // long and divided by 60 with truncation. Low 7230 and high 0 give 7230, so uvHours is
            // 120; low 0 and high 1 give 65536, so uvHours is 1092.
            long uvRaw = (buf.getShort() & 0x0000FFFFL) + ((buf.getShort() & 0x0000FFFFL) << 16);
            this.uvHours = (int) (uvRaw / 60);

            long filterRaw = (buf.getShort() & 0x0000FFFFL) + ((buf.getShort() & 0x0000FFFFL) << 16);
            this.filterHours = (int) (filterRaw / 60);

            Log.d(this.logTag, "@@~ ERV Status: esun ver = " + esunVersion);
            Log.d(this.logTag, "@@~ ERV Status: esun has_stauts = " + esunHasStatus);
            Log.d(this.logTag, "@@~ ERV Status: esun uv_led = " + uvLed);
            Log.d(this.logTag, "@@~ ERV Status: esun filter_status = " + filterStatus);
            Log.d(this.logTag, "@@~ ERV Status: esun air_pressure = " + airPressure);
            Log.d(this.logTag, "@@~ ERV Status: esun uv = " + uvRaw);
            Log.d(this.logTag, "@@~ ERV Status: esun filter = " + filterRaw);
         }else{
            this.esunVersion =  -1;
            this.esunHasStatus = false;
         }

         int j;
         // activeChannels is rebuilt from scratch on each frame. sensorChannels is kept, so
         // FanController objects survive between frames by slot id.
         this.activeChannels.clear();
         boolean hasErv = false;
         boolean lowLight = false;

         for(j = 0; j < 4; ++j) {
            if(connected[j] != 0) {
               // A connected slot reuses the controller already mapped to its id, or creates and
               // maps a new one, so per-slot state in FanController survives between frames.
               FanController channel = this.sensorChannels.get((int)mask[j] & 255);
               if(channel == null) {
                  channel = new FanController(this, (int)mask[j] & 255);
                  this.sensorChannels.put(channel.slot, channel);
               }

               channel.setMaxSpeedLevel(this.maxSpeedLevel);
               // Only the low 12 bits of the speed short form the speed level, and the full mode
               // short goes to parseFlags. A nonzero level both marks the channel active and sets
               // the device's lowLight flag.
               channel.speedLevel = speed[j] & 0xfff;
               if((speed[j] & 4095) != 0) {
                  this.activeChannels.add(channel);
                  lowLight = true;
               }

               channel.parseFlags(mode[j]);
               // speedMode 4 on any connected channel sets hasErvModel.
               if(channel.speedMode == 4) {
                  hasErv = true;
               }
            }
         }

         // drop channels that are no longer reported as online
         Iterator<Integer> keyIterator = this.sensorChannels.keySet().iterator();

         while(true) {
            while(keyIterator.hasNext()) {

               Integer slot = keyIterator.next();
               online = false;

               for(j = 0; j < 4 && !online; ++j) {
                  // A mapped slot survives only if some position carries its id with a connected
                  // byte of exactly 1. A slot id that repeats is kept if any one of its positions
                  // is connected.
                  if(((int)mask[j] & 255) == slot.intValue() && connected[j] == 1) {
                     online = true;
                  }
               }

               if(!online) {
                  keyIterator.remove();
               }
            }

            boolean changed = false;
            // sensorCount is the number of surviving channels, except that zero counts as one when
            // ervModelId is 8. For example, no channels online with model id 8 gives 1, and with
            // model id 4 gives 0.
            j = this.sensorChannels.size();
            if (j == 0) {
               if (this.ervModelId == 8) {
                  j = 1;
               }
            }
            if(j != this.sensorCount) {
               this.sensorCount = j;
               changed = true;
            }

            if(hasErv != this.hasErvModel) {
               this.hasErvModel = hasErv;
            }

            if(lowLight != this.lowLight) {
               this.lowLight = lowLight;
               changed = true;
            }

            // A count or lowLight change updates the ERV row, and inserts one when updateErv
            // returns false. A change in hasErvModel alone is not persisted, and this write does
            // not depend on monitoring.
            if(changed && !this.deviceStore.updateErv(this.getAddress(), this.sensorCount, this.lowLight)) {
               this.deviceStore.insertErv(this.getAddress(), this.sensorCount, this.lowLight);
            }


            // Listeners run only after every field and the database have been updated, so they see
            // the finished state.
            synchronized(this) {
               int size = this.listeners.size();
               for(j = 0; j < size; ++j) {
                  listeners.get(j).onSensorChannelsUpdated(this);
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Parses a sensor-data frame in layers of 38, 44, 45, 51 and 65 bytes. A missing 44-, 45- or
    * 51-byte layer resets its Wi-Fi, ERV, MQTT or mask fields to defaults instead of keeping old
    * values, while a missing 65-byte layer resets only esunVersion and esunHasStatus. The result
    * sets sensorCount and lowLight, is persisted while monitoring, and is announced through
    * onSensorDataReceived.
    */
   public synchronized boolean parseSensorData(byte[] result) {
      Log.e(this.logTag, "@@ Get Sesnor Data(" + result.length + ")=" + Arrays.toString(result));
      ByteBuffer buf = null;

      buf = ByteBuffer.wrap(result, 0, result.length);
      buf.rewind();
      buf.order(ByteOrder.LITTLE_ENDIAN);
      // The header takes bytes 0-1, then eleven shorts from offset 2: temperature, humidity, CO2,
      // CO, PM2.5, AQI, TVOC, HCHO, O3, lux and PM10. PM1 follows at 24, four connected bytes at
      // 26-29 and four speed shorts at 30-37.
      if (result.length >= 38) {
         byte msgType;
         byte msgId;
         Log.d(this.logTag, "characteristic data: " + Arrays.toString(result));
         msgType = buf.get();
         Log.d(this.logTag, "msg type:" + msgType);
         msgId = buf.get();
         Log.d(this.logTag, "msg id:" + msgId);
         // Temperature carries an offset of 4500 and two decimals, so raw 6950 gives (6950 - 4500)
         // / 100 = 24.5. Humidity is in hundredths, so raw 4550 gives 45.5.
         this.temperature = (buf.getShort() - 4500) / 100.0F;
         this.humidity = buf.getShort() / 100.0F;
         this.co2 = buf.getShort();
         this.co = buf.getShort();
         this.pm25 = buf.getShort();
         this.aqi = buf.getShort();
         // TVOC, HCHO and O3 are in thousandths, so raw 250 gives 0.25.
         this.tvoc = buf.getShort() / 1000.0F;
         this.hcho = buf.getShort() / 1000.0F;
         this.o3 = buf.getShort() / 1000.0F;
         this.lux = buf.getShort();
         this.pm10 = buf.getShort();
         // setPm1 also saves the value to preferences under the serial number, which is where the
         // database constructor restores it from.
         this.setPm1(buf.getShort());
         this.dataReceived = true;
         // Both timestamps move together here; isDataFresh compares lastMessageTime against
         // lastSeenMillis.
         this.lastMessageTime = this.lastDataTime = System.currentTimeMillis();
         byte[] connected = new byte[4];
         short[] speed = new short[4];
         int count = 0;
         // sensorCount here comes from the number of nonzero connected bytes, not from the channel
         // map that parseSensorChannels maintains.
         for(int i = 0; i < 4; ++i) {
            connected[i] = buf.get();
            if(connected[i] != 0) {
               count++;
            }
         }
         boolean lowLight = false;
         // lowLight is set when any of the four speed fields has nonzero low 12 bits, whether or
         // not that slot is connected.
         for(int i = 0; i < 4; ++i) {
            speed[i] = buf.getShort();
            if((speed[i] & 0xfff) != 0) {
               lowLight = true;
            }
         }
         boolean changed = false;
         if(lowLight != this.lowLight) {
            this.lowLight = lowLight;
            changed = true;
         }
         // Bytes 38 to 43 are the ready flag, ERV flag, ERV model id, ERV state, Wi-Fi connected
         // flag and Wi-Fi RSSI. The flags count as true only when they are exactly 1.
         if (result.length >= 44) {
            if(buf.get() == 1){
               this.raReady = true;
            }else{
               this.raReady = false;
            }
            Log.d(this.logTag, "@@~ raReady = " + this.raReady);
            if(buf.get() == 1){
               this.ervFlag = true;
            }else{
               this.ervFlag = false;
            }
            this.ervModelId = buf.get();
            Log.e(this.logTag, "@@C read erv_model_id=" + this.ervModelId);
            // The model id just read decides ervModelFlag, using the firmware version from the
            // last device-info frame, and hasErvModel becomes true only for model id 4.
            if(this.firmwareVersion >= 516 && this.ervModelId != 5)
               this.ervThreshold.ervModelFlag = 6;
            else
               this.ervThreshold.ervModelFlag = 0;
            if(this.ervModelId == 4){
               this.hasErvModel = true;
            }else{
               this.hasErvModel = false;
            }
            this.ervState = buf.get();
            // wifiStatus and wifiSsid are cleared on every frame of 44 bytes or more; only
            // parseWifiStatus fills them.
            this.wifiStatus = 0;
            this.wifiSsid = null;
            // When Wi-Fi is down the RSSI byte is still consumed, so the MQTT byte at 44 stays
            // aligned.
            if(buf.get() == 1){
               Log.e("@@", "set wifi statuc conn = true bye Set Sensor Data = length old2");
               this.wifiConnected = true;
               this.wifiRssi = buf.get();
            }else{
               this.wifiConnected = false;
               this.wifiRssi = -999;
               buf.get();
            }
         } else {
            this.wifiConnected = false;
            this.wifiRssi = -999;
            this.wifiStatus = 0;
            this.wifiSsid = null;
            Log.d(this.logTag, "old version, not support wifi conn and erv filter");
            this.hasErvModel = false;
            this.ervModelId = 0;
            this.ervState = -1;
         }
         // MQTT counts as connected only when byte 44 is 1 and Wi-Fi was reported connected in
         // this same frame.
         if (result.length >= 45) {
            byte mqttConn = buf.get();
            if(this.wifiConnected && mqttConn == 1){
               Log.e("@@", "update mqtt connect = true by SetSensorData() old3");
               this.mqttConnected = true;
            }else{
               this.mqttConnected = false;
            }
         } else {
            this.mqttConnected = false;
            Log.d(this.logTag, "old version, not support wifi MQTT conn");
         }
         if (result.length >= 51) {
            // Bytes 45-50 hold the available-sensor mask and the two status masks. A zero
            // available mask is reported through RemoteLogger, and any failure of that report is
            // caught so parsing continues.
            if((this.availableSensorMask = buf.getShort()) == 0){
               try {
                  RemoteLogger.report("GET SENSOR", "Error sensor mask = 0", new Exception(""));
               } catch (Exception e) {
                  Log.e(this.logTag, "Log Report Fail");
               }
            }
            this.lightDefaultStatus = buf.getShort();
            this.deviceDefaultStatus = buf.getShort();
            Log.i(this.logTag, "Update device_default_status:" + this.lightDefaultStatus + "_" + Integer.toBinaryString(this.lightDefaultStatus) + " " + this.serialNumber + " " + this.model);
            Log.i(this.logTag, "Update        default_status:" + this.deviceDefaultStatus + "_" + Integer.toBinaryString(this.deviceDefaultStatus));
            Log.i(this.logTag, "LightOn=" + this.isLightOn() + " LowLight=" + this.isLowLight());
            Log.d(this.logTag, "@@~ available_sensor_mask = " + this.availableSensorMask);
         } else {
            // For frames under 51 bytes the mask becomes -1, so hasAvailableSensor answers true
            // for any nonzero type. Both status masks become 0, which turns isLightOn, isLowLight
            // and isLiteHasFeature false.
            this.availableSensorMask = -1;
            this.lightDefaultStatus = 0;
            this.deviceDefaultStatus = 0;
         }
         if (result.length >= 65) {
            this.esunVersion =  buf.get();
            this.esunHasStatus = (buf.get() == 1);
            this.uvLed = buf.get();
            this.filterStatus = buf.get();
            this.airPressure = (buf.getShort() & 0xffff) - 10000;

            // Same 14-byte block and decoding as in parseSensorChannels, here at offsets 51 to 64.
            // The OR here and the addition there give the same result, because the shifted high
            // word never overlaps the low word.
            long uvRaw = (buf.getShort() & 0x0000FFFFL) | ((buf.getShort() & 0x0000FFFFL) << 16);
            this.uvHours = (int) (uvRaw / 60);

            long filterRaw = (buf.getShort() & 0x0000FFFFL) | ((buf.getShort() & 0x0000FFFFL) << 16);
            this.filterHours = (int) (filterRaw / 60);

            Log.d(this.logTag, "@@~ esun ver = " + esunVersion);
            Log.d(this.logTag, "@@~ esun has_stauts = " + esunHasStatus);
            Log.d(this.logTag, "@@~ esun uv_led = " + uvLed);
            Log.d(this.logTag, "@@~ esun filter_status = " + filterStatus);
            Log.d(this.logTag, "@@~ esun air_pressure = " + airPressure);
            Log.d(this.logTag, "@@~ esun uv = " + uvRaw);
            Log.d(this.logTag, "@@~ esun filter = " + filterRaw);
         } else {
            this.esunVersion =  -1;
            this.esunHasStatus = false;
         }
         // Same rule as for channel frames: no connected slots counts as one when ervModelId is 8.
         if (count == 0 && this.ervModelId == 8) {
            count = 1;
         }
         if(count != this.sensorCount) {
            this.sensorCount = count;
            changed = true;
         }
         // Database writes happen only while monitoring: the ERV row when count or lowLight
         // changed, and the device row on every frame.
         if(this.monitoring){
            if(changed && !this.deviceStore.updateErv(this.getAddress(), this.sensorCount, this.lowLight)) {
               this.deviceStore.insertErv(this.getAddress(), this.sensorCount, this.lowLight);
            }
            this.deviceStore.updateDevice(this.getAddress(), this.deviceName, (int)(this.lastMessageTime/1000), this.rssi, this.dataReceived, this.temperature, this.humidity, this.co2, this.tvoc, this.pm25, this.pm10, this.hcho, this.lux, this.co, this.o3, this.aqi, this.firmwareVersion, this.sensorVersion,this.wifiVersion);
         }
         synchronized(this) {
            int i = 0;

            for(int N = this.listeners.size(); i < N; ++i) {
               DeviceListener listener = (DeviceListener)this.listeners.get(i);
               listener.onSensorDataReceived(this);
            }
         }
         return true;
      } else {
         return false;
      }
   }

   /**
    * Passes a mode command byte to every listener under the device lock; no field changes.
    */
   public void notifyModeCommand(byte command) {
      synchronized(this) {
         synchronized(this) {
            int i = 0;

            for(int N = this.listeners.size(); i < N; ++i) {
               ((DeviceListener)this.listeners.get(i)).onModeCommand(this, command);
            }
         }
      }
   }

   public boolean isNotLite(){
      return !isLite();
   }
   /**
    * A serial of five or more characters whose fifth character is 'L' decides first; otherwise the
    * model string must contain the Lite marker checked below. For example, a serial with 'L' at
    * index 4 is Lite even when model is null.
    */
   public boolean isLite() {
      if(this.serialNumber != null && this.serialNumber.length()>= 5 && this.serialNumber.charAt(4) == 'L'){
         return true;
      }

      if(this.model==null)
         return false;
      return this.model.indexOf("UNO-L") >= 0;


   }
   /**
    * The checks run in priority order. Control mode 1 means on for every device; for Lite devices
    * the statusMask bit of deviceDefaultStatus decides; for other devices any nonzero ervModelId
    * means on.
    */
   public boolean isErvOn(){
      if(this.ctlMode == 1){
         return true;
      }
      if(isLite()){
         return (this.deviceDefaultStatus&this.statusMask) != 0;
      }

      return ervModelId != 0;
   }

   /**
    * True only for the exact Lite Wi-Fi model, with bit 12 (0x1000) set in both status masks.
    */
   public boolean isLowLight(){
      return this.isLiteWifiDevice() && (this.lightDefaultStatus & this.deviceDefaultStatus & 0x1000) != 0;
   }

   /**
    * Follows the same branch order as isErvOn and returns text naming the branch taken, for
    * logging.
    */
   public String getStatusDescription(){
      if(this.ctlMode == 1){
         return StrBuilder.newBuilder("ctrl_mode = ").append(ctlMode).toString();
      }
      if(isLite()){
         if((this.deviceDefaultStatus&this.statusMask) != 0){
            return "lite isDeviceMask & = 0";
         }
         return "erv off";
      }
      return StrBuilder.newBuilder("lite erv Model id = ").append(ervModelId).toString();
   }

   /**
    * Requires isLiteWifi and a model equal, ignoring case, to the one model name checked. A null
    * model gives false even when the preference flag reports Wi-Fi.
    */
   public boolean isLiteWifiDevice(){
      return this.isLiteWifi() && this.model!=null && (this.model.equalsIgnoreCase("UNO-LWD"));
   }

   /**
    * Tests bit 10 (0x400) of deviceDefaultStatus, and only for Lite devices; the mask is 0 until a
    * light reply or a long sensor frame arrives.
    */
   public boolean isLiteHasFeature(){
      if(!isLite())
         return false;
      return (this.deviceDefaultStatus & 0x400)>0;
   }

   /**
    * Without a model, the answer comes from the per-serial preference that saveLiteWifiFlag
    * writes, defaulting to 0. With a model, any model containing the Lite Wi-Fi prefix counts.
    */
   public boolean isLiteWifi(){
      if(this.model == null){
         return this.serialNumber!=null && (CommonUtils.getDefaultIntPref(StrBuilder.newBuilder("IS_LITE_WIFI_BY_SN_PREFIX_").append(this.serialNumber).toString(), 0) == 1);
      }

      return this.model.indexOf("UNO-LW")>=0;
   }

   /**
    * A null serial gives false, a serial containing "Repeater" gives true, and otherwise the Lite
    * check decides.
    */
   public boolean isRepeaterOrLite(){
      String sn = this.serialNumber;
      if(sn == null){
         return false;
      }
      Activity activity = MeshHelper.currentActivity;
      if(sn.contains("Repeater")){
         return true;
      }
      return isLite();
   }

   /**
    * Turns monitoring on and writes the device row, then clears the scan helper's cached device
    * list so that list is built again. Any exception from that clearing, such as a missing helper
    * instance, is only logged.
    */
   public void startMonitoring() {
      this.monitoring = true;
      this.deviceStore.insertDevice(this.getAddress(), this.serialNumber, this.sensorMask&0xff, this.deviceName, (int)(this.lastMessageTime/1000), this.rssi, this.dataReceived, this.temperature, this.humidity, this.co2, this.tvoc, this.pm25, this.pm10, this.hcho, this.lux, this.co, this.o3, this.aqi, this.firmwareVersion, this.sensorVersion,this.wifiVersion);
      try{
         SpeedScanHelper.instance.cachedDevices = null;
      }catch(Exception e){
         Log.d(this.logTag, "clean cached");
      }
   }

   /**
    * Deletes the device's rows from both the device and erv tables under the store's lock, then
    * closes the database handle. Afterwards it turns monitoring off and clears the scan helper
    * cache. deviceStore is used as an SQLiteOpenHelper, so it must be one.
    */
   public void removeFromDatabase() {
      SQLiteOpenHelper helper = this.deviceStore;
      String address = this.getAddress();
      synchronized(helper) {
         SQLiteDatabase db = helper.getWritableDatabase();
         if(db != null) {
            db.delete("device", "address = ?", new String[]{address});
            db.delete("erv", "uno_address = ?", new String[]{address});
            db.close();
         }
      }
      this.monitoring = false;
      try{
         SpeedScanHelper.instance.cachedDevices = null;
      }catch(Exception e){
         Log.d(this.logTag, "clean cached");
      }
   }

   public boolean isPaired() {
      return this.paired;
   }



   /**
    * Caps the max speed level at 5; a negative level passes through unchanged.
    */
   public int getClampedSpeed(){
      return Math.min(5, maxSpeedLevel);
   }

   /**
    * True whenever MQTT is connected; otherwise only non-Lite devices with Wi-Fi connected and
    * firmware below 516 count.
    */
   public boolean isWifiOnlyMode(){
      if(this.mqttConnected){
         return true;
      }

      if( !isLite() && this.wifiConnected && firmwareVersion < 516){
         return true;
      }
      return false;
   }

   /**
    * Returns null while Wi-Fi is down, so callers never see the -999 marker.
    */
   public Integer getWifiRssi(){
      if(this.wifiConnected){
         return this.wifiRssi;
      }
      return null;
   }

   /**
    * Maps a metric id to one bit of sensorMask: 0 uses bit 2, 1 and 2 bit 1, 3 and 4 bit 0, 5 bit
    * 6, 6 bit 5, 7 bit 4, 8 bit 7 and 9 bit 3. Metric 11 uses bit 1, but only on Lite devices, and
    * any other id, including 10, gives false. For example, mask 0x06 enables metrics 0, 1 and 2.
    */
   public boolean isSensorEnabled(int metric) {
      boolean result = false;
      switch(metric) {
         case 0:
            result = (0xff&this.sensorMask & 0xff &4) != 0;
            break;
         case 1:
         case 2:
            result = (0xff&this.sensorMask & 0xff &2) != 0;
            break;
         case 3:
         case 4:
            result = (0xff&this.sensorMask & 0xff &1) != 0;
            break;
         case 5:
            result = (0xff&this.sensorMask & 0xff &0x40) != 0;
            break;
         case 6:
            result = (0xff&this.sensorMask & 0xff &0x20) != 0;
            break;
         case 7:
            result = (0xff&this.sensorMask & 0xff &0x10) != 0;
            break;
         case 8:
            result = (0xff&this.sensorMask & 0xff &0x80) != 0;
            break;
         case 9:
            result = (0xff&this.sensorMask & 0xff &8) != 0;
            break;
         case 11:
            result = this.isLite() && ((0xff&this.sensorMask & 0xff&2) != 0);
            break;
      }

      return result;
   }

   /**
    * The three mask helpers share the device lock. With the default mask 19 (binary 10011), type 2
    * is available and type 4 is not, and removing type 1 leaves 18.
    */
   public synchronized boolean hasAvailableSensor(short type) {
      return (type & this.availableSensorMask) != 0;
   }

   public synchronized void addAvailableSensor(short type) {
      this.availableSensorMask = (short)((type | this.availableSensorMask));
   }

   public synchronized void removeAvailableSensor(short type) {
      this.availableSensorMask = (short)(~type & this.availableSensorMask);
   }

   /**
    * Equality depends only on the Bluetooth address, so a device rebuilt from a scan, a parcel or
    * the database matches an existing entry. Both objects need a non-null bluetoothDevice.
    */
   public boolean equals(Object o) {
      if(!(o instanceof SensorDevice)) {
         return false;
      } else {
         SensorDevice other = (SensorDevice)o;
         return this.bluetoothDevice.getAddress().equals(other.bluetoothDevice.getAddress());
      }
   }

   /**
    * Pairing resets dataReceived and restamps lastDataTime, so isDataFresh reports false until the
    * next sensor frame. Unpairing changes nothing else.
    */
   public void setPaired(boolean paired) {
      this.paired = paired;
      if(paired) {
         this.lastDataTime = System.currentTimeMillis();
         this.dataReceived = false;
      }

   }

   /**
    * Gives false if no data was ever received. Otherwise it is true without ensureLiveValue, and
    * with it the last message must be newer than lastSeenMillis; message time 2000 and seen time
    * 1500 give true.
    */
   public synchronized boolean isDataFresh(boolean ensureLiveValue) {
      return !this.dataReceived?false:!ensureLiveValue || this.lastMessageTime > this.lastSeenMillis;
   }

   /**
    * Writes 1 or 0 under the per-serial key, depending on isLiteWifi. While model is still null,
    * isLiteWifi reads that same key, so the stored value is written back unchanged.
    */
   public final void saveLiteWifiFlag(){
      Log.i(this.logTag, "Set Is Wifi by SN");
      if(this.serialNumber == null){

         return;
      }
      if(this.isLiteWifi()){
         CommonUtils.setDefaultIntPref(StrBuilder.newBuilder("IS_LITE_WIFI_BY_SN_PREFIX_").append(this.serialNumber).toString(), 1);
      }else{
         CommonUtils.setDefaultIntPref(StrBuilder.newBuilder("IS_LITE_WIFI_BY_SN_PREFIX_").append(this.serialNumber).toString(), 0);
      }
   }

   /**
    * The value is always kept in memory; the preference is written only when a serial number
    * exists to key it.
    */
   public void setPm1(int value){
      if(this.serialNumber != null){
         CommonUtils.setDefaultIntPref(StrBuilder.newBuilder("KEY_LAST_PM1_").append(this.serialNumber).toString(), value);
      }
      this.pm1Value = value;
   }

   /**
    * Same reset values as a Wi-Fi status frame reporting Wi-Fi down.
    */
   public synchronized void resetWifiStatus(){
      this.wifiConnected = false;
      this.mqttConnected = false;
      this.wifiStatus = 0;
      this.wifiSsid = null;
      this.wifiRssi = -999;
   }

   /**
    * A Wi-Fi status frame of at least 38 bytes has the connected flag at 2. Only when connected
    * come the RSSI at 3, the status at 4, a 32-byte SSID at 5 to 36 and the MQTT flag at 37. A
    * zero flag clears all Wi-Fi and MQTT fields, and any nonzero flag counts as connected.
    */
   public synchronized boolean parseWifiStatus(byte[] result) {
      this.lastRawMessage = result;
      ByteBuffer buf = null;

      buf = ByteBuffer.wrap(result, 0, result.length);
      buf.rewind();
      buf.order(ByteOrder.LITTLE_ENDIAN);
      if (result.length >= 38) {
         byte msgType;
         byte msgId;
         msgType = buf.get();
         Log.d(this.logTag, StrBuilder.newBuilder("msg type:").append(msgType).toString());
         msgId = buf.get();
         Log.d(this.logTag, StrBuilder.newBuilder("msg id:").append(msgId).toString());
         byte conn = buf.get();
         if (conn == 0){
            this.wifiConnected = false;
            this.wifiRssi  = -999;
            this.wifiStatus = 0;
            this.wifiSsid = null;
            this.mqttConnected = false;
         }else{
            Log.e(this.logTag, " set by wifi setatus by SetWifiStatus[]data");
            this.wifiConnected = true;
            this.wifiRssi = buf.get(); // rssi
            this.wifiStatus = buf.get(); // wifi status
            byte[] bssid = new byte[32]; // ssid
            buf.get(bssid, 0, bssid.length);
            int bssidLength = 0;
            // The SSID ends at the first zero byte or after 32 bytes and is decoded as UTF-8; 32
            // zero bytes give an empty string.
            for (int i = 0; i < bssid.length && bssid[i] != 0; i++) {
               bssidLength++;
            }
            this.wifiSsid = new String(bssid, 0, bssidLength, StandardCharsets.UTF_8);
            Log.d(this.logTag, "SetWifiStatus wifi ssid: " + wifiSsid);
            byte mqttConn = buf.get();
            // Here any nonzero MQTT byte means connected, while parseSensorData counts only 1.
            this.mqttConnected = mqttConn != 0;
         }

         synchronized(this) {
            int i = 0;

            for(int N = this.listeners.size(); i < N; ++i) {
               DeviceListener listener = (DeviceListener)this.listeners.get(i);
               listener.onWifiStatusChanged(this);
            }
         }
         return true;
      } else {
         return false;
      }
   }

   /**
    * Reads the "S" array of rows, each giving three integers for an UnoSchedule, and the countdown
    * from "T"."CD", then broadcasts the raw JSON through the current DeviceActivity. Text that is
    * not a JSON object throws RuntimeException; any later error is swallowed and the method
    * returns true.
    */
   public boolean parseScheduleJson(String json){
      JSONObject jsonObject;
      try {
         jsonObject = new JSONObject(json);
      } catch (JSONException e) {
         throw new RuntimeException(e);
      }
      try {
         // Get the main array (3 groups)
         JSONArray mainArray = jsonObject.getJSONArray("S");
         // Cleared before rebuilding; if a row fails partway through, the list keeps the rows
         // parsed before it and loses the rest.
         this.scheduleList.clear();
         for (int i = 0; i < mainArray.length(); i++) {
            // Get each group's settings array
            JSONArray settingsArray = mainArray.getJSONArray(i);

            // Each row supplies its first three integers, in order, as one UnoSchedule.
            UnoSchedule e = new UnoSchedule(settingsArray.getInt(0), settingsArray.getInt(1), settingsArray.getInt(2));
            scheduleList.add(e);
         }
         for(UnoSchedule e: this.scheduleList){
         }
      } catch (Exception e) {
      }

      // A missing or malformed "T" object leaves countdownMinutes at its previous value.
      try{
         JSONObject planObj = jsonObject.getJSONObject("T");
         this.countdownMinutes = planObj.getInt("CD");
      }catch(Exception exp){
      }


      Intent intent = new Intent("NOTI_UPDATE_SCHEDULE");
      intent.putExtra("raw", json);

      // No broadcast is sent while DeviceActivity.instance is null.
      Activity activity = DeviceActivity.instance;
      if(activity!=null)
         activity.sendBroadcast(intent);

      return true;
   }

   /**
    * Calls onDeviceInfoUpdated on each listener under the device lock; updateDeviceInfo calls it
    * on every return path.
    */
   public final synchronized void notifyListenersUpdated() {
      int i = 0;
      for (int size = this.listeners.size(); i < size; ++i) {
         ((DeviceListener) this.listeners.get(i)).onDeviceInfoUpdated(this);
      }
   }

   /**
    * An inner class, so each status is tied to one device and writes ctlMode and the PM1 value
    * back into it while parsing.
    */
   public class MqttStatus {
      public int aqi = 0;
      public int errorCount = 0;
      public boolean is_error = false;
      public int wifiRssi = -999;
      public ArrayList<Double> environment = new ArrayList<>();
      public ArrayList<Double> realtime = new ArrayList<>();
      public boolean erv_status;
      public int filter_usage;
      public int filter_threshold;
      public int fw_ver1;
      public int fw_ver2;
      public int fw_ver3;
      public int esun_ver;
      public int esun_air_pa;
      public int esun_uv_hr;
      public int esun_uv_led;
      public int esun_filter_hr;
      public int esun_filter_status;
      public boolean has_esun_stat;

      /**
       * Parses one MQTT status JSON object. The sensor, device and wifi objects and the
       * filter_time, filter_threshold, dry_contact and fw_ver keys are required. A missing one
       * ends parsing through the catch blocks, leaving every later field at its default.
       */
      public MqttStatus(String status, long tm){
         fw_ver1 = 0;
         fw_ver2 = 0;
         fw_ver3 = 0;
         JSONArray environment;
         JSONArray realtime;

            try{
               Log.e(logTag, "@@Temp Add:"+status);
               JSONObject topObj = new JSONObject(status);
               JSONObject sensorObj = topObj.getJSONObject("sensor");
               JSONObject deviceObj = topObj.getJSONObject("device");
               JSONObject wifiObj = topObj.getJSONObject("wifi");
               JSONObject esunObj = null;
               try{
                  esunObj = topObj.getJSONObject("esun");
               }catch(JSONException e){
               }

               filter_usage = topObj.getInt("filter_time");
               filter_threshold = topObj.getInt("filter_threshold");
               erv_status = topObj.getInt("dry_contact")==1;
               // fw_ver entries 1 to 3 are copied and entry 0 is skipped, the same positions
               // ErvStatus maps to the Wi-Fi, firmware and sensor versions.
               JSONArray versions = topObj.getJSONArray("fw_ver");
               if(versions != null){
                  fw_ver1 = versions.getInt(1);
                  fw_ver2 = versions.getInt(2);
                  fw_ver3 = versions.getInt(3);
               }
               // Control mode 1 forces erv_status on and starts errorCount at 1 before the error
               // codes are counted.
               if(topObj.has("ctl_mode")){
                  int ctl_mode = topObj.getInt("ctl_mode");
                  SensorDevice.this.ctlMode = ctl_mode;
                  if(ctl_mode == 1){
                     erv_status = true;
                     errorCount = 1;
                  }
               }

               if(sensorObj != null){
                  aqi = sensorObj.getInt("aqi");
                  environment = sensorObj.getJSONArray("environment");
                  realtime = sensorObj.getJSONArray("realtime");


                  // JSON nulls are kept as null entries, so every value keeps its index in
                  // environment and realtime.
                  for(int i = 0;i < environment.length();i++){
                     if(environment.isNull(i)){
                        this.environment.add(null);
                     }else {
                        this.environment.add(environment.getDouble(i));
                     }
                  }
                  for(int i = 0;i < realtime.length();i++){
                     if(realtime.isNull(i)){
                        this.realtime.add(null);
                     }else {
                        this.realtime.add(realtime.getDouble(i));
                     }
                  }
                  //Set PM1
                  if(sensorObj.has("pm1")){
                     // A pm1 key holding null makes getInt throw; that is caught, so the rest of
                     // the status still parses.
                     try {
                           SensorDevice.this.setPm1(sensorObj.getInt("pm1"));
                           Log.i(SensorDevice.this.logTag,"Parse PM1 From MQTT:"+ SensorDevice.this.pm1Value);

                     } catch (Exception exp) {
                        Log.e(SensorDevice.this.logTag, "has key pm1 but it's null?");
                     }

                  }
               }
               if(deviceObj != null){
                  JSONArray err_codes = deviceObj.getJSONArray("err_code");
                  // err_code is read as four flag/code pairs at 0-1, 2-3, 4-5 and 6-7. Each flag
                  // of 1 adds one to errorCount, and a nonzero code beside such a flag sets
                  // is_error. For example, [1,0,1,3,0,0,0,0] gives errorCount 2 and is_error true,
                  // and the array needs eight entries.
                  for(int i=0; i<8; i+=2){
                     if(err_codes.getInt(i)==1){
                        errorCount++;
                        if(err_codes.getInt(i+1)!=0){
                           is_error = true;
                        }
                     }
                  }
               }

               if(wifiObj != null){
                  wifiRssi = wifiObj.getInt("rssi");
               }

               // An esun object with a nonzero version and all five keys sets has_esun_stat and
               // returns at once. A zero version or any missing key falls through to false, and
               // without an esun object esun_ver is -1.
               if(esunObj!=null){
                  this.esun_ver = esunObj.getInt("version");

                  if(this.esun_ver!=0){
                     try{
                        // Pressure uses the same offset of 10000 as the binary frames, so 11013
                        // becomes 1013.
                        this.esun_air_pa = esunObj.getInt("air_pa") - 10000;
                        this.esun_uv_led = esunObj.getInt("uv");
                        this.esun_filter_status = esunObj.getInt("st_filter");
                        this.esun_uv_hr = esunObj.getInt("uv_hr");
                        this.esun_filter_hr = esunObj.getInt("filter_hr");
                        has_esun_stat = true;
                        return;
                     }catch (JSONException exp) {
                     }
                  }
               }else{
                  this.esun_ver = -1;
               }
               has_esun_stat = false;

            }catch (JSONException e){
               Log.e(logTag, "Parse json fail", e);
            }catch (Exception exp){
               Log.e(logTag, "Parse fail", exp);
            }

      }

   }



   /**
    * Wraps HistoryData parsing; the object is returned even when parsing failed, with whatever
    * fields were filled.
    */
   public synchronized SensorDevice.HistoryData parseHistory(String message){
      Log.d("@@~~","Mqtt History Data: \n"+message);
      HistoryData history = new SensorDevice.HistoryData(message);
      return history;
   }

   /**
    * Applies an MQTT ERV status. The status object is stored first, and version changes are
    * applied and persisted. Devices that are not Lite Wi-Fi then stop and return false when
    * firmware is below 526 or Wi-Fi below 270. Otherwise control state, esun values and the
    * channel maps are updated as for a binary channel frame, without notifying listeners.
    */
   public synchronized boolean parseMqttErvStatus(String status){
      ErvStatus erv = new ErvStatus(status);
      ervStatus = erv;
      int firmware = erv.firmwareVersion;
      int wifi = erv.wifiVersion;
      int sensor = erv.sensorVersion;
      if(firmware != this.firmwareVersion || sensor != this.sensorVersion || wifi != this.wifiVersion){
         this.firmwareVersion = firmware;
         this.sensorVersion = sensor;
         this.wifiVersion = wifi;

         if(this.monitoring){
            this.deviceStore.updateDevice(this.getAddress(), this.deviceName, (int)(this.lastMessageTime/1000), this.rssi, this.dataReceived, this.temperature, this.humidity, this.co2, this.tvoc, this.pm25, this.pm10, this.hcho, this.lux, this.co, this.o3, this.aqi, this.firmwareVersion, this.sensorVersion,this.wifiVersion);
         }

         if(this.firmwareVersion >= 516 && erv.modelId != 5) {
            this.ervThreshold.ervModelFlag = 6;
         } else {
            this.ervThreshold.ervModelFlag = 0;
         }
      }

      // For example, a device that is not Lite Wi-Fi with firmware 530 and Wi-Fi version 260
      // returns false here, after its versions were already updated above.
      if(!this.isLiteWifi() && (this.firmwareVersion<526 || this.wifiVersion < 270)){
         return false;
      }

      this.maxSpeedLevel = erv.maxSpeedLevel;
      this.ervModelId = erv.modelId;



      // esun fields are copied only from an already assigned mqttStatus, and the detailed values
      // only when its version is 3 with status present.
      if(mqttStatus!=null){
         esunVersion = mqttStatus.esun_ver;
         esunHasStatus = mqttStatus.has_esun_stat;

         if(esunVersion == 3 && esunHasStatus == true){
            this.filterStatus = mqttStatus.esun_filter_status;
            // UV LED values other than 0 and 1 collapse to 255: 2 becomes 255, while 1 stays 1.
            this.uvLed = mqttStatus.esun_uv_led!=0 && mqttStatus.esun_uv_led!=1?255:mqttStatus.esun_uv_led;
            this.airPressure = mqttStatus.esun_air_pa;
            this.uvHours = mqttStatus.esun_uv_hr;
            this.filterHours = mqttStatus.esun_filter_hr;
         }

         Log.d(logTag, "@@~ ERV MQTT Status: esun ver = " + esunVersion);
         Log.d(logTag, "@@~ ERV MQTT tatus: esun has_stauts = " + esunHasStatus);
         Log.d(logTag, "@@~ ERV MQTT Status: esun uv_led = " + uvLed);
         Log.d(logTag, "@@~ ERV MQTT Status: esun filter_status = " + filterStatus);
         Log.d(logTag, "@@~ ERV MQTT Status: esun air_pressure = " + airPressure);
         Log.d(logTag, "@@~ ERV MQTT Status: esun esun_uv_hr = " + uvHours);
         Log.d(logTag, "@@~ ERV MQTT Status: esun esun_filter_hr = " + filterHours);

      }

      // The flag rule runs again here because the version block above sets it only when a version
      // changed, and the model id may have changed now.
      if(this.firmwareVersion >= 516 && erv.modelId != 5) {
         this.ervThreshold.ervModelFlag = 6;
      }else{
         this.ervThreshold.ervModelFlag = 0;
      }




      // ctl_pwr drives lightOn, and ctl_sp drives both fanSpeed and the logged speed.
      int mode = this.ctlMode = erv.ctlMode;
      int speed = erv.ctlSpeed;
      this.lightOn = erv.ctlPower;
      this.fanSpeed = erv.ctlSpeed;
      Log.d("@@~",
              new StringBuilder().append("Mqtt Erv: mode").append(mode).append(" power:").append(this.lightOn).append(" speed:").append(speed).toString());

      // is_lock and tmp_filter_usage land in ervFlag and ervState.
      this.ervFlag = erv.locked;
      this.ervState = erv.filterUsage;

      this.activeChannels.clear();
      boolean hasErv = false;
      boolean lowLight = false;

      int j;
      for(j = 0; j < 4; ++j) {
         if(erv.onlineFlags[j] != 0) {
            FanController channel = this.sensorChannels.get((int)erv.channelIds[j] & 0xff);
            if(channel == null) {
               channel = new FanController(this, (int)erv.channelIds[j] & 0xff);
               this.sensorChannels.put(channel.slot, channel);
            }

            channel.setMaxSpeedLevel(this.maxSpeedLevel);
            // errorCodes fills the role of the binary frame's speed shorts: its low 12 bits give
            // the speed level and mark the channel active, while channelStatuses feeds parseFlags.
            channel.speedLevel = erv.errorCodes[j] & 0xfff;
            if((erv.errorCodes[j] & 4095) != 0) {
               this.activeChannels.add(channel);
               lowLight = true;
            }

            channel.parseFlags(erv.channelStatuses[j]);
            if(channel.speedMode == 4) {
               hasErv = true;
            }
         }
      }

      // drop channels that are no longer reported as online
      Iterator<Integer> keyIterator = this.sensorChannels.keySet().iterator();

      while(true) {
         while(keyIterator.hasNext()) {

            Integer slot = keyIterator.next();
            boolean online = false;

            for(j = 0; j < 4 && !online; ++j) {
               // Same survival rule as parseSensorChannels: a slot stays only if it has an online
               // flag of exactly 1.
               if(((int)erv.channelIds[j] & 255) == slot.intValue() && erv.onlineFlags[j] == 1) {
                  online = true;
               }
            }

            if(!online) {
               keyIterator.remove();
            }
         }

         boolean changed = false;
         j = this.sensorChannels.size();
         if (j == 0) {
            if (this.ervModelId == 8) {
               j = 1;
            }
         }
         if(j != this.sensorCount) {
            this.sensorCount = j;
            changed = true;
         }

         if(hasErv != this.hasErvModel) {
            this.hasErvModel = hasErv;
         }

         if(lowLight != this.lowLight) {
            this.lowLight = lowLight;
            changed = true;
         }

         // Persists count or lowLight changes without checking monitoring, as parseSensorChannels
         // does.
         if(changed && !this.deviceStore.updateErv(this.getAddress(), this.sensorCount, this.lowLight)) {
            this.deviceStore.insertErv(this.getAddress(), this.sensorCount, this.lowLight);
         }

         return true;
      }
   }

   /**
    * A parsed cloud history response: column names, the raw data rows, and two lists built in step
    * with the rows, holding each row's time and PWR value or null.
    */
   public static class CloudHistory{
      public long startTime;
      public long endTime;
      public ArrayList<String> columns = new ArrayList<>();
      public JSONArray data = null;
      public ArrayList<Long> timestamps = new ArrayList<>();
      public ArrayList<Integer> powerValues = new ArrayList<>();
      public int powerIndex = -1;
      public int timeIndex = -1;
      /**
       * Returns the column names a metric id uses in history data. Temperature has two candidates,
       * and unknown ids, including 10, give null.
       */
      public static String[] getSensorNames(int metric_id){
         String[] names = null;
         switch(metric_id) {
            case 0://co2
               names = new String[]{"CO2"};break;
            case 1://pm2p5
               names = new String[]{"PM2p5"}; break;
            case 2://pm10
               names = new String[]{"PM10"}; break;
            case 3://humid
               names = new String[]{"HUMI"}; break;
            case 4://temp
               names = new String[]{"NTC", "TEMP"}; break;
            case 5://co
               names = new String[]{"CO"};  break;
            case 6://hcho
               names = new String[]{"HCHO"}; break;
            case 7://tvoc
               names = new String[]{"TVOC"}; break;
            case 8://o3
               names = new String[]{"O3"}; break;
            case 9: //lux
               names = new String[]{"LUX"}; break;
            case 11://pm1
               names = new String[]{"PM1"}; break;
         }
         return names;
      }



      /**
       * Reads "payload"."columns" to find the time and PWR column indexes, then walks
       * "payload"."data". The top-level count key must be present but is only checked. Any
       * JSONException outside the per-row blocks stops parsing, with the lists filled so far.
       */
      public CloudHistory(String message, long start_time){
          try {
             JSONObject jsonObject = new JSONObject(message);
             this.startTime = start_time;
             jsonObject.getInt("count");
             jsonObject = jsonObject.getJSONObject("payload");
             JSONArray columnArray = jsonObject.getJSONArray("columns");
             for(int zi=0; zi<columnArray.length(); zi++){
                String column_name = columnArray.getString(zi);
                this.columns.add(column_name);
                // If a column is absent its index stays -1, and every row then records null for
                // it.
                if(column_name.equals("time")){
                   this.timeIndex = zi;
                }else if(column_name.equals("PWR")){
                   this.powerIndex = zi;
                }
             }
             JSONArray rows = this.data = jsonObject.getJSONArray("data");
             int data_length = rows.length();
             for(int i=0; i<data_length; i++){
                JSONArray object = this.data.getJSONArray(i);
                // endTime is the timestamp of the last row that had one; startTime is whatever the
                // caller passed.
                try{
                   long timestamp = object.getLong(timeIndex);
                   this.timestamps.add(timestamp);
                   this.endTime = timestamp;
                } catch (JSONException exp){
                   this.timestamps.add(null);
                } catch (Exception e) {
                   Log.e("@@!","CloudHistoryData Exception", e);
                   this.timestamps.add(null);
                }

                // A failed read adds null, so powerValues and timestamps always hold one entry per
                // parsed row.
                try{
                   int power = object.getInt(powerIndex);
                   this.powerValues.add(power);
                }catch (JSONException exp){
                   this.powerValues.add(null);
                } catch (Exception e) {
                   Log.e("@@!","CloudHistoryData Exception", e);
                   this.powerValues.add(null);
                }
             }
          } catch (JSONException e) {
             e.printStackTrace();
          }


      }

   }

   /**
    * Holds one MQTT history message: param1, a timestamp truncated from the double ts, and the
    * data values with JSON nulls kept as null. param2 must be present but is only checked. A parse
    * error prints a stack trace and leaves the fields partly filled.
    */
   public class HistoryData{
      public String param1;
      public long timestamp;
      public ArrayList<Double> values = new ArrayList<>();

      public HistoryData(String message){
         new ArrayList<>();
         try {
            JSONObject jsonObject = new JSONObject(message);
            param1 = jsonObject.getString("param1");
            jsonObject.getInt("param2");
            timestamp = (long)jsonObject.getDouble("ts");
            JSONArray datas = jsonObject.getJSONArray("data");
            for(int i=0; i<datas.length(); i++){
               if(datas.isNull(i)){
                  this.values.add(null);
               }else {
                  this.values.add(datas.getDouble(i));
               }
            }
            Log.d("@@~", "TS: "+timestamp);

         } catch (JSONException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * A parsed MQTT ERV status read by parseMqttErvStatus. The required keys are read in order, and
    * the first missing one stops the constructor, leaving every later field at its default, for
    * example versions zero and all four online flags zero.
    */
   public static class ErvStatus{
      public int wifiVersion = 0;
      public int firmwareVersion = 0;
      public int sensorVersion = 0;
      public byte[] onlineFlags = new byte[]{0,0,0,0};
      public byte[] channelIds = new byte[]{0,0,0,0};
      public int modelId;
      public int maxSpeedLevel;
      public int ctlMode;
      public boolean ctlPower;
      public int ctlSpeed;
      public boolean locked;
      public int filterUsage;
      public short[] errorCodes = new short[]{0, 0, 0, 0};
      public short[] channelStatuses = new short[]{0,0,0,0};
      public int esunVersion;
      public int airPressure;


      public ErvStatus(String message){
         try {
            Log.d("@@~", "message");
            JSONObject jsnobject = new JSONObject(message);
            // fw_ver position 1 is the Wi-Fi version, 2 the firmware version and 3 the sensor
            // version; position 0 is not read.
            JSONArray versions = jsnobject.getJSONArray("fw_ver");
            if(versions != null){
               this.wifiVersion = versions.getInt(1);
               this.firmwareVersion = versions.getInt(2);
               this.sensorVersion = versions.getInt(3);
            }

            JSONObject jsnobjectesun = null;
            try{
               jsnobjectesun = jsnobject.getJSONObject("esun");
            }catch(JSONException e){
            }

            this.modelId = jsnobject.getInt("model_id");
            this.maxSpeedLevel = jsnobject.getInt("max_sp_lvl");
            this.ctlMode = jsnobject.getInt("ctl_mode");
            this.ctlSpeed = jsnobject.getInt("ctl_sp");
            this.ctlPower = jsnobject.getInt("ctl_pwr")==1;
            this.locked = jsnobject.getInt("is_lock")==1;
            this.filterUsage = jsnobject.getInt("tmp_filter_usage");
            // Each of the four arrays must hold at least four integers. Values are narrowed with
            // casts, so an online value of 257 becomes 1.
            JSONArray online_status = jsnobject.getJSONArray("online");
            if(online_status != null){
               for(int zi=0; zi<4; zi++)
                  this.onlineFlags[zi] = (byte) online_status.getInt(zi);
            }
            JSONArray ids = jsnobject.getJSONArray("ids");
            if(ids != null){
               for(int zi=0; zi<4; zi++)
                  this.channelIds[zi] = (byte) ids.getInt(zi);
            }
            JSONArray err_statuses = jsnobject.getJSONArray("err");
            if(err_statuses != null){
               for(int zi=0; zi<4; zi++)
                  this.errorCodes[zi] = (short) err_statuses.getInt(zi);
            }
            JSONArray statuses = jsnobject.getJSONArray("status");
            if(statuses != null){
               for(int zi=0; zi<4; zi++)
                  this.channelStatuses[zi] = (short) statuses.getInt(zi);
            }
            // esunVersion is -1 without an esun object. With a nonzero version only air_pa is
            // stored, minus 10000; the other four keys are read only so that a missing one ends
            // the constructor early.
            if(jsnobjectesun == null){
               this.esunVersion = -1;

            }else{

               this.esunVersion = jsnobjectesun.getInt("version");
               if(this.esunVersion!=0){
                  try{
                     this.airPressure = jsnobjectesun.getInt("air_pa") - 10000;
                     jsnobjectesun.getInt("uv");
                     jsnobjectesun.getInt("st_filter");
                     jsnobjectesun.getInt("uv_hr");
                     jsnobjectesun.getInt("filter_hr");
                  }catch (JSONException exp) {
                     return;
                  }
               }
            }


         } catch (JSONException e) {
            e.printStackTrace();
         }catch (Exception exp){
            exp.printStackTrace();
         }
      }
   }

   /**
    * Callbacks from SensorDevice. Each one runs with the device's monitor held, so another thread
    * calling a synchronized device method waits until the callback returns.
    */
   public interface DeviceListener {

      void onStateChanged(SensorDevice device, byte result);

      void onAckReceived(SensorDevice device, byte result);

      void onSensorChannelsUpdated(SensorDevice device);

      void onWifiStatusChanged(SensorDevice device);

      void onDeviceInfoUpdated(SensorDevice device);

      void onErvThresholdUpdated(SensorDevice device, byte result);

      void onModeCommand(SensorDevice device, byte command);

      void onUnitChanged(SensorDevice device, byte result, byte unit);

      void onModeChanged(SensorDevice device, byte result, byte mode);

      void onCalibrationResponse(SensorDevice device, byte result, short co2, short temperature, short deltaTemperature);

      void onLightResponse(SensorDevice device, byte result);
      void onDfuResponse(SensorDevice device, byte result);

      void onMqttBrokerChanged(SensorDevice device, byte result, short port, String url, boolean flat);

      void onResultResponse(SensorDevice device, byte result);

      void onCommandResponse(SensorDevice device, byte result);

      void onSensorDataReceived(SensorDevice device);
   }

   /**
    * Threshold values from parseErvThreshold, plus a flag computed in several places from firmware
    * and model id. As an inner class, each threshold belongs to one device.
    */
   public class ErvThreshold {
      public boolean valid;
      public int co2Threshold;//co2
      public int pm25Threshold;//pm25
      public int pm10Threshold;//pm10
      public int maxSpeed;//max_speed
      /**
       * Only ever 6 or 0. It is 6 for firmware 516 or newer when the model id is not 5, and always
       * 6 after a threshold frame; otherwise it is 0.
       */
      public int ervModelFlag;

      public ErvThreshold() {
         this.valid = false;
         co2Threshold = 0;
         pm25Threshold = 0;
         pm10Threshold = 0;
         maxSpeed = 0;
         ervModelFlag = 0;

      }
   }



   /**
    * The light counts as on when a bit is set in both status masks: bits 3, 5 or 6 for Lite
    * devices and bits 11, 13 or 14 for others. For example, both masks at 0x20 give true on a Lite
    * device but false on any other device.
    */
   public boolean isLightOn(){
      if(this.isLite()){
         if((this.lightDefaultStatus & this.deviceDefaultStatus & (1<<5|1<<6|1<<3))!=0){
            return true;
         }
      }else{
         if((this.lightDefaultStatus & this.deviceDefaultStatus &( 1<<14|1<<13|1<<11))!=0){
            return true;
         }
      }
      return false;
   }

}
