// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.transport;

import java.io.ByteArrayOutputStream;

import no.nordicsemi.android.mesh.ApplicationKey;
import no.nordicsemi.android.mesh.sensorutils.DeviceProperty;

/**
 * Sensor Get (0x8231), sent with an application key: property id (2), or no parameters for all
 * properties.
 */
public class SensorGet extends MeshMessage {
  public static final int OP_CODE = 0x8231;
  private final ApplicationKey appKey;

  public SensorGet(ApplicationKey appKey, DeviceProperty property) {
    this.appKey = appKey;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (property != null) {
      writeUint16(out, property.getPropertyId());
    }
    parameters = out.toByteArray();
  }

  @Override
  public int getOpCode() {
    return OP_CODE;
  }

  public ApplicationKey getAppKey() {
    return appKey;
  }
}
