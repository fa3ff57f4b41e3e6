/*
 * Click handler for the TVOC calibration button. When Bluetooth is ready, or no device activity
 * exists, it scales the current TVOC reading by the stored coefficient. It derives a calibration
 * range from that value, stores the range in static fields on BleDeviceService, and opens a
 * numeric edit dialog that shows it. Otherwise it asks the device activity to ensure Bluetooth.
 */
package app.device;

import android.text.InputType;
import android.view.View;

import com.cynorix.isd.uno_next.BleDeviceService;
import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;

import app.util.StrBuilder;

import java.util.Objects;

public final class TvocCalibrationClickListener implements View.OnClickListener {
    public final EngineeringFragment fragment;

    public TvocCalibrationClickListener(EngineeringFragment engineeringFragment) {
        this.fragment = engineeringFragment;
    }

    @Override
    public final void onClick(View view) {
        EngineeringFragment engineeringFragment = this.fragment;
        Objects.requireNonNull(engineeringFragment);
        if (DeviceActivity.instance == null || DeviceActivity.instance.isBleReady()) {
            // The reading is converted to whole ppb (times 1000, truncated) and then multiplied by
            // 100 over the coefficient. For example, tvoc 0.2 with coefficient 100 gives 100 / 100
            // * 200 = 200.
            float f = 100.0f / engineeringFragment.sensorData.calibration.tvocCoefficient * ((float) ((int) (engineeringFragment.sensorData.tvoc * 1000.0f)));
            // Lower bound is one hundredth of the scaled value, at least 1 and truncated; 200
            // gives 2.
            BleDeviceService.TVOC_CAL_MIN = (short) ((int) Math.max(1.0f, f / 100.0f));
            // Upper bound is twice the scaled value, capped at 500 and never below 1; 200 gives
            // 400.
            BleDeviceService.TVOC_CAL_MAX = (short) ((int) Math.max(1.0f, Math.min(500.0f, f * 2.0f)));
            String title = engineeringFragment.getString(R.string.tvoc) + " " + engineeringFragment.getString(R.string.calibration);
            StringBuilder builder = new StringBuilder().append(engineeringFragment.getString(R.string.eng_range))
                    .append(String.format(" %d ~ ", new Object[]{Integer.valueOf(Math.max(1, BleDeviceService.TVOC_CAL_MIN))}));
            engineeringFragment.showEditDialog(title, StrBuilder.builderOf(StrBuilder.appendFormatted("%d", new Object[]{Short.valueOf(BleDeviceService.TVOC_CAL_MAX)}, builder, " ppb")).append(System.lineSeparator()).append(engineeringFragment.getString(R.string.eng_cal_tvoc_hint)).toString(), InputType.TYPE_CLASS_NUMBER, engineeringFragment.getString(R.string.eng_calibration), new ShortInputListener(engineeringFragment), new SendDefaultListener(engineeringFragment));
            return;
        }
        // Only reached when an activity instance exists and reports Bluetooth not ready.
        DeviceActivity.instance.ensureBluetooth();
    }
}
