/*
 * Shows the Wi-Fi setup result on the WifiScreen. It sets the result text and icon from the two
 * flags, hides the sending icon and reveals the command dialog. Each view is null-checked
 * separately, so a missing view only skips its own update.
 */
package app.device;

import android.view.View;

import com.cynorix.isd.uno_next.R;

public class WifiStatusRunnable implements Runnable {
  public final boolean connected;
  public final boolean serverFailed;
  public final WifiScreen host;

  @Override
  public void run() {
    if (host.resultText != null) {
      String text;
      // There are three outcomes. Connected shows the connected text and ignores serverFailed. Not
      // connected with serverFailed shows the connected line plus a server-failure line. Otherwise
      // it shows "Wi-Fi" followed by the failure text.
      if (connected) {
        text = host.hostActivity.getString(R.string.wifi_connected);
      } else {
        if (serverFailed) {
          text = host.hostActivity.getString(R.string.wifi_connected) + "\n" + host.hostActivity.getString(R.string.fail_to_connect_to_server);
        } else {
          text = "Wi-Fi " + host.hostActivity.getString(R.string.fail_to_connect);
        }
      }
      host.resultText.setText(text);
    }
    if (host.resultIcon != null) {
      // The icon depends only on connected, so a server failure still shows the disconnect icon.
      host.resultIcon.setImageResource(connected? R.drawable.check: R.drawable.disconnect);
      host.resultIcon.setVisibility(View.VISIBLE);
    }
    // INVISIBLE hides the sending icon but keeps its layout space.
    if (host.sendingIcon != null) host.sendingIcon.setVisibility(View.INVISIBLE);
    if (host.commandDialog != null) host.commandDialog.setVisibility(View.VISIBLE);
  }

  public WifiStatusRunnable(WifiScreen bHost, boolean bConnected, boolean bServerFailed) {
    host = bHost;
    connected = bConnected;
    serverFailed = bServerFailed;
  }
}
