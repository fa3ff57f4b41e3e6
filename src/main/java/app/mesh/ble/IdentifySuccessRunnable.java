/*
 * Once identification has succeeded, logs it, marks the session ready and runs its next
 * provisioning step.
 */
package app.mesh.ble;

import app.client.ble.core.mesh.ProvisioningSession;

public final class IdentifySuccessRunnable implements Runnable {
  public final ProvisioningSession provisioner;

  public IdentifySuccessRunnable(ProvisioningSession provisioner) {
    this.provisioner = provisioner;
  }

  @Override
  public final void run() {
    ProvisioningSession provisioner = this.provisioner;

    provisioner.callbacks.logMessage("Indentify success, Start Prov");
    // ready is set before the step runs, so that step already sees it.
    provisioner.ready = true;
    provisioner.runProvisioningStep();
  }
}
