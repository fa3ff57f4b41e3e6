/*
 * Runnable posted after a network import. It clears MeshHelper's working temps, then reloads the
 * managing activity's node list and redraws it.
 */
package app.mesh.ble;

import java.util.Objects;

public final class ImportResetFinishTask implements Runnable {
    public final ImportNetworkCallback importCallback;

    public ImportResetFinishTask(ImportNetworkCallback importNetworkCallback) {
        this.importCallback = importNetworkCallback;
    }

    @Override
    public final void run() {
        ImportNetworkCallback importNetworkCallback = this.importCallback;
        // Throws NullPointerException at once if built with a null callback.
        Objects.requireNonNull(importNetworkCallback);
        MeshHelper.cleanWorkingTemps();
        importNetworkCallback.activity.nodeAdapter.reloadItems();
        importNetworkCallback.activity.nodeAdapter.notifyDataSetChanged();
    }
}
