/*
 * Moves the add-connect activity into the PROVISING state and shows the provisioning success text;
 * it touches views, so it must run on the UI thread.
 */
package app.mesh.ble;

import com.cynorix.isd.uno_next.R;
import com.cynorix.isd.uno_next.mesh.MeshAddConnectActivity;

public final class ProvisioningSuccessTask implements Runnable {
    public final MeshAddConnectActivity.ProvisionCallbacks callback;

    public ProvisioningSuccessTask(final MeshAddConnectActivity.ProvisionCallbacks callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        MeshAddConnectActivity a = callback.activity;
        a.setState(MeshAddConnectActivity.ConnectState.PROVISING, "Porvising");
        a.tvProvStatus.setText(R.string.mesh_provising_success);
    }
}
