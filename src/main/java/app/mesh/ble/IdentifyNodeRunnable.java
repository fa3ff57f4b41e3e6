/*
 * Asks a provisioning session's mesh API to identify the unprovisioned node with the given UUID,
 * as a step that can be posted or delayed.
 */
package app.mesh.ble;

import app.client.ble.core.mesh.ProvisioningSession;

import java.util.UUID;

public final class IdentifyNodeRunnable implements Runnable {
  public final ProvisioningSession provisioner;
  public final UUID uuid;

  public IdentifyNodeRunnable(ProvisioningSession provisioner, UUID uuid) {
    this.provisioner = provisioner;
    this.uuid = uuid;
  }

  @Override public final void run() {
    ProvisioningSession provisioner = this.provisioner;
    UUID uuid = this.uuid;

    provisioner.meshApi.identifyNode(uuid);
  }
}
