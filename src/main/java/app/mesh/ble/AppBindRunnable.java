/*
 * Takes the next queued app-bind command from a provisioning session and schedules it 100 ms later
 * as a MeshSendLogTask aimed at the provisioned node's unicast address.
 */
package app.mesh.ble;

import app.client.ble.core.mesh.ProvisioningSession;

import no.nordicsemi.android.mesh.transport.ConfigModelAppBind;

public final class AppBindRunnable implements Runnable {
  public final ProvisioningSession provisioner;

  public AppBindRunnable(ProvisioningSession provisioner) {
    this.provisioner = provisioner;
  }

  @Override public final void run() {
    ProvisioningSession provisioner = this.provisioner;

    // An empty queue does nothing, and each run handles at most one command.
    if (provisioner.bindQueue.size() > 0) {
      ConfigModelAppBind command = provisioner.bindQueue.get(0);
      provisioner.bindQueue.remove(0);

      int n = provisioner.provisionedNode.getUnicastAddress();
      provisioner.handler.postDelayed(
          new MeshSendLogTask(provisioner, command, n),
          100);
    }
  }
}
