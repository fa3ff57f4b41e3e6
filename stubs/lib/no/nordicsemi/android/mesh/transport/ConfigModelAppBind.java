// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.transport;

import java.io.ByteArrayOutputStream;

/**
 * Config Model App Bind (0x803D): element address (2), AppKeyIndex (2), model id.
 */
public class ConfigModelAppBind extends MeshMessage {
  public static final int OP_CODE = 0x803D;

  public ConfigModelAppBind(int elementAddress, int modelIdentifier, int appKeyIndex) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeUint16(out, elementAddress);
    writeUint16(out, appKeyIndex);
    writeModelId(out, modelIdentifier);
    parameters = out.toByteArray();
  }

  @Override
  public int getOpCode() {
    return OP_CODE;
  }
}
