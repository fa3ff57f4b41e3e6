// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.transport;

/**
 * Config Node Reset Status (0x804A), without parameters: the node has left the network.
 */
public class ConfigNodeResetStatus extends ConfigStatusMessage {
  public static final int OP_CODE = 0x804A;

  public ConfigNodeResetStatus(int src, int dst, int ttl, byte[] parameters) {
    super(src, dst, ttl, parameters);
  }

  @Override
  public int getOpCode() {
    return OP_CODE;
  }
}
