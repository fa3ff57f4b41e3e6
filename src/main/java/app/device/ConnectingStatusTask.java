/*
 * A UI task that puts the error fragment's overlay into its connecting state.
 */
package app.device;

import android.view.View;

import com.cynorix.isd.uno_next.ErvErrorFragment;
import com.cynorix.isd.uno_next.R;

/**
 * Shows the error fragment's overlay with the connecting text; HideErrorRunnable hides it again.
 */
public class ConnectingStatusTask implements Runnable {
    public final ErvErrorFragment fragment;

    public ConnectingStatusTask(ErvErrorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The text is set only when the fragment has a dialogText view. The overlay is made
        // visible in either case.
        if (fragment.dialogText != null) {
            fragment.dialogText.setText(R.string.connecting_ellipsis);
        }
        fragment.dialogView.setVisibility(View.VISIBLE);
    }
}
