/*
 * Confirmation handler that sends a type 10 calibration setting without assigning a value. It then
 * disables the HCHO button with argument 10, as the manual calibration path does.
 */
package app.device;

import android.content.DialogInterface;

import app.device.list.CalibrationData;

public class ResetConfirmListener implements DialogInterface.OnClickListener {
    public final EngineeringFragment owner;

    public ResetConfirmListener(EngineeringFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        CalibrationData data = new CalibrationData();
        data.type = 10;
        owner.sendSetting(data);
        owner.disableButtonTemporarily(owner.hchoButton, 10);
    }
}
