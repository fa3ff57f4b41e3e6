package app.device;

import app.device.list.StringSpinnerAdapter;
import app.ble.scan.SensorDevice;

public class SpinnerRefreshRunnable implements Runnable {
    public final ErvThresholdFragment owner;

    public SpinnerRefreshRunnable(ErvThresholdFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        SensorDevice device = owner.device;
        // Nothing is refreshed until the fragment has a device.
        if (device == null)
            return;

        // for handling user defined value reload
        if (owner.co2Spinner != null) {
            // Position 6 shows the custom value as the prompt text; position 5 is used otherwise.
            // Every spinner below follows this same pattern (max speed, with 3 options: 4 and 3).
            // notifyDataSetChanged makes the spinner draw the new prompt.
            if (device.ervThreshold.valid) { // user defined
                // The adapter must be a StringSpinnerAdapter or this cast throws.
                StringSpinnerAdapter adapter = (StringSpinnerAdapter) owner.co2Spinner.getAdapter();
                // String.format uses the default locale for the digits.
                adapter.updatePrompt(String.format("%d", device.ervThreshold.co2Threshold) + " ppm");
                adapter.notifyDataSetChanged();
                owner.co2Spinner.setSelection(6);
            }
            else
                owner.co2Spinner.setSelection(5);
        }

        if (owner.pm2p5Spinner != null) {
            if (device.ervThreshold.valid) { // user defined
                StringSpinnerAdapter adapter = (StringSpinnerAdapter) owner.pm2p5Spinner.getAdapter();
                adapter.updatePrompt(String.format("%d", device.ervThreshold.pm25Threshold) + " \u03BCg/m3"); // reset the custom value
                adapter.notifyDataSetChanged();
                owner.pm2p5Spinner.setSelection(6);
            }
            else
                owner.pm2p5Spinner.setSelection(5);
        }

        if (owner.pm10Spinner != null) {
            if (device.ervThreshold.valid) { // user defined
                StringSpinnerAdapter adapter = (StringSpinnerAdapter) owner.pm10Spinner.getAdapter();
                adapter.updatePrompt(String.format("%d", device.ervThreshold.pm10Threshold) + " \u03BCg/m3"); // reset the custom value
                adapter.notifyDataSetChanged();
                owner.pm10Spinner.setSelection(6);
            }
            else
                owner.pm10Spinner.setSelection(5);
        }

        if (owner.maxSpeedSpinner != null) {
            if (device.ervThreshold.valid) { // user defined
                StringSpinnerAdapter adapter = (StringSpinnerAdapter) owner.maxSpeedSpinner.getAdapter();
                adapter.updatePrompt(String.format("%d", device.ervThreshold.maxSpeed) + " speed"); // reset the custom value
                adapter.notifyDataSetChanged();
                owner.maxSpeedSpinner.setSelection(4);
            }
            else
                owner.maxSpeedSpinner.setSelection(3);
        }
    }
}
