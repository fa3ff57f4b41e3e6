/*
 * Runs the static onComplete callback, clears it and closes the add-connect activity.
 */
package app.mesh.ble;

import com.cynorix.isd.uno_next.mesh.MeshAddConnectActivity;

public final class FinishAfterCallbackRunnable implements Runnable {
  public final MeshAddConnectActivity activity;

  public FinishAfterCallbackRunnable(MeshAddConnectActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    MeshAddConnectActivity activity = this.activity;

    // onComplete must be set before this runs; clearing it afterwards keeps it from running a
    // second time.
    MeshAddConnectActivity.onComplete.run();
    MeshAddConnectActivity.onComplete = null;
    activity.finish();
  }
}
