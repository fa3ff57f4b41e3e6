/*
 * Describes firmware entries from a downloaded JSON list and decides which of them apply to a
 * SensorDevice. fetchFirmwareList replaces the shared static items list; each entry carries a
 * series, a type code from typeOf and a version window [minVersion, maxVersion). inVersionRange
 * tests the device version that matches the type, and startAutoUpdate uses it to decide whether to
 * open FirmwareUpdateFragment.
 */
package app.device.settings;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ble.scan.SensorDevice;
import app.device.CommonUtils;
import app.util.StrBuilder;

import com.cynorix.isd.uno_next.DeviceActivity;

public class FirmwareItem {
   /**
    * Shared static list that is emptied and rebuilt only when a download returns a body; a failed
    * download leaves it as it was.
    */
   public static ArrayList<FirmwareItem> items = new ArrayList<>();
   public byte[] data;
   public Uri uri;
   /**
    * Stays 0 for entries without a fifth element, so their window starts at 0. maxVersion is
    * exclusive.
    */
   public int minVersion = 0;
   public String series;
   public String note;
   public int maxVersion;
   public int deviceType;

   public FirmwareItem(String series, String maxVersionText, int deviceType, String note) {
      this.series = series;
      this.note = note;
      this.maxVersion = CommonUtils.parseVersion(maxVersionText);
      this.deviceType = deviceType;
   }

   public FirmwareItem(String series, String maxVersionText, int deviceType, String note, String minVersionText) {
      this.series = series;
      this.note = note;
      this.maxVersion = CommonUtils.parseVersion(maxVersionText);
      this.deviceType = deviceType;
      this.minVersion = CommonUtils.parseVersion(minVersionText);
   }

   /**
    * Read and connection errors are logged and leave items unchanged, while JSON errors propagate
    * to the caller.
    */
   public static void fetchFirmwareList() throws JSONException {
      String response;
      try {
         // The system property firmware.list.url points the list at another server (a local one in tests).
         InputStream input = (new URL(System.getProperty("firmware.list.url", "https://ota-files.example/public_files/ota/app/pro.json"))).openStream();
         DataInputStream dataInput = new DataInputStream(input);
         byte[] buffer = new byte[1024];
         ByteArrayOutputStream output = new ByteArrayOutputStream();

         while(true) {
            int read = dataInput.read(buffer);
            // Reads in 1 KB chunks until end of stream and holds the whole body in memory.
            if(read <= 0) {
               break;
            }

            output.write(buffer, 0, read);
         }
         response = new String(output.toByteArray());
      } catch (Exception e) {
         Log.e("FirmwareItem", "Get Fail:" + e.getMessage(), e);
         response = null;
      }

      Log.i("FirmwareItem", "Result=" + response);
      if(response != null) {
         JSONObject root = new JSONObject(response);
         // items is cleared before "list" is read, so a body without that key leaves items empty
         // when the JSONException is thrown.
         items.clear();

         JSONArray list = root.getJSONArray("list");

         for(int index = 0; index < list.length(); ++index) {
            // Each entry is [series, max version, type, note?, min version?]. Elements 0 to 2 are
            // read before the length check, so shorter entries throw, and entries with more than
            // five elements are skipped.
            JSONArray entry = list.getJSONArray(index);
            String series = entry.getString(0);
            String maxVersionText = entry.getString(1);
            String typeText = entry.getString(2);
            if(entry.length() == 3) {
               items.add(new FirmwareItem(series, maxVersionText, typeOf(typeText), ""));
            } else if(entry.length() == 4) {
               String note = entry.getString(3);
               items.add(new FirmwareItem(series, maxVersionText, typeOf(typeText), note));
            } else if(entry.length() == 5) {
               String note = entry.getString(3);
               String minVersionText = entry.getString(4);
               items.add(new FirmwareItem(series, maxVersionText, typeOf(typeText), note, minVersionText));
            }
         }

         Iterator<FirmwareItem> iterator = items.iterator();

         while(iterator.hasNext()) {
            FirmwareItem item = iterator.next();
            Log.d("FirmwareItem", "Load from internet:" + item.toString());
         }

      }
   }

   // Maps a firmware type label to its device type code
   public static int typeOf(String typeText) {
      // Checks run in this order and are case-sensitive: "WIFI_SENSOR" maps to 3, while "sensor"
      // and a label with none of the words map to 0.
      if(typeText.indexOf("WIFI") >= 0) {
         return 3;
      } else if(typeText.indexOf("SENSOR") >= 0) {
         return 1;
      } else {
         return typeText.indexOf("DEVICE") >= 0?2:0;
      }
   }

   /**
    * A lite item rejects a non-lite device, and a next item rejects a lite device; any other
    * series skips these checks. The version for deviceType (1 sensor, 2 firmware, 3 wifi) must
    * then fall within the window, type 0 never matches, and device must be non-null.
    */
   public boolean inVersionRange(SensorDevice device) {
      String message;
      if(this.series.equalsIgnoreCase("lite")) {
         if(!device.isLite()) {
            message = "sn check is not match with item type\'lite\'";
            Log.d("FirmwareItem", message);
            return false;
         }

         // For a WiFi item on a lite WiFi device this returns the WiFi range result directly;
         // other lite items fall through to the type checks.
         if(this.deviceType == 3 && device.isLiteWifi()) {
            int wifiVersion = device.wifiVersion;
            return wifiVersion >= this.minVersion && wifiVersion < this.maxVersion;
         }
      }

      if(!this.series.equalsIgnoreCase("next") || !device.isLite()) {
         int type = this.deviceType;
         if(type == 1) {
            int sensorVersion = device.sensorVersion;
            if(sensorVersion >= this.minVersion && sensorVersion < this.maxVersion) {
               return true;
            }
            // With min 0 and max 5, sensor version 4 passes and 5 fails, while version 0 passes
            // for any window.
            if(sensorVersion == 0) {
               Log.i("FirmwareItem", "get version = 0, check firmware always true for save fail sensor firmware");
               return true;
            }
         } else if(type == 2) {
            int firmwareVersion = device.firmwareVersion;
            if(firmwareVersion >= this.minVersion && firmwareVersion < this.maxVersion) {
               return true;
            }
         } else if(type == 3) {
            int wifiVersion = device.wifiVersion;
            if(wifiVersion >= this.minVersion && wifiVersion < this.maxVersion) {
               return true;
            }
         }

         return false;
      }

      message = "sn check is not match with item type \'next\'";
      Log.d("FirmwareItem", message);
      return false;
   }

   /**
    * Compares only the series, not versions; a null series, a null device or any other series
    * gives false.
    */
   public boolean matchesSeries(SensorDevice device) {
      if(this.series == null) {
         return false;
      } else if(device == null) {
         return false;
      } else if(this.series.equalsIgnoreCase("lite") && device.isLite()) {
         return true;
      } else {
         return this.series.equalsIgnoreCase("next") && !device.isLite();
      }
   }

   /**
    * Opens the firmware update dialog for the device when this item's range fits it. The dialog
    * then updates every item that fits, in list order.
    *
    * @return true when the update was started
    */
   public boolean startAutoUpdate(SensorDevice device) {
      DeviceActivity activity = DeviceActivity.instance;
      // device is checked for null before inVersionRange, which dereferences it. A missing or
      // finishing activity also stops the dialog from being shown.
      if (device == null || activity == null || activity.isFinishing() || !inVersionRange(device)) {
         return false;
      }
      Log.i("FirmwareItem", "Auto update:" + toString());
      FirmwareUpdateFragment fragment = new FirmwareUpdateFragment();
      fragment.deviceInfo = device;
      fragment.setCancelable(false);
      fragment.show(activity.getSupportFragmentManager(), "FirmwareUpdateFragment");
      return true;
   }

   /**
    * Shows a type prefix, the formatted maxVersion, the raw type code and the note, but leaves out
    * minVersion and series.
    */
   @Override
   public String toString() {
      int type = this.deviceType;
      String prefix;
      if(type == 3) {
         prefix = "Wifi_";
      } else if(type == 1) {
         prefix = "Sensor_";
      } else if(type == 2) {
         prefix = "Device_";
      } else {
         prefix = "UNKNOW_";
      }

      StringBuilder builder = StrBuilder.begin(prefix);
      builder.append(CommonUtils.formatVersion(this.maxVersion));
      builder.append(", ");
      builder.append(this.deviceType);
      builder.append(", ");
      builder.append(this.note);
      return builder.toString();
   }
}
