/*
 * Validates and sends a CO calibration value typed into the owner's input field. The text is
 * parsed as a short and sent as command 11 with coValue. The CO button is then disabled with 10 as
 * the duration argument. Out-of-range or unparsable text only shows a toast, and the input field
 * is cleared on every path.
 */
package app.device;

import android.content.DialogInterface;
import android.widget.Toast;

import app.device.list.CalibrationData;
import com.cynorix.isd.uno_next.BleDeviceService;
import com.cynorix.isd.uno_next.R;

public class ShortValueInputListener implements DialogInterface.OnClickListener {
  public final EngineeringFragment owner;

  @Override
  public void onClick(DialogInterface dialog, int which) {
    EngineeringFragment engineeringFragment = owner;
    short u16Data;
    CalibrationData calibration;
    if (engineeringFragment.inputField != null) {
      String data = engineeringFragment.inputField.getText().toString();
      try {
        // Short.parseShort rejects decimals, empty text and values outside -32768..32767, so
        // "12.5" or "40000" gets the wrong-value toast, not the out-of-range one.
        u16Data = Short.parseShort(data);
        calibration = new CalibrationData();
        calibration.command = 11;
        // coValue is filled before the range check, but the calibration is sent only when the
        // check passes.
        calibration.coValue = u16Data;
        // Accepted only inside the inclusive range held by the static fields CO_CAL_MIN and
        // CO_CAL_MAX.
        if (u16Data >= BleDeviceService.CO_CAL_MIN && u16Data <= BleDeviceService.CO_CAL_MAX) {
          engineeringFragment.sendSetting(calibration);
          engineeringFragment.disableButtonTemporarily(engineeringFragment.coButton, 10);
        } else {
          int stringRes = R.string.eng_input_out_of_range;
          Toast.makeText(engineeringFragment.activity, stringRes, Toast.LENGTH_LONG).show();
        }
      } catch (NumberFormatException e) {
        int stringRes = R.string.eng_input_wrong_value;
        Toast.makeText(engineeringFragment.activity, stringRes, Toast.LENGTH_LONG).show();
      }
    }
    // Cleared even after a rejected entry, so the next dialog has to set inputField again.
    engineeringFragment.inputField = null;
  }

  public ShortValueInputListener(EngineeringFragment bOwner) {
    owner = bOwner;
  }
}
