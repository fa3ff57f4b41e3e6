/*
 * Runnable that puts the add/connect screen into the connecting state and starts provisioning its
 * BLE device. The device's serial number is passed as the second argument.
 */
package app.mesh.ble;

import com.cynorix.isd.uno_next.mesh.MeshAddConnectActivity;

public final class ConnectTask implements Runnable {
    public final MeshAddConnectActivity activity;


    public ConnectTask(MeshAddConnectActivity meshAddConnectActivity) {
        this.activity = meshAddConnectActivity;
    }

    @Override
    public final void run() {
        MeshAddConnectActivity meshAddConnectActivity = this.activity;
        // The state is set before provisioning is started.
        meshAddConnectActivity.setState(MeshAddConnectActivity.ConnectState.CONNECTING, "connecting");
        meshAddConnectActivity.connection.startProvisioning(meshAddConnectActivity.bleDevice, meshAddConnectActivity.bleDevice.serialNumber);
    }
}
