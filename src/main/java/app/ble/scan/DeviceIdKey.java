/*
 * Extracts a SensorDevice's messageCount as an int key through a shared singleton; any other
 * object type fails the cast with ClassCastException.
 */
package app.ble.scan;

import android.content.Context;

import java.util.function.ToIntFunction;

public final class DeviceIdKey implements ToIntFunction {
    public static final DeviceIdKey INSTANCE = new DeviceIdKey();

    @Override  // java.util.function.ToIntFunction
    public final int applyAsInt(Object obj) {
        Context context = SpeedScanHelper.appContext;
        return ((SensorDevice) obj).messageCount;
    }
}
