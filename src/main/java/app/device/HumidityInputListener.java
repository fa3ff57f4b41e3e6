/*
 * Validates and sends a humidity calibration value typed into the owner's input field. The text is
 * parsed as a percentage and stored in hundredths, truncated to a tenth. Values inside the percent
 * bounds held in BleDeviceService (scaled by 100) are sent as command 12, after which the humidity
 * button is disabled. Out-of-range or unparsable text only shows a toast.
 */
package app.device;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import app.device.list.CalibrationData;
import com.cynorix.isd.uno_next.BleDeviceService;
import com.cynorix.isd.uno_next.R;

public class HumidityInputListener implements DialogInterface.OnClickListener {
  public final EngineeringFragment owner;

  @Override
  public void onClick(DialogInterface dialog, int which) {
    EngineeringFragment engineeringFragment = owner;
    CalibrationData calibration;
    if (engineeringFragment.inputField != null) {
      String data = engineeringFragment.inputField.getText().toString();
      try {
        float realData = Float.parseFloat(data);
        calibration = new CalibrationData();
        calibration.command = 12;
        // A worked value: "45.67" gives 456.7, then 456, then 4560, so digits past the first
        // decimal are dropped.
        int humidityValue = (int)(realData * 10) * 10;
        // The cast to short wraps large values; 400 gives 40000, which becomes -25536 and then
        // fails the range check.
        calibration.humidityValue = (short) humidityValue;
        Log.e(EngineeringFragment.LOG_TAG, "@@C humi after = " + humidityValue + " orig=" + data);
        // The bounds are stored in whole percent by HumidityCalibrateClickListener, so they are
        // multiplied by 100; both ends are inclusive.
        if (calibration.humidityValue >= (BleDeviceService.HUMIDITY_CAL_MIN * 100) && calibration.humidityValue <= (BleDeviceService.HUMIDITY_CAL_MAX * 100)) {
          engineeringFragment.sendSetting(calibration);
          engineeringFragment.disableButtonTemporarily(engineeringFragment.humiButton, 10);
        } else {
          int stringRes = R.string.eng_input_out_of_range;
          Toast.makeText(engineeringFragment.activity, stringRes, Toast.LENGTH_LONG).show();
        }
      } catch (NumberFormatException e) {
        // Float.parseFloat also throws for empty text, so an empty field lands here.
        int stringRes = R.string.eng_input_wrong_value;
        Toast.makeText(engineeringFragment.activity, stringRes, Toast.LENGTH_LONG).show();
      }
    }
    // Cleared on every path, including a rejected entry, so the next dialog has to set inputField
    // again.
    engineeringFragment.inputField = null;
  }

  public HumidityInputListener(EngineeringFragment bOwner) {
    owner = bOwner;
  }
}
