/*
 * Shows the settings fragment's sending overlay while holding the fragment's lock, so it cannot
 * interleave with other updates to that overlay.
 */
package app.device;

import android.view.View;

import com.cynorix.isd.uno_next.R;

/**
 * Shows the settings screen's overlay with the sending text while a setting request is out.
 */
public final class SendingStatusTask implements Runnable {
    public final SettingsFragment fragment;

    public SendingStatusTask(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        synchronized (fragment) {
            if (fragment.dialogText != null) {
                fragment.dialogText.setText(R.string.sending);
            }
            // Shown even when dialogText is absent, in which case the overlay keeps whatever text
            // it had.
            fragment.dialogView.setVisibility(View.VISIBLE);
        }
    }
}
