/*
 * Runnable that appends every sensor source held by the shared mesh helper to the sample list of
 * the poll task's activity. It keeps the existing samples instead of replacing them.
 */
package app.mesh.ble;

import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

public final class NodeListSyncTask implements Runnable {
    public final MeshNodeInfoActivity.PollTask owner;

    public NodeListSyncTask(MeshNodeInfoActivity.PollTask pollTask) {
        this.owner = pollTask;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.owner.activity.samples.addAll(MeshNodeInfoActivity.meshHelper.sensorSources);
    }
}
