/*
 * Sends a two-byte bind-cancel command to the device when its write characteristic and GATT are
 * both present, then always schedules the activity's GATT close 100 ms later on the activity
 * handler.
 */
package app.mesh.ble;

import android.util.Log;

import com.cynorix.isd.uno_next.mesh.MeshAddConnectActivity;

import java.util.Objects;

public final class CancelBindTask implements Runnable {

    public final MeshAddConnectActivity activity;

    public CancelBindTask(final MeshAddConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MeshAddConnectActivity a = activity;
        Objects.requireNonNull(a);

        Log.i("MeshAddConnectActivity", "Send IAQ_CMD_BIND_CANCEL");
        if (a.bleDevice != null &&
                a.bleDevice.writeCharacteristic != null &&
                a.bleDevice.gatt != null) {
            byte[] cmd = new byte[2];
            cmd[0] = 0x0A;
            // The current retryState is sent, then incremented, so successive runs send successive
            // values.
            cmd[1] = a.retryState++;
            a.bleDevice.writeCharacteristic.setValue(cmd);
            a.bleDevice.gatt.writeCharacteristic(a.bleDevice.writeCharacteristic);
        }

        a.handler.postDelayed(()-> activity.closeGatt(), 100);
    }
}
