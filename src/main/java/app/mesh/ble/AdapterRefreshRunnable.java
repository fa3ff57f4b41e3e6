/*
 * Tells the scan dialog's list adapter that its data changed, so the list redraws from the current
 * scan results.
 */
package app.mesh.ble;

public final class AdapterRefreshRunnable implements Runnable {
  public final MeshScanDialog dialog;

  public AdapterRefreshRunnable(MeshScanDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public final void run() {
    this.dialog.scanAdapter.notifyDataSetChanged();
  }
}
