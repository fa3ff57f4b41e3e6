// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh;

/**
 * The phone's own identity in the network: a name, a UUID and the unicast address it sends from.
 * Every provisioner here may allocate the whole unicast range, 0x0001 to 0x7FFF.
 */
public class Provisioner {
  private final String provisionerName;
  private final String provisionerUuid;
  private final int provisionerAddress;

  Provisioner(String provisionerName, String provisionerUuid, int provisionerAddress) {
    this.provisionerName = provisionerName;
    this.provisionerUuid = provisionerUuid;
    this.provisionerAddress = provisionerAddress;
  }

  public String getProvisionerName() {
    return provisionerName;
  }

  public String getProvisionerUuid() {
    return provisionerUuid;
  }

  /**
   * This is never null in this stub, unlike the library, where a provisioner without a unicast
   * address returns null.
   */
  public Integer getProvisionerAddress() {
    return provisionerAddress;
  }
}
