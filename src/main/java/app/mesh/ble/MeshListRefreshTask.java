package app.mesh.ble;

import android.util.Log;

import com.cynorix.isd.uno_next.mesh.MeshManageActivity;

import java.util.Objects;

/**
 * Reload the mesh node list and refresh the adapter
 */
public final class MeshListRefreshTask implements Runnable {
    public final MeshManageActivity activity;

    @Override
    public final void run() {
        MeshManageActivity activity = this.activity;
        // Fails fast if the task was built with a null activity, before any temporary state is
        // cleared.
        Objects.requireNonNull(activity);
        
        // Working temps are cleared before the reload, so the reloaded list is built without them.
        MeshHelper.cleanWorkingTemps();
        activity.nodeAdapter.reloadItems();
        Log.e("MeshManageActivity", "Mesh Size=" + activity.nodeAdapter.items.size());
        // Notify only after reloadItems, so the adapter redraws from the new node list.
        activity.nodeAdapter.notifyDataSetChanged();
    }

    public MeshListRefreshTask(MeshManageActivity activity) {
        this.activity = activity;
    }
}
