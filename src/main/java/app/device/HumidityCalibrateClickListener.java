/*
 * Opens the humidity calibration dialog. If BLE is not ready, it asks the activity to enable
 * Bluetooth and stops. Otherwise it derives a whole-percent range from the current reading minus
 * the stored humidityDelta, narrower for lite sensors, and stores it in BleDeviceService's static
 * HUMIDITY_CAL_MIN and HUMIDITY_CAL_MAX. It then shows a numeric edit dialog whose entry
 * HumidityInputListener checks against those bounds and whose second action is
 * ConfirmResetListener.
 */
package app.device;

import android.text.InputType;
import android.view.View;

import com.cynorix.isd.uno_next.BleDeviceService;
import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;

public final class HumidityCalibrateClickListener implements View.OnClickListener {
  public final EngineeringFragment owner;

  @Override
  public final void onClick(View v) {
    EngineeringFragment engineeringFragment = owner;
    String rangeMessage;
    ConfirmResetListener bConfirmReset;
    HumidityInputListener bInputValue;
    StringBuilder titleBuilder;
    StringBuilder stringBuilder;
    if (DeviceActivity.instance != null && !DeviceActivity.instance.isBleReady()) {
      DeviceActivity.instance.ensureBluetooth();
      return;
    }
    bConfirmReset = new ConfirmResetListener(engineeringFragment);
    bInputValue = new HumidityInputListener(engineeringFragment);
    int inputValue = engineeringFragment.sensorData.calibration.humidityDelta;
    // The reading is turned into hundredths of a percent and truncated, so 55.5 becomes 5550.
    int abc = (int) (100f * engineeringFragment.sensorData.humidity);
    // Both bounds derive from abc - inputValue, in hundredths of a percent, widened either way by
    // the 1000/2000 offset.
    int delay = abc - inputValue;
    // A lite sensor uses an offset of 1000 (10%), any other sensor 2000 (20%). For example, a
    // reading of 55.5 with delta 50 gives delay 5500, so the range is 35 ~ 75 for a non-lite
    // sensor and 45 ~ 65 for a lite one.
    int tmpVal = delay - (engineeringFragment.sensorData.isLite() ? 1000 : 2000);
    // Lower bound is clamped to 2000 (20%); a remainder in delay, not tmpVal, rounds it up by one,
    // e.g. tmpVal 4550 gives 45 then 46.
    if (tmpVal < 2000) tmpVal = 2000;
    BleDeviceService.HUMIDITY_CAL_MIN = (short) (tmpVal / 100);
    // The bump also applies after clamping. For example, a non-lite sensor with delay 3050 is
    // clamped to 2000 (20) and then raised to 21.
    if (delay % 100 != 0) {
      BleDeviceService.HUMIDITY_CAL_MIN += 1;
    }
    tmpVal = delay + (engineeringFragment.sensorData.isLite() ? 1000 : 2000);
    // The upper bound is capped at 8000, that is 80%, and truncated, not rounded, to whole
    // percent.
    if (tmpVal > 8000) tmpVal = 8000;
    BleDeviceService.HUMIDITY_CAL_MAX = (short) (tmpVal / 100);
    titleBuilder = new StringBuilder();
    titleBuilder.append(engineeringFragment.getString(R.string.humidity));
    titleBuilder.append(" ").append(engineeringFragment.getString(R.string.calibration));
    rangeMessage =
        String.format(" %d ~ ", BleDeviceService.HUMIDITY_CAL_MIN)
            + String.format("%d", BleDeviceService.HUMIDITY_CAL_MAX) + "%";
    rangeMessage += System.lineSeparator();
    stringBuilder = new StringBuilder();
    stringBuilder.append(engineeringFragment.getString(R.string.eng_range)).append(rangeMessage);
    // The hint follows the line break added after the range text.
    stringBuilder.append(engineeringFragment.getString(R.string.eng_cal_humi_hint));
    engineeringFragment.showEditDialog(titleBuilder.toString(), stringBuilder.toString(),
        InputType.TYPE_CLASS_NUMBER, engineeringFragment.getString(R.string.eng_calibration), bInputValue, bConfirmReset);
  }

  public HumidityCalibrateClickListener(EngineeringFragment bOwner) {
    owner = bOwner;
  }
}
