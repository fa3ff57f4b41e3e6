// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.transport;

/**
 * Config Composition Data Get (0x8008) for page 0.
 */
public class ConfigCompositionDataGet extends MeshMessage {
  public static final int OP_CODE = 0x8008;

  public ConfigCompositionDataGet() {
    parameters = new byte[] {0x00};
  }

  @Override
  public int getOpCode() {
    return OP_CODE;
  }
}
