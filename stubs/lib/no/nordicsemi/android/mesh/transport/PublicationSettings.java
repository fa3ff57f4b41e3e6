// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.transport;

import java.io.ByteArrayOutputStream;

/**
 * A model's publication: address, app key, TTL, period (steps and resolution) and retransmission,
 * as Config Model Publication Set and Status carry them.
 */
public class PublicationSettings {
  private final int publishAddress;
  private final int appKeyIndex;
  private final boolean credentialFlag;
  private final int publishTtl;
  private final int publicationSteps;
  private final int publicationResolution;
  private final int publishRetransmitCount;
  private final int publishRetransmitIntervalSteps;

  public PublicationSettings(int publishAddress, int appKeyIndex, boolean credentialFlag, int publishTtl,
      int publicationSteps, int publicationResolution, int publishRetransmitCount,
      int publishRetransmitIntervalSteps) {
    this.publishAddress = publishAddress;
    this.appKeyIndex = appKeyIndex;
    this.credentialFlag = credentialFlag;
    this.publishTtl = publishTtl;
    this.publicationSteps = publicationSteps;
    this.publicationResolution = publicationResolution;
    this.publishRetransmitCount = publishRetransmitCount;
    this.publishRetransmitIntervalSteps = publishRetransmitIntervalSteps;
  }

  public int getPublishAddress() {
    return publishAddress;
  }

  public int getAppKeyIndex() {
    return appKeyIndex;
  }

  public boolean getCredentialFlag() {
    return credentialFlag;
  }

  public int getPublishTtl() {
    return publishTtl;
  }

  public int getPublicationSteps() {
    return publicationSteps;
  }

  /** 0 = 100 ms, 1 = 1 s, 2 = 10 s, 3 = 10 min steps. */
  public int getPublicationResolution() {
    return publicationResolution;
  }

  public int getPublishRetransmitCount() {
    return publishRetransmitCount;
  }

  public int getPublishRetransmitIntervalSteps() {
    return publishRetransmitIntervalSteps;
  }

  /**
   * Publish address (2), app key index | credential flag << 12 (2), TTL (1),
   * steps | resolution << 6 (1), count | interval steps << 3 (1), little-endian.
   */
  void write(ByteArrayOutputStream out) {
    int keyAndFlag = (appKeyIndex & 0xFFF) | (credentialFlag ? 0x1000 : 0);
    MeshMessage.writeUint16(out, publishAddress);
    MeshMessage.writeUint16(out, keyAndFlag);
    out.write(publishTtl & 0xFF);
    out.write((publicationSteps & 0x3F) | ((publicationResolution & 0x3) << 6));
    out.write((publishRetransmitCount & 0x7) | ((publishRetransmitIntervalSteps & 0x1F) << 3));
  }

  /** Reads the seven bytes that write gives, starting at offset. */
  static PublicationSettings read(byte[] data, int offset) {
    int keyAndFlag = MeshMessage.readUint16(data, offset + 2);
    int period = data[offset + 5] & 0xFF;
    int retransmit = data[offset + 6] & 0xFF;
    return new PublicationSettings(MeshMessage.readUint16(data, offset), keyAndFlag & 0xFFF,
        (keyAndFlag & 0x1000) != 0, data[offset + 4] & 0xFF, period & 0x3F, period >> 6,
        retransmit & 0x7, retransmit >> 3);
  }
}
