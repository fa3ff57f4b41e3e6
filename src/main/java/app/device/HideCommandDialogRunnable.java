/*
 * Sets the host's command dialog to GONE, which also frees its layout space; a null dialog is
 * skipped.
 */
package app.device;

import android.view.View;

/**
 * Hides the command dialog when it exists.
 */
public class HideCommandDialogRunnable implements Runnable {
  public final WifiScreen host;

  @Override
  public void run() {
    if (host.commandDialog != null) host.commandDialog.setVisibility(View.GONE);
  }

  public HideCommandDialogRunnable(WifiScreen bHost) {
    host = bHost;
  }
}
