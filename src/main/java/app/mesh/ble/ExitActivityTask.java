/*
 * Closes the node info activity's connections, removes every pending handler callback and message
 * so none runs later, then finishes the activity.
 */
package app.mesh.ble;

import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

public final class ExitActivityTask implements Runnable {

    public final MeshNodeInfoActivity activity;

    public ExitActivityTask(final MeshNodeInfoActivity activity) {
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
