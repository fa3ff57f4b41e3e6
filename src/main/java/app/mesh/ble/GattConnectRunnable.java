/*
 * Switches the add-connect activity to the BIND state and opens a direct GATT connection to the
 * device, with a new MeshGattCallback driving discovery and binding.
 */
package app.mesh.ble;

import android.bluetooth.BluetoothAdapter;

import com.cynorix.isd.uno_next.mesh.MeshAddConnectActivity;

public final class GattConnectRunnable implements Runnable {
  public final MeshAddConnectActivity activity;

  public GattConnectRunnable(MeshAddConnectActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    MeshAddConnectActivity activity = this.activity;

    activity.setState(MeshAddConnectActivity.ConnectState.BIND, "BIND");
    BluetoothAdapter.getDefaultAdapter();

    MeshGattCallback callback = new MeshGattCallback(activity);

    // The callback is stored on the activity so the one in use can be reached later.
    activity.gattCallback = callback;
    // With autoConnect false, the connection is attempted right away instead of waiting for the
    // device to appear.
    activity.bleDevice.bluetoothDevice.connectGatt(activity, false, callback);
  }
}
