/*
 * Reads the number typed into the engineering fragment's shared inputField, puts it into a new
 * CalibrationData and passes it to the fragment's sendSetting. The fragment owns the field, the PM
 * range bounds and the button that gets locked. This listener only validates the input and chooses
 * which toast to show.
 */
package app.device;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.cynorix.isd.uno_next.R;

import app.device.list.CalibrationData;

/**
 * The PM dialog's calibrate button: sends command 8 with the typed PM2.5 target when it lies in
 * pmRangeMin..pmRangeMax, then locks the PM calibrate button for 10 seconds.
 */
public class IntInputListener implements DialogInterface.OnClickListener {
    public final EngineeringFragment owner;

    public IntInputListener(EngineeringFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EditText input = owner.inputField;
        if (input != null) {
            try {
                // parseInt throws NumberFormatException on empty text, on letters and on values
                // past the int range, so "" or "12a" reach the wrong-value toast below.
                int value = Integer.parseInt(input.getText().toString());
                CalibrationData data = new CalibrationData();
                data.command = 8;
                data.pmTarget = value;
                // Both bounds are inclusive: if pmRangeMin is 10, typing 10 is sent and 9 shows
                // the out-of-range toast.
                if (value >= owner.pmRangeMin && value <= owner.pmRangeMax) {
                    owner.sendSetting(data);
                    owner.disableButtonTemporarily(owner.pmCalibrateButton, 10);
                } else {
                    Toast.makeText(owner.activity, R.string.eng_input_out_of_range, Toast.LENGTH_LONG).show();
                }
            } catch (NumberFormatException e) {
                Toast.makeText(owner.activity, R.string.eng_input_wrong_value, Toast.LENGTH_LONG).show();
            }
        }
        // Runs on every path, including a null field or invalid input, so inputField is never left
        // pointing at the dialog's old EditText.
        owner.inputField = null;
    }
}
