/*
 * Runnable that logs a service discovery failure and puts the add-connect activity into the ERROR
 * state.
 */
package app.mesh.ble;

import android.util.Log;

import com.cynorix.isd.uno_next.mesh.MeshAddConnectActivity;

import java.util.Objects;

/**
 * Handle unexpected errors during discovery
 */
public final class DiscoveryErrorTask implements Runnable {
    public final MeshGattCallback helper;

    @Override
    public final void run() {
        MeshGattCallback helper = this.helper;
        // A task built without a callback throws NullPointerException here, before anything is
        // logged.
        Objects.requireNonNull(helper);

        Runnable runnable = MeshAddConnectActivity.onComplete;
        Log.e("MeshAddConnectActivity", "Error, Please Try again");
        helper.activity.setState(MeshAddConnectActivity.ConnectState.ERROR, "Service discovery error");
    }

    public DiscoveryErrorTask(MeshGattCallback helper) {
        this.helper = helper;
    }

}
