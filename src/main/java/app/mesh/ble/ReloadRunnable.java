/*
 * Calls reload on the node-info activity owned by the given session callbacks, as a task to post
 * on a handler.
 */
package app.mesh.ble;

import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

public final class ReloadRunnable implements Runnable {
  public final MeshNodeInfoActivity.SessionCallbacks owner;

  public ReloadRunnable(MeshNodeInfoActivity.SessionCallbacks owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    this.owner.activity.reload();
  }
}
