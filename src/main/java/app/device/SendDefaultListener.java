/*
 * Builds a command-9 CalibrationData with no value, sends it through the engineering fragment and
 * locks the TVOC button for 10 seconds.
 */
package app.device;

import android.content.DialogInterface;

import app.device.list.CalibrationData;

/**
 * The TVOC dialog's reset button: sends command 9 with no value, which returns the TVOC
 * calibration to its default, then locks the TVOC button for 10 seconds.
 */
public class SendDefaultListener implements DialogInterface.OnClickListener {
    public final EngineeringFragment owner;

    public SendDefaultListener(EngineeringFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CalibrationData data = new CalibrationData();
        // Uses the same command number as the typed TVOC calibration. Here the value field is left
        // at its default.
        data.command = 9;
        owner.sendSetting(data);
        owner.disableButtonTemporarily(owner.tvocButton, 10);
    }
}
