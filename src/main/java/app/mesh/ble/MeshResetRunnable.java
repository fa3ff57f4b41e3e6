/*
 * Asks the add-connect activity's connection to send a mesh reset to the device, after a log line,
 * as a task to post on a handler.
 */
package app.mesh.ble;

import android.util.Log;

import com.cynorix.isd.uno_next.mesh.MeshAddConnectActivity;

public final class MeshResetRunnable implements Runnable {
  public final MeshAddConnectActivity activity;

  public MeshResetRunnable(MeshAddConnectActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    MeshAddConnectActivity activity = this.activity;
    Log.e("MeshAddConnectActivity", "Send Gatt UNO Mesh Reset");

    activity.connection.sendResetMesh();
  }
}
