/*
 * Holds the device activity so the sensor fragment's actions can reach it.
 */
package app.device;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.SensorFragment;

/**
 * The sensor screen's link back to its host: the fragment's clicks reach the activity through it.
 */
public class SensorListener implements SensorFragment.SensorActions {
    /**
     * Used by UnpairClickListener to get to the activity, its bleService and its device.
     */
    public final DeviceActivity activity;

    public SensorListener(DeviceActivity activity) {
        this.activity = activity;
    }
}
