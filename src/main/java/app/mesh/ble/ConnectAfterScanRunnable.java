/*
 * Moves the add-connect activity to the CONNECTING state, then starts provisioning the scanned
 * device under its serial number.
 */
package app.mesh.ble;

import com.cynorix.isd.uno_next.mesh.MeshAddConnectActivity;

public final class ConnectAfterScanRunnable implements Runnable {
  public final MeshAddConnectActivity activity;

  public ConnectAfterScanRunnable(MeshAddConnectActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    MeshAddConnectActivity activity = this.activity;

    // The state is set first, so it already shows connecting when provisioning begins.
    activity.setState(MeshAddConnectActivity.ConnectState.CONNECTING, "connecting after scan");
    activity.connection.startProvisioning(activity.bleDevice, activity.bleDevice.serialNumber);
  }
}
