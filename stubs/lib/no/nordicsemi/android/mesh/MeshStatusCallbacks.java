// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh;

import no.nordicsemi.android.mesh.transport.ControlMessage;
import no.nordicsemi.android.mesh.transport.MeshMessage;

/**
 * Messages sent to and received from provisioned nodes.
 */
public interface MeshStatusCallbacks {
  void onTransactionFailed(int dst, boolean hasIncompleteTimerExpired);

  void onUnknownPduReceived(int src, byte[] accessPayload);

  void onBlockAcknowledgementProcessed(int dst, ControlMessage message);

  void onBlockAcknowledgementReceived(int src, ControlMessage message);

  /** Called after createMeshPdu has handed the message's PDU to onMeshPduCreated. */
  void onMeshMessageProcessed(int dst, MeshMessage meshMessage);

  /** Called for each status message a node sends, after the network has taken in its state. */
  void onMeshMessageReceived(int src, MeshMessage meshMessage);

  void onMessageDecryptionFailed(String meshLayer, String errorMessage);
}
