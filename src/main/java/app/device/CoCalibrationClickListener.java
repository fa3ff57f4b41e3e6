/*
 * Click handler for the CO calibration button. When Bluetooth is ready, or no device activity
 * exists yet, it builds an allowed calibration range from the current CO reading and the stored CO
 * offset. It writes that range into static fields on BleDeviceService, then opens a numeric edit
 * dialog whose message shows the range and a hint. Otherwise it only asks the device activity to
 * bring Bluetooth up, and no dialog is shown.
 */
package app.device;

import android.text.InputType;
import android.view.View;

import com.cynorix.isd.uno_next.BleDeviceService;
import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;

import app.util.StrBuilder;

import java.util.Objects;

public final class CoCalibrationClickListener implements View.OnClickListener {
    public final EngineeringFragment fragment;

    public CoCalibrationClickListener(EngineeringFragment engineeringFragment) {
        this.fragment = engineeringFragment;
    }

    @Override
    public final void onClick(View view) {
        EngineeringFragment engineeringFragment = this.fragment;
        Objects.requireNonNull(engineeringFragment);
        // A null activity instance is treated as ready, so the dialog still opens; the Bluetooth
        // request only runs when an instance exists and reports not ready.
        if (DeviceActivity.instance == null || DeviceActivity.instance.isBleReady()) {
            // The stored offset is subtracted from the live reading when the upper bound is
            // derived below.
            short s = engineeringFragment.sensorData.calibration.coDelta;
            // The lower bound is always 1 here, whatever the reading or offset.
            BleDeviceService.CO_CAL_MIN = (short) Math.max(1, 1);
            // Upper bound is the reading minus the offset plus 100, capped at 100; e.g. co
            // 30, offset 50 gives min(100, 80) = 80.
            BleDeviceService.CO_CAL_MAX = (short) Math.min(100, (engineeringFragment.sensorData.co - s) + 100);
            String title = engineeringFragment.getString(R.string.co) + " " + engineeringFragment.getString(R.string.calibration);
            StringBuilder builder = new StringBuilder().append(engineeringFragment.getString(R.string.eng_range))
                    .append(String.format(" %d ~ ", new Object[]{Short.valueOf(BleDeviceService.CO_CAL_MIN)}));
            // The message reads "<range label> MIN ~ MAX ppm", then a line break and the CO hint.
            // The input type restricts entry to digits, and the two listeners passed last are
            // handed to the dialog for its buttons. The bounds stay in the static fields until
            // another calibration click overwrites them.
            engineeringFragment.showEditDialog(title, StrBuilder.builderOf(StrBuilder.appendFormatted("%d", new Object[]{Short.valueOf(BleDeviceService.CO_CAL_MAX)}, builder, " ppm")).append(System.lineSeparator()).append(engineeringFragment.getString(R.string.eng_cal_co_hint)).toString(), InputType.TYPE_CLASS_NUMBER, engineeringFragment.getString(R.string.eng_calibration), new ShortValueInputListener(engineeringFragment), new ErrorDialogListener(engineeringFragment));
            return;
        }
        DeviceActivity.instance.ensureBluetooth();
    }
}
