/*
 * Closes the node-info activity that the given session callbacks belong to, as a task to post on a
 * handler.
 */
package app.mesh.ble;

import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

public final class FinishActivityRunnable implements Runnable {
  public final MeshNodeInfoActivity.SessionCallbacks owner;

  public FinishActivityRunnable(MeshNodeInfoActivity.SessionCallbacks owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    this.owner.activity.finish();
  }
}
