/*
 * Builds and shows the low-power choice dialog on the activity once the posted status request has
 * been made. The Lite feature check decides how many options appear, and the chosen index goes to
 * LowerPowerClickListener.
 */
package app.device;

import android.app.AlertDialog;

import com.cynorix.isd.uno_next.R;

/**
 * Posted shortly after the sensor status request of the low-power menu item: asks whether to put
 * the device into low-power mode. Devices with the Lite feature list only the low-power option;
 * others list the normal mode first, so LowerPowerClickListener acts on index 0 or 1.
 */
public class LowPowerModeDialog implements Runnable {
    public final EngineeringMenuCallback owner;

    public LowPowerModeDialog(EngineeringMenuCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        String[] options = owner.activity.device.isLiteHasFeature()
                ? new String[]{"LOW_POWER_MODE"}
                : new String[]{"NORMAL_MODE", "LOW_POWER_MODE"};
        // Set before the dialog appears. Cancel has a null listener, so nothing here clears the
        // flag when the user backs out.
        owner.activity.lowPowerPending = true;
        new AlertDialog.Builder(owner.activity)
                .setTitle(R.string.low_power_mode)
                .setItems(options, new LowerPowerClickListener(owner))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
