// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.transport;

/**
 * Config Node Reset (0x8049), without parameters: asks the node to leave the network.
 */
public class ConfigNodeReset extends MeshMessage {
  public static final int OP_CODE = 0x8049;

  public ConfigNodeReset() {
  }

  @Override
  public int getOpCode() {
    return OP_CODE;
  }
}
