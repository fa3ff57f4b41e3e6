/*
 * Ends the scan dialog's refresh busy state: hides its progress bar and re-enables the view passed
 * in, which ScanRefreshClickListener gives as its clicked button.
 */
package app.mesh.ble;

import android.view.View;

public final class ScanResetRunnable implements Runnable {
  public final MeshScanDialog dialog;         public final View v;

  public ScanResetRunnable(MeshScanDialog dialog, View v) {
    this.dialog = dialog;
    this.v = v;
  }

  @Override
  public final void run() {
    MeshScanDialog dialog = this.dialog;
    View v = this.v;

    dialog.progressBar.setVisibility(View.GONE);
    v.setEnabled(true);
  }
}
