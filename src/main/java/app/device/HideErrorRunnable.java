/*
 * When run, hides the ErvErrorFragment's dialog view by setting it to GONE.
 */
package app.device;

import android.view.View;

import com.cynorix.isd.uno_next.ErvErrorFragment;

public class HideErrorRunnable implements Runnable {
    public final ErvErrorFragment fragment;

    public HideErrorRunnable(ErvErrorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.dialogView.setVisibility(View.GONE);
    }
}
