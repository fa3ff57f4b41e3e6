// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.transport;

/**
 * Config Model Subscription Status (0x801F): status (1), element address (2), address (2),
 * model id.
 */
public class ConfigModelSubscriptionStatus extends ConfigStatusMessage {
  public static final int OP_CODE = 0x801F;
  private final int elementAddress;
  private final int subscriptionAddress;
  private final int modelIdentifier;

  public ConfigModelSubscriptionStatus(int src, int dst, int ttl, byte[] parameters) {
    super(src, dst, ttl, parameters);
    statusCode = parameters[0] & 0xFF;
    elementAddress = readUint16(parameters, 1);
    subscriptionAddress = readUint16(parameters, 3);
    modelIdentifier = readModelId(parameters, 5);
  }

  @Override
  public int getOpCode() {
    return OP_CODE;
  }

  public int getElementAddress() {
    return elementAddress;
  }

  public int getSubscriptionAddress() {
    return subscriptionAddress;
  }

  public int getModelIdentifier() {
    return modelIdentifier;
  }
}
