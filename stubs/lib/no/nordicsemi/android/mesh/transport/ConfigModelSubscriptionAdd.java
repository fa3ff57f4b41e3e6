// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.transport;

import java.io.ByteArrayOutputStream;

/**
 * Config Model Subscription Add (0x801B): element address (2), group address (2), model id.
 */
public class ConfigModelSubscriptionAdd extends MeshMessage {
  public static final int OP_CODE = 0x801B;

  public ConfigModelSubscriptionAdd(int elementAddress, int subscriptionAddress, int modelIdentifier) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeUint16(out, elementAddress);
    writeUint16(out, subscriptionAddress);
    writeModelId(out, modelIdentifier);
    parameters = out.toByteArray();
  }

  @Override
  public int getOpCode() {
    return OP_CODE;
  }
}
