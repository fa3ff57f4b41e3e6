/*
 * Shows a firmware-update progress value that is captured when the task is built. It sets the bar
 * to determinate with a 0–100 scale, so a progress of 42 fills 42 percent of the bar.
 */
package app.device.settings;

import android.view.View;

public final class ProgressRunnable implements Runnable {
    public final FirmwareUpdateFragment fragment;
    public final int progress;

    public ProgressRunnable(FirmwareUpdateFragment fragment, int progress) {
        this.fragment = fragment;
        this.progress = progress;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.fragment.progressBar.setVisibility(View.VISIBLE);
        this.fragment.progressBar.setIndeterminate(false);
        this.fragment.progressBar.setMax(100);
        this.fragment.progressBar.setProgress(this.progress);
    }
}
