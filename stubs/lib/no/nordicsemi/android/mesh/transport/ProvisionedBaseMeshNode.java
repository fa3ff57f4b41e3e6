// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.transport;

/**
 * What every provisioned node has: its device UUID, a name, its primary unicast address and the
 * sequence number of the messages it sends.
 */
public abstract class ProvisionedBaseMeshNode {
  protected final String uuid;
  protected String nodeName;
  protected int unicastAddress;
  protected int sequenceNumber;

  protected ProvisionedBaseMeshNode(String uuid, String nodeName, int unicastAddress) {
    this.uuid = uuid;
    this.nodeName = nodeName;
    this.unicastAddress = unicastAddress;
  }

  /** The device UUID as UUID.toString() writes it. */
  public String getUuid() {
    return uuid;
  }

  public String getNodeName() {
    return nodeName;
  }

  public void setNodeName(String nodeName) {
    this.nodeName = nodeName;
  }

  public int getUnicastAddress() {
    return unicastAddress;
  }

  public int getSequenceNumber() {
    return sequenceNumber;
  }

  /** Sequence numbers are 24 bits; higher bits are dropped. */
  public void setSequenceNumber(int sequenceNumber) {
    this.sequenceNumber = sequenceNumber & 0xFFFFFF;
  }
}
