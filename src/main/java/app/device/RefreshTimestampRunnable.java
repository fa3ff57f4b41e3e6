package app.device;

public class RefreshTimestampRunnable implements Runnable {
  public final ScreenController owner;

  @Override
  public void run() {
    if (owner.device != null) {
      // The timestamp is updated even when hidden; only the list refresh waits for the screen to
      // be showing.
      owner.device.lastSeenMillis = System.currentTimeMillis();
      if (owner.isShowing()) owner.sensorAdapter.host.refresh();
    }
  }

  public RefreshTimestampRunnable(ScreenController bScreenController) {
    owner = bScreenController;
  }
}
