/*
 * When run, logs that the fragment closed and clears the SettingsFragment's pendingFlag.
 */
package app.device;

import android.util.Log;

public class DialogDismissRunnable implements Runnable {
    public final SettingsFragment fragment;

    public DialogDismissRunnable(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Log.i(SettingsFragment.TAG, "frag close, isDialogShow = false");
        fragment.pendingFlag = false;
    }
}
