/*
 * Shuts the node info activity down: connections close first, then all pending handler callbacks
 * and messages are dropped, then the activity finishes.
 */
package app.mesh.ble;

import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

public final class FinishActivityTask implements Runnable {

    public final MeshNodeInfoActivity activity;

    public FinishActivityTask(final MeshNodeInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MeshNodeInfoActivity a = activity;
        a.closeConnections();
        a.handler.removeCallbacksAndMessages(null);
        a.finish();
    }
}
