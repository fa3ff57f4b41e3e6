// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.transport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.nordicsemi.android.mesh.sensorutils.DeviceProperty;
import no.nordicsemi.android.mesh.sensorutils.MarshalledPropertyId;
import no.nordicsemi.android.mesh.sensorutils.MarshalledSensorData;

/**
 * Sensor Status (0x52): a run of marshalled sensor data. Each entry starts with a Format A header
 * (2 bytes little-endian: bit 0 = 0, bits 1-4 = value length - 1, bits 5-15 = property id) or a
 * Format B header (1 byte: bit 0 = 1, bits 1-7 = value length - 1, 0x7F for no value; then the
 * property id, 2 bytes), then the raw value.
 */
public class SensorStatus extends MeshMessage {
  public static final int OP_CODE = 0x52;
  private final List<MarshalledSensorData> marshalledSensorData = new ArrayList<>();

  public SensorStatus(int src, int dst, int ttl, byte[] parameters) {
    super(src, dst, ttl, parameters);
    int offset = 0;
    while (offset < parameters.length) {
      int format = parameters[offset] & 0x01;
      int length;
      int propertyId;
      int headerLength;
      if (format == 0) {
        int header = readUint16(parameters, offset);
        length = ((header >> 1) & 0x0F) + 1;
        propertyId = header >> 5;
        headerLength = 2;
      } else {
        int lengthField = (parameters[offset] & 0xFF) >> 1;
        length = lengthField == 0x7F ? 0 : lengthField + 1;
        propertyId = readUint16(parameters, offset + 1);
        headerLength = 3;
      }
      int start = offset + headerLength;
      if (start + length > parameters.length) {
        throw new IllegalArgumentException("Sensor data runs past the end of the message");
      }
      MarshalledPropertyId id = new MarshalledPropertyId(format, length, DeviceProperty.from(propertyId));
      marshalledSensorData.add(new MarshalledSensorData(id, Arrays.copyOfRange(parameters, start, start + length)));
      offset = start + length;
    }
  }

  @Override
  public int getOpCode() {
    return OP_CODE;
  }

  /** The address of the element that sent the status. */
  public int getSrcAddress() {
    return src;
  }

  public List<MarshalledSensorData> getMarshalledSensorData() {
    return marshalledSensorData;
  }
}
