/*
 * Handles the dialog's confirm button by sending calibration command 13 through the owner's
 * sendSetting. It then disables the o3 button, passing 10 as the duration argument.
 */
package app.device;

import android.content.DialogInterface;

import app.device.list.CalibrationData;

public class ConfirmFilterDialogListener implements DialogInterface.OnClickListener {
  public final EngineeringFragment owner;

  @Override
  public void onClick(DialogInterface dialog, int which) {
    EngineeringFragment engineeringFragment = owner;
    CalibrationData calibration;
    calibration = new CalibrationData();
    // Only the command is set; every other CalibrationData field keeps its default value.
    calibration.command = 13;
    engineeringFragment.sendSetting(calibration);
    engineeringFragment.disableButtonTemporarily(engineeringFragment.o3Button, 10);
  }

  public ConfirmFilterDialogListener(EngineeringFragment bOwner) {
    owner = bOwner;
  }
}
