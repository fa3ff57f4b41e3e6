package app.device;

import android.view.View;

/**
 * Hides the command dialog when it exists.
 */
public class HideViewRunnable2 implements Runnable {
  public final WifiScreen host;

  @Override
  public void run() {
    if (host.commandDialog != null) host.commandDialog.setVisibility(View.GONE);
  }

  public HideViewRunnable2(WifiScreen bHost) {
    host = bHost;
  }
}
