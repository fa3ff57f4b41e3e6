package app.mesh.ble;

import com.cynorix.isd.uno_next.mesh.MeshManageActivity;

/**
 * Update the Mesh network node list in the UI
 */
public final class MeshListReloadTask implements Runnable {
    public final MeshManageActivity activity;

    @Override
    public final void run() {
        // Only redraws; unlike the refresh tasks it does not reload nodes or clear temps.
        activity.nodeAdapter.notifyDataSetChanged();
    }

    public MeshListReloadTask(MeshManageActivity activity) {
        this.activity = activity;
    }

}
