/*
 * Fires the scan dialog's scan button from code, which runs its click listener as a tap would.
 */
package app.mesh.ble;

public final class ButtonClickRunnable implements Runnable {
  public final MeshScanDialog dialog;

  public ButtonClickRunnable(MeshScanDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public final void run() {
    this.dialog.scanButton.callOnClick();
  }
}
