/*
 * Parses the fragment's shared inputField as a short, builds a command-9 CalibrationData with that
 * value and passes it to sendSetting. The bounds are BleDeviceService's static TVOC fields.
 */
package app.device;

import android.content.DialogInterface;
import android.widget.Toast;

import com.cynorix.isd.uno_next.BleDeviceService;
import com.cynorix.isd.uno_next.R;

import app.device.list.CalibrationData;

/**
 * The TVOC dialog's calibrate button: sends command 9 with the typed TVOC value (ppb) when it
 * lies in the range TvocCalibrationClickListener stored in BleDeviceService.TVOC_CAL_MIN and
 * TVOC_CAL_MAX, then locks the TVOC button for 10 seconds.
 */
public class ShortInputListener implements DialogInterface.OnClickListener {
    public final EngineeringFragment owner;

    public ShortInputListener(EngineeringFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (owner.inputField != null) {
            try {
                // Text beyond -32768..32767, such as 50000, throws and shows the wrong-value
                // toast, not the out-of-range one.
                short value = Short.parseShort(owner.inputField.getText().toString());
                CalibrationData data = new CalibrationData();
                data.command = 9;
                data.value = value;
                // Inclusive bounds, so TVOC_CAL_MIN and TVOC_CAL_MAX themselves are sent.
                if (value >= BleDeviceService.TVOC_CAL_MIN && value <= BleDeviceService.TVOC_CAL_MAX) {
                    owner.sendSetting(data);
                    owner.disableButtonTemporarily(owner.tvocButton, 10);
                } else {
                    Toast.makeText(owner.activity, R.string.eng_input_out_of_range, Toast.LENGTH_LONG).show();
                }
            } catch (NumberFormatException e) {
                Toast.makeText(owner.activity, R.string.eng_input_wrong_value, Toast.LENGTH_LONG).show();
            }
        }
        // Cleared on every path, so this EditText is never reused by a later dialog.
        owner.inputField = null;
    }
}
