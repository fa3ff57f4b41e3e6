/*
 * Handles the bind button: writes a bind request to the device's write characteristic over the
 * open GATT connection, then disables the button and asks the user to press the device's own bind
 * button.
 */
package app.mesh.ble;

import android.util.Log;
import android.view.View;

import com.cynorix.isd.uno_next.R;
import com.cynorix.isd.uno_next.mesh.MeshAddConnectActivity;

import app.ble.scan.SensorDevice;

public final class BindClickListener implements View.OnClickListener {
  public final MeshAddConnectActivity activity;

  public BindClickListener(MeshAddConnectActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    MeshAddConnectActivity activity = this.activity;

    Log.i("MeshAddConnectActivity", "btnBind click");
    Log.i("MeshAddConnectActivity", "Send bind Command");

    // bind opcode followed by a running counter
    byte[] command = new byte[]{6, (byte) activity.retryState++};

    // The post-increment sends the current counter and then advances it, and the byte cast keeps
    // the low 8 bits: retryState 0 sends {6, 0}, and 256 sends {6, 0} again.
    activity.bleDevice.writeCharacteristic.setValue(command);
    SensorDevice device = activity.bleDevice;
    // The gatt and writeCharacteristic used here are set in MeshGattCallback.onServicesDiscovered,
    // so this click relies on discovery having succeeded.
    device.gatt.writeCharacteristic(device.writeCharacteristic);

    activity.tvBindTitle.setText(R.string.long_press_the_bind_button_on_device);
    // The button is disabled and dimmed so the request is not sent again while the device's reply
    // is awaited.
    activity.btnBind.setEnabled(false);
    activity.btnBind.setAlpha(0.3F);
  }
}
