/*
 * When run, asks MeshHelper.isSubscribed about the two strings given at construction and reports
 * the boolean result to the session callbacks' onSubscribeResult.
 */
package app.mesh.ble;

import app.client.ble.core.mesh.ProvisioningSession;

public final class ReportMessageTask implements Runnable {

    public final ProvisioningSession helper;
    public final String firstArg;
    public final String secondArg;

    public ReportMessageTask(final ProvisioningSession helper, final String firstArg, final String secondArg) {
        this.helper = helper;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public final void run() {
        helper.callbacks.onSubscribeResult(MeshHelper.isSubscribed(firstArg, secondArg));
    }
}
