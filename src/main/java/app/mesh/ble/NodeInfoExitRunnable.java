/*
 * Leaves the node-info screen: disconnects, clears the activity's handler, then finishes the
 * activity.
 */
package app.mesh.ble;

import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

public final class NodeInfoExitRunnable implements Runnable {
  public final MeshNodeInfoActivity.SessionCallbacks owner;

  public NodeInfoExitRunnable(MeshNodeInfoActivity.SessionCallbacks owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    MeshNodeInfoActivity.SessionCallbacks callbacks = this.owner;

    callbacks.activity.disconnect();
    // Passing null removes every callback and message, so nothing queued runs after exit.
    callbacks.activity.handler.removeCallbacksAndMessages(null);
    callbacks.activity.finish();
  }
}
