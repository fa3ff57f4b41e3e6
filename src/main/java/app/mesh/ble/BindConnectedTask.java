/*
 * Runnable that puts the add-connect activity held by the given GATT callback into the
 * BIND_CONNECTED state, with an empty message.
 */
package app.mesh.ble;

import com.cynorix.isd.uno_next.mesh.MeshAddConnectActivity;

/**
 * Report the BIND_CONNECTED state to the activity.
 */
public final class BindConnectedTask implements Runnable {
    public final MeshGattCallback helper;

    @Override
    public final void run() {
        helper.activity.setState(MeshAddConnectActivity.ConnectState.BIND_CONNECTED, "");
    }

    public BindConnectedTask(MeshGattCallback helper) {
        this.helper = helper;
    }
}
