/*
 * Runnable that shows on the add-connect screen whether publishing to the node's own group
 * succeeded.
 */
package app.mesh.ble;

import com.cynorix.isd.uno_next.R;
import com.cynorix.isd.uno_next.mesh.MeshAddConnectActivity;

/**
 * Success or failure to the UI Based on Publish results
 */
public final class PublishResultTask implements Runnable {
    public final MeshAddConnectActivity.ProvisionCallbacks callback;
    public final boolean success;

    @Override
    public final void run() {
        MeshAddConnectActivity.ProvisionCallbacks callbacks = callback;
        // Success only changes the status text; failure first sets the ERROR state and then writes
        // its own error text, so that text is the one set last.
        if (success) {
            callbacks.activity.tvProvStatus.setText(R.string.mesh_provising_success);
        } else {
            callbacks.activity.setState(MeshAddConnectActivity.ConnectState.ERROR, "on publish result = fail");
            callbacks.activity.tvError.setText("publish to own Group Fail");
        }
    }

    public PublishResultTask(MeshAddConnectActivity.ProvisionCallbacks callbacks, boolean success) {
        this.callback = callbacks;
        this.success = success;
    }
}
