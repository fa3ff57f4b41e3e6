// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.transport;

/**
 * Config Model Publication Status (0x8019): status (1), element address (2), the publication as
 * PublicationSettings lays it out (7), model id.
 */
public class ConfigModelPublicationStatus extends ConfigStatusMessage {
  public static final int OP_CODE = 0x8019;
  private final int elementAddress;
  private final PublicationSettings publicationSettings;
  private final int modelIdentifier;

  public ConfigModelPublicationStatus(int src, int dst, int ttl, byte[] parameters) {
    super(src, dst, ttl, parameters);
    statusCode = parameters[0] & 0xFF;
    elementAddress = readUint16(parameters, 1);
    publicationSettings = PublicationSettings.read(parameters, 3);
    modelIdentifier = readModelId(parameters, 10);
  }

  @Override
  public int getOpCode() {
    return OP_CODE;
  }

  public int getElementAddress() {
    return elementAddress;
  }

  public int getPublicationResolution() {
    return publicationSettings.getPublicationResolution();
  }

  public PublicationSettings getPublicationSettings() {
    return publicationSettings;
  }

  public int getModelIdentifier() {
    return modelIdentifier;
  }
}
