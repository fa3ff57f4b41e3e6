/*
 * Maps the device's mode, power and speed to one selected card and one lit speed icon out of six,
 * then updates the error, filter and timer views. It holds the controller's lock while it reads
 * the device and changes the views.
 */
package app.device;

import android.view.View;
import android.widget.ImageView;

import app.ble.scan.SensorDevice;

import com.cynorix.isd.uno_next.R;

/**
 * Redraws the ERV control screen from the device state; run on the UI thread. The card of the
 * reported mode becomes the selected one (mode 0 turbo, 2 smart, 1 manual: off without power,
 * else low for speed 1, mid for speed 2 and high above), the error view follows the error codes
 * (lowLight), the filter view the filter usage in percent (ervState, 100 or more is due), and the
 * timer display the countdown.
 */
public class RefreshViewsTask implements Runnable {
    public final AppController controller;

    public RefreshViewsTask(AppController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        AppController c = controller;
        // Locks on the controller so the device and views are read and changed as one step.
        synchronized (c) {
            SensorDevice device = c.device;
            // Nothing to draw before onCreateView has built the views.
            if (device == null || c.turboBackground == null) {
                return;
            }
            ImageView card;
            // Icon slot for setSpeedIconState: 0 turbo, 1 smart, 2 high, 3 mid, 4 low, 5 off.
            int index;
            // Mode is checked before power, so turbo or smart stays selected even when lightOn is
            // false.
            if (device.ctlMode == 0) {
                card = c.turboBackground;
                index = 0;
            } else if (device.ctlMode == 2) {
                card = c.smartBackground;
                index = 1;
            } else if (!device.lightOn) {
                card = c.offBackground;
                index = 5;
            } else if (device.fanSpeed == 1) {
                card = c.lowBackground;
                index = 4;
            } else if (device.fanSpeed == 2) {
                card = c.midBackground;
                index = 3;
            } else {
                card = c.highBackground;
                index = 2;
            }
            // Backgrounds change only when the selection moves. The old card goes back to
            // erv_card_none if it was the high card, and to erv_card otherwise.
            if (c.selectedView != card) {
                if (c.selectedView != null) {
                    c.selectedView.setBackgroundResource(c.selectedView == c.highBackground
                            ? R.drawable.erv_card_none : R.drawable.erv_card);
                }
                c.selectedView = card;
                card.setBackgroundResource(R.drawable.erv_card_active);
            }
            // Exactly one of the six icons is active, namely the one matching index.
            for (int i = 0; i < 6; i++) {
                AppController.setSpeedIconState(c, i, i == index);
            }
            c.errorView.setVisibility(device.lowLight ? View.VISIBLE : View.GONE);
            // A negative usage reads as unknown: "--" is shown and the due icon is hidden.
            if (device.ervState < 0) {
                c.filterLifeText.setText("--");
                c.filterErrorIcon.setVisibility(View.GONE);
            } else {
                c.filterLifeText.setText(device.ervState + "%");
                // For example, 99 shows "99%" without the icon, and 100 or 130 show it.
                c.filterErrorIcon.setVisibility(device.ervState >= 100 ? View.VISIBLE : View.GONE);
            }
            c.updateTimerDisplay(false);
        }
    }
}
