/*
 * Click handler for the O3 calibration button. When Bluetooth is ready, or no device activity
 * exists, it converts the current O3 reading to whole ppb and works out a calibration range around
 * it. It publishes that range through static fields on BleDeviceService and opens a numeric edit
 * dialog that shows the range and a hint. Otherwise it asks the device activity to ensure
 * Bluetooth.
 */
package app.device;

import android.text.InputType;
import android.view.View;

import com.cynorix.isd.uno_next.BleDeviceService;
import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;

import app.util.StrBuilder;

import java.util.Objects;

public final class O3CalibrationClickListener implements View.OnClickListener {
    public final EngineeringFragment fragment;

    public O3CalibrationClickListener(EngineeringFragment engineeringFragment) {
        this.fragment = engineeringFragment;
    }

    @Override
    public final void onClick(View view) {
        EngineeringFragment engineeringFragment = this.fragment;
        Objects.requireNonNull(engineeringFragment);
        if (DeviceActivity.instance == null || DeviceActivity.instance.isBleReady()) {
            short s = engineeringFragment.sensorData.calibration.o3Delta;
            // The reading is scaled by 1000 and truncated to an int, the offset is subtracted, and
            // 1000 is added. For example, o3 0.05 with offset 10 gives 50 - 10 + 1000 = 1040.
            int value = (int) (engineeringFragment.sensorData.o3 * 1000.0f) - s + 1000;
            // Lower bound is the offset-corrected reading, but never below 1; with 1040 this gives
            // max(1, 40) = 40.
            BleDeviceService.O3_CAL_MIN = (short) Math.max(1, value - 1000);
            // Upper bound is the offset-corrected reading plus 2000, capped at 1000; with 1040
            // this gives min(1000, 2040) = 1000.
            BleDeviceService.O3_CAL_MAX = (short) Math.min(1000, value + 1000);
            String title = engineeringFragment.getString(R.string.o3) + " " + engineeringFragment.getString(R.string.calibration);
            StringBuilder builder = new StringBuilder().append(engineeringFragment.getString(R.string.eng_range))
                    .append(String.format(" %d ~ ", new Object[]{Short.valueOf(BleDeviceService.O3_CAL_MIN)}));
            engineeringFragment.showEditDialog(title, StrBuilder.builderOf(StrBuilder.appendFormatted("%d", new Object[]{Short.valueOf(BleDeviceService.O3_CAL_MAX)}, builder, "ppb")).append(System.lineSeparator()).append("").append(engineeringFragment.getString(R.string.eng_cal_o3_hint)).toString(), InputType.TYPE_CLASS_NUMBER, engineeringFragment.getString(R.string.eng_calibration), new O3ValueInputListener(engineeringFragment), new ConfirmFilterDialogListener(engineeringFragment));
            return;
        }
        // Only reached when an activity instance exists and Bluetooth is not ready.
        DeviceActivity.instance.ensureBluetooth();
    }
}
