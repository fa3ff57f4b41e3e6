/*
 * Opens the HCHO calibration dialog. If BLE is not ready, it asks the activity to enable Bluetooth
 * and stops. Otherwise it works out an allowed ppb range from the current reading and the stored
 * coefficient and keeps it in BleDeviceService's static HCHO_CAL_MIN and HCHO_CAL_MAX. It then
 * shows a numeric edit dialog, with RangeInputDialogListener handling the entry and
 * ResetConfirmListener as the second action.
 */
package app.device;

import android.text.InputType;
import android.view.View;

import com.cynorix.isd.uno_next.BleDeviceService;
import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;

public final class HchoCalibrateClickListener implements View.OnClickListener {
  public final EngineeringFragment owner;

  @Override
  public final void onClick(View v) {
    EngineeringFragment engineeringFragment = owner;
    if (DeviceActivity.instance != null && !DeviceActivity.instance.isBleReady()) {
      DeviceActivity.instance.ensureBluetooth();
      return;
    }
    ResetConfirmListener bConfirmReset = new ResetConfirmListener(engineeringFragment);
    int inputVal = engineeringFragment.sensorData.calibration.hchoCoefficient;
    // A zero coefficient is treated as 1, so the division below never divides by zero.
    if (inputVal == 0) inputVal = 1;
    // The reading is scaled by 1000 and truncated; for example, 0.0504 becomes 50.
    int abc = (int)(engineeringFragment.sensorData.hcho * 1000f);
    // With coefficient 100, delay equals abc: a reading of 50 gives a minimum of max(50/100, 1) =
    // 1 and a maximum of 100, so the range is 1 ~ 100.
    float delay = abc * (100f / inputVal);
    float tmpVal = delay / 100f;
    // The lower bound is at least 1 and the upper bound at most 500 before the casts to short
    // truncate them.
    if (tmpVal < 1) tmpVal = 1;
    BleDeviceService.HCHO_CAL_MIN = (short) tmpVal;
    tmpVal = delay * 2;
    if (tmpVal > 500) tmpVal = 500;
    BleDeviceService.HCHO_CAL_MAX = (short) tmpVal;
    if (BleDeviceService.HCHO_CAL_MIN == 0) BleDeviceService.HCHO_CAL_MIN = 1;
    // A zero reading makes delay 0, so the maximum becomes 0 and is raised to 2, giving the range
    // 1 ~ 2.
    if (BleDeviceService.HCHO_CAL_MAX == 0) BleDeviceService.HCHO_CAL_MAX = 2;
    RangeInputDialogListener bInputValue = new RangeInputDialogListener(engineeringFragment);
    StringBuilder titleBuilder = new StringBuilder();
    titleBuilder.append(engineeringFragment.getString(R.string.hcho));
    titleBuilder.append(engineeringFragment.getString(R.string.calibration));
    String rangeMessage = String.format(" %d ~ ", BleDeviceService.HCHO_CAL_MIN)
        + String.format("%d", BleDeviceService.HCHO_CAL_MAX) + " ppb";
    rangeMessage += System.lineSeparator();
    rangeMessage += engineeringFragment.getString(R.string.eng_cal_hcho_hint);
    StringBuilder messageBuilder = new StringBuilder();
    messageBuilder.append(engineeringFragment.getString(R.string.eng_range)).append(rangeMessage);
    engineeringFragment.showEditDialog(titleBuilder.toString(), messageBuilder.toString(), InputType.TYPE_CLASS_NUMBER,
        engineeringFragment.getString(R.string.eng_calibration), bInputValue, bConfirmReset);
  }

  public HchoCalibrateClickListener(EngineeringFragment bOwner) {
    owner = bOwner;
  }
}
