/*
 * Runnable posted after a network reset. It clears MeshHelper's working temps, then reloads the
 * managing activity's node list and redraws it.
 */
package app.mesh.ble;

import java.util.Objects;

public final class ResetNetworkFinishTask implements Runnable {
    public final ResetNetworkTask resetTask;

    public ResetNetworkFinishTask(ResetNetworkTask resetNetworkTask) {
        this.resetTask = resetNetworkTask;
    }

    @Override
    public final void run() {
        ResetNetworkTask resetNetworkTask = this.resetTask;
        // Fails fast with NullPointerException on a null reset task.
        Objects.requireNonNull(resetNetworkTask);
        MeshHelper.cleanWorkingTemps();
        resetNetworkTask.activity.nodeAdapter.reloadItems();
        resetNetworkTask.activity.nodeAdapter.notifyDataSetChanged();
    }
}
