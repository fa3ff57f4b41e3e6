/*
 * Clears working-temp entries through MeshHelper, then reloads the manage activity's node adapter
 * and notifies it, so the shown list is rebuilt after a confirm action.
 */
package app.mesh.ble;

import com.cynorix.isd.uno_next.mesh.MeshManageActivity;

import java.util.Objects;

public final class RefreshListTask implements Runnable {

    public final MeshManageActivity.ConfirmClickListener listener;

    /**
     * Creates RefreshListTask instance
     * @param listener Target confirm click listener
     */
    public RefreshListTask(final MeshManageActivity.ConfirmClickListener listener) {
        this.listener = listener;
    }


    @Override
    public final void run() {
        MeshManageActivity.ConfirmClickListener a = listener;
        Objects.requireNonNull(a);
        // refresh nodes
        MeshHelper.cleanWorkingTemps();
        a.activity.nodeAdapter.reloadItems();
        // reloadItems only replaces the backing list; this call is what makes the RecyclerView
        // redraw its rows.
        a.activity.nodeAdapter.notifyDataSetChanged();
    }
}
