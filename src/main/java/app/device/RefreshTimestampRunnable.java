/*
 * Stamps the controller's device with the current wall-clock time. The sensor list is redrawn only
 * while the controller is visible. With no device, nothing happens.
 */
package app.device;

public class RefreshTimestampRunnable implements Runnable {
  public final ScreenController owner;

  @Override
  public void run() {
    if (owner.device != null) {
      owner.device.lastSeenMillis = System.currentTimeMillis();
      if (owner.isVisible()) owner.sensorAdapter.notifyDataSetChanged();
    }
  }

  public RefreshTimestampRunnable(ScreenController bScreenController) {
    owner = bScreenController;
  }
}
