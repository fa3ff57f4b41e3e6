/*
 * Runnable that hides the owning threshold fragment's dialog view, removing it from layout,
 * whenever it runs.
 */
package app.device;

import android.view.View;

public class HideViewRunnable implements Runnable {
    public final ErvThresholdFragment owner;

    public HideViewRunnable(ErvThresholdFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.dialogView.setVisibility(View.GONE);
    }
}
