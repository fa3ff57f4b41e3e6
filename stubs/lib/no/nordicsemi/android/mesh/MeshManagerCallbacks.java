// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh;

import no.nordicsemi.android.mesh.provisionerstates.UnprovisionedMeshNode;

/**
 * Network life-cycle events and the PDUs that MeshManagerApi wants written to the device.
 */
public interface MeshManagerCallbacks {
  void onNetworkLoaded(MeshNetwork meshNetwork);

  void onNetworkUpdated(MeshNetwork meshNetwork);

  void onNetworkLoadFailed(String error);

  void onNetworkImported(MeshNetwork meshNetwork);

  void onNetworkImportFailed(String error);

  /** A provisioning PDU to write to the device's provisioning data-in characteristic. */
  void sendProvisioningPdu(UnprovisionedMeshNode meshNode, byte[] pdu);

  /** A network PDU to write to the device's proxy data-in characteristic. */
  void onMeshPduCreated(byte[] pdu);

  int getMtu();
}
