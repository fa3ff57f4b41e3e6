// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.provisionerstates;

import java.util.UUID;

/**
 * A device being provisioned: its UUID, the capabilities it reported and the unicast address it
 * is given.
 */
public class UnprovisionedMeshNode {
  private final UUID deviceUuid;
  private String nodeName = "Mesh Node";
  private ProvisioningCapabilities provisioningCapabilities;
  private int unicastAddress;

  public UnprovisionedMeshNode(UUID deviceUuid) {
    this.deviceUuid = deviceUuid;
  }

  public UUID getDeviceUuid() {
    return deviceUuid;
  }

  public String getNodeName() {
    return nodeName;
  }

  public void setNodeName(String nodeName) {
    this.nodeName = nodeName;
  }

  /** Null until the device has answered the invite. */
  public ProvisioningCapabilities getProvisioningCapabilities() {
    return provisioningCapabilities;
  }

  public void setProvisioningCapabilities(ProvisioningCapabilities provisioningCapabilities) {
    this.provisioningCapabilities = provisioningCapabilities;
  }

  public int getUnicastAddress() {
    return unicastAddress;
  }

  public void setUnicastAddress(int unicastAddress) {
    this.unicastAddress = unicastAddress;
  }
}
