/*
 * Runnable that makes the scan dialog's list redraw from its current scanResults, posted so the
 * redraw runs on the handler's thread.
 */
package app.mesh.ble;

/**
 * Refresh the adapter
 */
public final class AdapterRefreshTask implements Runnable {
    public final MeshScanDialog dialog;

    @Override
    public final void run() {
        dialog.scanAdapter.notifyDataSetChanged();
    }

    public AdapterRefreshTask(MeshScanDialog dialog) {
        this.dialog = dialog;
    }
}
