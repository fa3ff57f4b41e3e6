/*
 * Runnable that marks binding as succeeded on the add-connect activity, then restarts monitoring
 * of that activity's device.
 */
package app.mesh.ble;

import android.util.Log;

import com.cynorix.isd.uno_next.mesh.MeshAddConnectActivity;

/**
 * Report the bind success state, then restart the device's monitoring
 */
public final class BindSuccessTask implements Runnable {
    public final MeshGattCallback helper;

    @Override
    public final void run() {
        MeshGattCallback helper = this.helper;
        helper.activity.setState(MeshAddConnectActivity.ConnectState.BIND_SUCCESS, "bind success");
        // A failure to restart monitoring is only logged; the BIND_SUCCESS state set just before
        // stays as it is.
        try {
            helper.activity.bleDevice.startMonitoring();
        } catch (Exception e) {
            Runnable runnable = MeshAddConnectActivity.onComplete;
            Log.e("MeshAddConnectActivity", "insert again fail", e);
        }
    }

    public BindSuccessTask(MeshGattCallback helper) {
        this.helper = helper;
    }

}
