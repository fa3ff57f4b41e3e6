/*
 * Runnable that re-enables the given button and restores full opacity, logging any exception
 * thrown by the button update instead of letting it propagate.
 */
package app.device;

import android.util.Log;
import android.widget.Button;

public final class ButtonEnabler implements Runnable {
    public final Button button;

    public final void run() {
        try {
            button.setEnabled(true);
            button.setAlpha(1.0f);
        } catch (Exception localException) {
            Log.e(EngineeringFragment.LOG_TAG, "Object Closed", localException);
        }
    }

    public ButtonEnabler(Button paramButton) {
        this.button = paramButton;
    }
}
