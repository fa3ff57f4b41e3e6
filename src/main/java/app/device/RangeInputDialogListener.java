/*
 * Confirm handler for the HCHO calibration input dialog. It parses the fragment's input field as a
 * short and checks it against the static HCHO bounds on BleDeviceService. In range, it sends a
 * type 0x0a calibration setting and briefly locks the HCHO button. Out of range or unparsable
 * input only shows a toast.
 */
package app.device;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.cynorix.isd.uno_next.BleDeviceService;
import com.cynorix.isd.uno_next.R;

import app.device.list.CalibrationData;

public class RangeInputDialogListener implements DialogInterface.OnClickListener {
    public final EngineeringFragment owner;

    public RangeInputDialogListener(EngineeringFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {

        // The field is null when no input dialog is active, and then nothing is parsed or sent.
        EditText input = owner.inputField;
        if (input != null) {
            // get input string
            String value = input.getText().toString();

            try {
                // Text that is not an integer, or lies outside -32768..32767 (for example
                // "40000"), throws here and leads to the wrong-value toast.
                short rssi = Short.parseShort(value);

                CalibrationData data = new CalibrationData();
                data.type = 0x0a;
                data.value = rssi;

                // value check
                if (rssi < BleDeviceService.HCHO_CAL_MIN || rssi > BleDeviceService.HCHO_CAL_MAX)
                    Toast.makeText(owner.activity, R.string.eng_input_out_of_range, Toast.LENGTH_LONG).show();
                else {
                    // The value is sent only after it passes the bounds check, so out-of-range
                    // input never reaches the device.
                    owner.sendSetting(data);

                    // The HCHO button is disabled with argument 10 right after sending, so the
                    // user cannot send again at once.
                    owner.disableButtonTemporarily(owner.hchoButton, 10);
                }
            } catch (NumberFormatException e) {
                Toast.makeText(owner.activity, R.string.eng_input_wrong_value, Toast.LENGTH_LONG).show();
            }

        }

        // reset the input field
        owner.inputField = null;
    }
}
