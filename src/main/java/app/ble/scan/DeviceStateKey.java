/*
 * Singleton key function that returns the messageCount of the SensorDevice it is given; passing an
 * object of another type throws ClassCastException.
 */
package app.ble.scan;

import android.content.Context;

import java.util.function.ToIntFunction;

public final class DeviceStateKey implements ToIntFunction {
    public static final DeviceStateKey INSTANCE = new DeviceStateKey();

    @Override  // java.util.function.ToIntFunction
    public final int applyAsInt(Object obj) {
        Context context = SpeedScanHelper.appContext;
        return ((SensorDevice) obj).messageCount;
    }
}
