/*
 * Builds a command-7 CalibrationData with no value fields, sends it through the engineering
 * fragment and locks the TVOC reset button.
 */
package app.device;

import android.content.DialogInterface;

import app.device.list.CalibrationData;

/**
 * Confirms the TVOC baseline reset: sends command 7, then locks the reset button for 10 seconds.
 */
public class ResetClickListener implements DialogInterface.OnClickListener {
    public final EngineeringFragment owner;

    public ResetClickListener(EngineeringFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CalibrationData data = new CalibrationData();
        data.command = 7;
        owner.sendSetting(data);
        // The lock follows the send, so the button is disabled even if the request cannot be
        // delivered.
        owner.disableButtonTemporarily(owner.tvocResetButton, 10);
    }
}
