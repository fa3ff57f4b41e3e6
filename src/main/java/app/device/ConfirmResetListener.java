/*
 * Handles the confirm button by sending calibration command 12 with all other fields left at their
 * defaults, then disables the humidity button with 10 as the duration argument.
 */
package app.device;

import android.content.DialogInterface;

import app.device.list.CalibrationData;

public class ConfirmResetListener implements DialogInterface.OnClickListener {
  public final EngineeringFragment owner;

  @Override
  public void onClick(DialogInterface dialog, int which) {
    EngineeringFragment engineeringFragment = owner;
    CalibrationData calibration;
    calibration = new CalibrationData();
    // HumidityInputListener sends the same command 12, but with a humidityValue filled in.
    calibration.command = 12;
    engineeringFragment.sendSetting(calibration);
    engineeringFragment.disableButtonTemporarily(engineeringFragment.humiButton, 10);
  }

  public ConfirmResetListener(EngineeringFragment bOwner) {
    owner = bOwner;
  }
}
