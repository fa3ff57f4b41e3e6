/*
 * Re-enables the captured button and restores full opacity. An exception thrown by the view is
 * logged under the ErvThresholdFragment tag instead of propagating to the caller.
 */
package app.device;

import android.util.Log;
import android.widget.Button;

public final class EnableButtonRunnable implements Runnable {
    public final Button button;

    @Override
    public final void run() {
        Button button2 = button;
        try {
            button2.setEnabled(true);
            button2.setAlpha(1.0f);
        } catch (Exception e) {
            Log.e(ErvThresholdFragment.TAG, "Object Closed", e);
        }
    }


    public EnableButtonRunnable(Button bButton) {
        button = bButton;
    }

}
