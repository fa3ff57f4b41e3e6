/*
 * Parses the fragment's shared inputField as a short, builds a command-13 CalibrationData and
 * passes it to the fragment's sendSetting. The bounds come from static fields on BleDeviceService,
 * so they hold whatever was stored there last.
 */
package app.device;

import android.content.DialogInterface;
import android.widget.Toast;

import com.cynorix.isd.uno_next.BleDeviceService;
import com.cynorix.isd.uno_next.R;

import app.device.list.CalibrationData;

/**
 * The O3 dialog's calibrate button: sends command 13 with the typed O3 value (ppb) when it lies
 * in the range O3CalibrationClickListener stored in BleDeviceService.O3_CAL_MIN and
 * O3_CAL_MAX, then locks the O3 button for 10 seconds.
 */
public class O3ValueInputListener implements DialogInterface.OnClickListener {
    public final EngineeringFragment owner;

    public O3ValueInputListener(EngineeringFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (owner.inputField != null) {
            try {
                // parseShort accepts only -32768..32767, so typing 40000 throws and shows the
                // wrong-value toast, not the out-of-range one.
                short value = Short.parseShort(owner.inputField.getText().toString());
                CalibrationData data = new CalibrationData();
                data.command = 13;
                data.value = value;
                // Inclusive on both ends, so the stored minimum and maximum themselves are
                // accepted.
                if (value >= BleDeviceService.O3_CAL_MIN && value <= BleDeviceService.O3_CAL_MAX) {
                    owner.sendSetting(data);
                    owner.disableButtonTemporarily(owner.o3Button, 10);
                } else {
                    Toast.makeText(owner.activity, R.string.eng_input_out_of_range, Toast.LENGTH_LONG).show();
                }
            } catch (NumberFormatException e) {
                Toast.makeText(owner.activity, R.string.eng_input_wrong_value, Toast.LENGTH_LONG).show();
            }
        }
        // Cleared on every path, including an empty field or a parse failure, so a later dialog
        // cannot reuse this EditText.
        owner.inputField = null;
    }
}
