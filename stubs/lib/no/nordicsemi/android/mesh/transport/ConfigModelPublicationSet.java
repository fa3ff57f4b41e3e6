// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.transport;

import java.io.ByteArrayOutputStream;

/**
 * Config Model Publication Set (0x03): element address (2), the publication as
 * PublicationSettings lays it out (7), model id. The retransmit interval is given in
 * milliseconds and sent as 50 ms steps (interval / 50 - 1, within 0..31).
 */
public class ConfigModelPublicationSet extends MeshMessage {
  public static final int OP_CODE = 0x03;
  private final PublicationSettings publicationSettings;

  public ConfigModelPublicationSet(int elementAddress, int publishAddress, int appKeyIndex,
      boolean credentialFlag, int publishTtl, int publicationSteps, int publicationResolution,
      int retransmitCount, int retransmitIntervalMillis, int modelIdentifier) {
    int intervalSteps = Math.max(0, Math.min(31, retransmitIntervalMillis / 50 - 1));
    publicationSettings = new PublicationSettings(publishAddress, appKeyIndex, credentialFlag,
        publishTtl, publicationSteps, publicationResolution, retransmitCount, intervalSteps);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeUint16(out, elementAddress);
    publicationSettings.write(out);
    writeModelId(out, modelIdentifier);
    parameters = out.toByteArray();
  }

  @Override
  public int getOpCode() {
    return OP_CODE;
  }

  public PublicationSettings getPublicationSettings() {
    return publicationSettings;
  }
}
