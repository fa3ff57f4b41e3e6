/*
 * Reserves a unicast address from the shared mesh network for an unprovisioned node, sized by the
 * element count in its provisioning capabilities, and logs the result.
 */
package app.mesh.ble;

import android.util.Log;

import no.nordicsemi.android.mesh.MeshNetwork;
import no.nordicsemi.android.mesh.provisionerstates.UnprovisionedMeshNode;

public final class UnicastAddressRunnable implements Runnable {
  public final UnprovisionedMeshNode node;

  public UnicastAddressRunnable(UnprovisionedMeshNode node) {
    this.node = node;
  }

  @Override
  public final void run() {
    String s;
    UnprovisionedMeshNode node = this.node;

    try {
      if (node.getProvisioningCapabilities() != null) {
        MeshNetwork meshNetwork = MeshHelper.meshManager.getMeshNetwork();
        // Picks a start address with room for that many elements in the selected provisioner's
        // range, and assignUnicastAddress then claims it.
        int address = meshNetwork.nextAvailableUnicastAddress(
            node.getProvisioningCapabilities().getNumberOfElements(),
            meshNetwork.getSelectedProvisioner());
        meshNetwork.assignUnicastAddress(address);
        // For address 5, the log reads "Get Free unicast Addr=5, 0x5".
        s = ("Get Free unicast Addr=" + address + ", 0x") + Integer.toHexString(address);
      } else {
        s = "No capabilities!!";
      }
      Log.e("MeshCommon", s);
    } catch (IllegalArgumentException e) {
      Log.e("MeshCommon", "Mesh Node Empty!");
    }
  }
}
