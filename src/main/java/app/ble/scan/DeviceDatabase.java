/*
 * Stores scanned sensor devices and their ERV status in a local SQLite file with two tables:
 * device, keyed by address, and erv, keyed by uno_address. insertDevice and updateDevice write one
 * device row, insertErv and updateErv write one erv row, and loadDevices joins the two tables to
 * rebuild SensorDevice objects for a Bluetooth adapter. Every public method holds the instance
 * lock and opens and closes its own connection, so calls run one at a time and none keeps the
 * database open between calls. Schema creation and migration run through the SQLiteOpenHelper
 * callbacks when the file is first opened.
 */
package app.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DeviceDatabase extends SQLiteOpenHelper {
    /**
     * Adds a new device row and returns true only if SQLite accepted it. A second insert for an
     * address already stored fails on the primary key and returns false instead of replacing the
     * row. After the insert, the helper's cached device list is cleared so the next reader reloads
     * it.
     */
    public synchronized boolean insertDevice(String address, String sn, int sensorMask, String name,
                                             int lastUpdateTime, int rssi, boolean hasSensor, float temperature,
                                             float humidity, int co2, float tvoc, int pm25, int co, float hcho,
                                             int lux, int pm10, float o3, int aqi, int fwver, int sensorVer, int wifiVer
    ) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db == null) {
            return false;
        }

        ContentValues values = new ContentValues();

        values.put("address", address);
        values.put("sn", sn);
        values.put("sensor_mask", sensorMask);
        values.put("name", name);
        values.put("last_update_time", lastUpdateTime);
        values.put("rssi", rssi);

        // The boolean is stored as 1 or 0, which loadDevices reads back with a greater-than-zero
        // test.
        values.put("has_sensor", hasSensor);

        // Without a sensor, the measurement columns are left out of the row, so they stay NULL
        // rather than zero.
        if (hasSensor) {
            values.put("temperature", temperature);
            values.put("humidity", humidity);
            values.put("co2", co2);
            values.put("co", co);
            values.put("tvoc", tvoc);
            values.put("hcho", hcho);
            values.put("o3", o3);
            values.put("pm2_5", pm25);
            values.put("pm10", pm10);
            values.put("lux", lux);
            values.put("aqi", aqi);
        }

        values.put("fw_ver", fwver);
        values.put("sensor_ver", sensorVer);
        values.put("wifi_ver", wifiVer);

        long rowID = db.insert("device", null, values);
        // Closing here means each call opens a fresh connection; the lock on this object keeps
        // that close from hitting a connection another call is using.
        db.close();

        try {
            // Any exception here, such as when no helper instance exists yet, is only logged, so
            // the insert result is still returned.
            SpeedScanHelper.instance.cachedDevices = null;
        } catch (Exception e) {
            Log.d("@@", "clean cached");
        }
        return rowID != -1;
    }

    /**
     * Overwrites the row whose address matches and returns false when no such row exists. sn and
     * sensor_mask are not part of the update, so they keep the values written by insertDevice.
     */
    public synchronized boolean updateDevice(String address, String name, int lastUpdateTime, int rssi,
                                             boolean hasSensor, float temperature, float humidity,
                                             int co2, float tvoc, int pm25, int co, float hcho,
                                             int lux, int pm10, float o3, int aqi, int fwver, int sensorVer, int wifiVer
    ) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db == null) {
            return false;
        }

        ContentValues values = new ContentValues();

        values.put("address", address);
        values.put("name", name);
        values.put("last_update_time", lastUpdateTime);
        values.put("rssi", rssi);

        values.put("has_sensor", hasSensor);
        // When hasSensor is false, the measurement columns are not in the update, so the row keeps
        // the last stored readings while has_sensor becomes 0.
        if (hasSensor) {
            values.put("temperature", temperature);
            values.put("humidity", humidity);
            values.put("co2", co2);
            values.put("co", co);
            values.put("tvoc", tvoc);
            values.put("hcho", hcho);
            values.put("o3", o3);
            values.put("pm2_5", pm25);
            values.put("pm10", pm10);
            values.put("lux", lux);
            values.put("aqi", aqi);
        }

        values.put("fw_ver", fwver);
        values.put("sensor_ver", sensorVer);
        values.put("wifi_ver", wifiVer);

        int rowChanges = db.update("device", values, "address = ?", new String[]{address});
        db.close();

        return rowChanges > 0;
    }

    /**
     * Returns null, not an empty list, when the database or cursor is unavailable or the query
     * yields no rows. With a null adapter every row is read but none is added, so the result is an
     * empty list.
     */
    public synchronized ArrayList<SensorDevice> loadDevices(BluetoothAdapter adapter) {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db == null) {
            return null;
        }

        ArrayList<SensorDevice> devices = null;

        // The LEFT JOIN keeps devices that have no erv row; for those, erv_count and has_error
        // come from NULL columns. Column names do not clash between the two tables, so each
        // getColumnIndex lookup finds exactly one column.
        Cursor cursor = db.rawQuery("select device.*, erv.* from device LEFT JOIN erv ON device.address = erv.uno_address", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (devices == null) {
                    devices = new ArrayList<>();
                }

                String address = cursor.getString(cursor.getColumnIndex("address"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String sn = cursor.getString(cursor.getColumnIndex("sn"));
                int sensorMask = cursor.getInt(cursor.getColumnIndex("sensor_mask"));
                // The value is stored as whole seconds and turned into milliseconds here: 90
                // becomes 90000.
                long lastUpdate = cursor.getInt(cursor.getColumnIndex("last_update_time")) * 1000L;
                boolean hasSensor = cursor.getInt(cursor.getColumnIndex("has_sensor")) > 0;
                int rssi = cursor.getInt(cursor.getColumnIndex("rssi"));

                float temperature = cursor.getFloat(cursor.getColumnIndex("temperature"));
                float humidity = cursor.getFloat(cursor.getColumnIndex("humidity"));
                int co2 = cursor.getInt(cursor.getColumnIndex("co2"));
                int co = cursor.getInt(cursor.getColumnIndex("co"));
                float tvoc = cursor.getFloat(cursor.getColumnIndex("tvoc"));
                float hcho = cursor.getFloat(cursor.getColumnIndex("hcho"));
                float o3 = cursor.getFloat(cursor.getColumnIndex("o3"));
                int pm25 = cursor.getInt(cursor.getColumnIndex("pm2_5"));
                int pm10 = cursor.getInt(cursor.getColumnIndex("pm10"));

                int lux = cursor.getInt(cursor.getColumnIndex("lux"));
                int aqi = cursor.getInt(cursor.getColumnIndex("aqi"));

                int fwver = cursor.getInt(cursor.getColumnIndex("fw_ver"));
                int sensorVer = cursor.getInt(cursor.getColumnIndex("sensor_ver"));
                int wifiVer = cursor.getInt(cursor.getColumnIndex("wifi_ver"));

                int ervCount = cursor.getInt(cursor.getColumnIndex("erv_count"));
                boolean ervError = cursor.getInt(cursor.getColumnIndex("has_error")) > 0;

                if (adapter != null) {
                    BluetoothDevice ble = adapter.getRemoteDevice(address);
                    // Only the low 8 bits of the mask survive the byte cast: 0x1A5 becomes 0xA5.
                    SensorDevice device = new SensorDevice(ble, this, sn, (byte) (sensorMask & 0xff),
                            name, lastUpdate, rssi, hasSensor, temperature, humidity,
                            co2, tvoc, pm25, co, hcho,
                            lux, pm10, o3, aqi,
                            ervCount, ervError,
                            fwver, sensorVer, wifiVer);
                    // Devices rebuilt from storage are marked as monitored before they are
                    // returned.
                    device.monitoring = true;
                    devices.add(device);
                }
            }
            cursor.close();
            db.close();

        }

        return devices;
    }

    // erv
    public synchronized boolean insertErv(String unoAddress, int count, boolean hasError) {
        // Adds the ERV count and error flag for one device address. It returns false if SQLite
        // rejects the row, including when this address already has one.
        SQLiteDatabase db = this.getWritableDatabase();
        if (db == null) {
            return false;
        }

        ContentValues values = new ContentValues();

        values.put("uno_address", unoAddress);
        values.put("erv_count", count);
        values.put("has_error", hasError);

        long rowID = db.insert("erv", null, values);
        db.close();

        return rowID != -1;
    }

    /**
     * Takes the same lock as the synchronized methods, as a block. The update matches on
     * uno_address and returns false when that address has no erv row yet.
     */
    public boolean updateErv(String unoAddress, int count, boolean hasError) {
        synchronized (this) {
            SQLiteDatabase db = this.getWritableDatabase();
            if (db == null) {
                return false;
            }

            ContentValues values = new ContentValues();

            values.put("uno_address", unoAddress);
            values.put("erv_count", count);
            values.put("has_error", hasError);

            int rowChanges = db.update("erv", values, "uno_address = ?", new String[]{unoAddress});
            db.close();

            return rowChanges > 0;
        }
    }

    public DeviceDatabase(Context context) {
        // Opens UNOnext_devices_v3.db at schema version 4; an existing file with a lower version
        // is passed to onUpgrade on first open.
        super(context, "UNOnext_devices_v3.db", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String command = "create table device("
                + "address CHAR(40) PRIMARY KEY NOT NULL"
                + ", sn CHAR(20)"
                + ", sensor_mask INTEGER"
                + ", name CHAR(30)"
                + ", last_update_time INTEGER"
                + ", rssi INTEGER NOT NULL"
                + ", has_sensor BOOLEAN"
                + ", temperature DECIMAL(10,3)"
                + ", humidity DECIMAL(10,3)"
                + ", co2 INTEGER"
                + ", co INTEGER"
                + ", tvoc DECIMAL(10,3)"
                + ", hcho DECIMAL(10,3)"
                + ", o3 DECIMAL(10,3)"
                + ", pm2_5 INTEGER"
                + ", pm10 INTEGER"
                + ", lux INTEGER"
                + ", aqi INTEGER"
                + ", fw_ver INTEGER"
                + ", sensor_ver INTEGER"
                + ", wifi_ver INTEGER"
                + ");";

        db.execSQL(command);

        command = "create table erv("
                + "uno_address CHAR(30) PRIMARY KEY NOT NULL"
                + ", erv_count INTEGER NOT NULL"
                + ", has_error BOOLEAN"
                + ");";
        db.execSQL(command);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A file at version 3 keeps its rows and gains the three version columns, which stay NULL
        // for existing devices until those devices are next written.
        if (oldVersion == 3) {
            // version 3 only lacks the firmware version columns
            db.execSQL("ALTER TABLE device ADD COLUMN fw_ver INTEGER;");
            db.execSQL("ALTER TABLE device ADD COLUMN sensor_ver INTEGER;");
            db.execSQL("ALTER TABLE device ADD COLUMN wifi_ver INTEGER;");
            return;
        }

        // Any other older version drops both tables and recreates them, so all stored device and
        // erv rows are lost.
        db.execSQL("DROP TABLE IF EXISTS device");
        db.execSQL("DROP TABLE IF EXISTS erv");
        onCreate(db);
    }
}
