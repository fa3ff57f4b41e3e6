/*
 * Runnable that logs the string given at construction and then passes that same string to the
 * shared helper's resetAndRemoveNode.
 */
package app.mesh.ble;

import android.util.Log;

import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

import app.ble.scan.SensorDevice;

public final class ResetOtherNodeTask implements Runnable {
    public final String address;

    public ResetOtherNodeTask(String str) {
        this.address = str;
    }

    @Override
    public final void run() {
        String str = this.address;
        SensorDevice device = MeshNodeInfoActivity.currentDevice;
        Log.e("MeshNodeInfoActivity", "Reset Other:" + str);
        MeshNodeInfoActivity.meshHelper.resetAndRemoveNode(str);
    }
}
