/*
 * Runnable that refreshes the node-info screen's list by making the adapter reload its items and
 * then notifying it that the data set changed.
 */
package app.mesh.ble;

import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

import java.util.Objects;

public final class ConfigureNodeTask implements Runnable {
    public final MeshNodeInfoActivity activity;

    public ConfigureNodeTask(MeshNodeInfoActivity meshNodeInfoActivity) {
        this.activity = meshNodeInfoActivity;
    }

    @Override
    public final void run() {
        MeshNodeInfoActivity meshNodeInfoActivity = this.activity;
        MeshItemAdapter meshItemAdapter = meshNodeInfoActivity.nodeAdapter;
        String str = meshNodeInfoActivity.node.serialNumber;
        // Throws NullPointerException at once if the activity has no adapter, before any reload is
        // tried.
        Objects.requireNonNull(meshItemAdapter);
        MeshItemAdapter meshItemAdapter2 = this.activity.nodeAdapter;
        meshItemAdapter2.reloadItems();
        meshItemAdapter2.notifyDataSetChanged();
    }
}
