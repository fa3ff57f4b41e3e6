// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.transport;

import java.util.Arrays;

/**
 * A Generic User/Admin/Manufacturer Property Status (0x4E, 0x4A, 0x46): property id (2),
 * access (1), then the property value.
 */
public class GenericPropertyStatus extends MeshMessage {
  private final int opCode;
  private final int propertyId;
  private final byte[] propertyValue;

  public GenericPropertyStatus(int src, int dst, int ttl, int opCode, byte[] parameters) {
    super(src, dst, ttl, parameters);
    this.opCode = opCode;
    propertyId = readUint16(parameters, 0);
    propertyValue = parameters.length > 3 ? Arrays.copyOfRange(parameters, 3, parameters.length) : new byte[0];
  }

  @Override
  public int getOpCode() {
    return opCode;
  }

  public int getPropertyId() {
    return propertyId;
  }

  public byte[] getPropertyValue() {
    return propertyValue;
  }
}
