/*
 * Switches the add-connect activity to the ERROR state with a prefixed log text, and shows the raw
 * message in the error view; it touches views, so it must run on the UI thread.
 */
package app.mesh.ble;

import com.cynorix.isd.uno_next.mesh.MeshAddConnectActivity;

public final class ReportErrorTask implements Runnable {

    public final MeshAddConnectActivity.ProvisionCallbacks callback;
    public final String errorMessage;

    public ReportErrorTask(final MeshAddConnectActivity.ProvisionCallbacks callback, final String errorMessage) {
        this.callback = callback;
        this.errorMessage = errorMessage;
    }

    @Override
    public final void run() {
        MeshAddConnectActivity a = callback.activity;
        a.setState(MeshAddConnectActivity.ConnectState.ERROR, "helper report onerror:" + errorMessage);
        a.tvError.setText(this.errorMessage);
    }
}
