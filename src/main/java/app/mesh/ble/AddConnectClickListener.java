/*
 * Click handler that closes the add/connect screen. It closes the GATT link first, then runs any
 * pending static task once, then finishes the activity.
 */
package app.mesh.ble;

import android.view.View;

import com.cynorix.isd.uno_next.mesh.MeshAddConnectActivity;

public final class AddConnectClickListener implements View.OnClickListener {
    public final MeshAddConnectActivity activity;

    public AddConnectClickListener(MeshAddConnectActivity meshAddConnectActivity) {
        this.activity = meshAddConnectActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MeshAddConnectActivity meshAddConnectActivity = this.activity;
        meshAddConnectActivity.closeGatt();
        Runnable runnable = MeshAddConnectActivity.pendingTask;
        if (runnable != null) {
            runnable.run();
            // The shared task is cleared after it runs, so a later close does not run it a second
            // time.
            MeshAddConnectActivity.pendingTask = null;
        }
        meshAddConnectActivity.finish();
    }
}
