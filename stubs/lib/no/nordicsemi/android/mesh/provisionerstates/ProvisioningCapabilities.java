// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.provisionerstates;

/**
 * The parameters of a Provisioning Capabilities PDU; only the first, the number of elements, is
 * kept.
 */
public class ProvisioningCapabilities {
  private final int numberOfElements;

  public ProvisioningCapabilities(byte[] parameters) {
    if (parameters.length < 1 || (parameters[0] & 0xFF) == 0) {
      throw new IllegalArgumentException("Capabilities without elements");
    }
    numberOfElements = parameters[0] & 0xFF;
  }

  public int getNumberOfElements() {
    return numberOfElements;
  }
}
