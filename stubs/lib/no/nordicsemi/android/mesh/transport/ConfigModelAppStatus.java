// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.transport;

/**
 * Config Model App Status (0x803E): status (1), element address (2), AppKeyIndex (2), model id.
 */
public class ConfigModelAppStatus extends ConfigStatusMessage {
  public static final int OP_CODE = 0x803E;
  private final int elementAddress;
  private final int appKeyIndex;
  private final int modelIdentifier;

  public ConfigModelAppStatus(int src, int dst, int ttl, byte[] parameters) {
    super(src, dst, ttl, parameters);
    statusCode = parameters[0] & 0xFF;
    elementAddress = readUint16(parameters, 1);
    appKeyIndex = readUint16(parameters, 3) & 0xFFF;
    modelIdentifier = readModelId(parameters, 5);
  }

  @Override
  public int getOpCode() {
    return OP_CODE;
  }

  public int getElementAddress() {
    return elementAddress;
  }

  public int getAppKeyIndex() {
    return appKeyIndex;
  }

  public int getModelIdentifier() {
    return modelIdentifier;
  }
}
