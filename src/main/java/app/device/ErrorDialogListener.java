/*
 * Dialog click handler that, whichever button is pressed, sends a CalibrationData with command 11
 * through the owning EngineeringFragment, then passes that fragment's coButton and 10 to
 * disableButtonTemporarily.
 */
package app.device;

import android.content.DialogInterface;

import app.device.list.CalibrationData;

public class ErrorDialogListener implements DialogInterface.OnClickListener {
    public final EngineeringFragment owner;

    public ErrorDialogListener(EngineeringFragment paramEngineeringFragment) {
        this.owner = paramEngineeringFragment;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        CalibrationData localCalibrationData = new CalibrationData();
        localCalibrationData.command = 11;
        this.owner.sendSetting(localCalibrationData);
        this.owner.disableButtonTemporarily(this.owner.coButton, 10);
    }
}
