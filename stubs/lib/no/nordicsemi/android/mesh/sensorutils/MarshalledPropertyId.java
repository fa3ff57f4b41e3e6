// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.sensorutils;

/**
 * The header of one marshalled sensor value: format (0 = A, 1 = B), value length and property.
 */
public class MarshalledPropertyId {
  private final int format;
  private final int length;
  private final DeviceProperty propertyId;

  public MarshalledPropertyId(int format, int length, DeviceProperty propertyId) {
    this.format = format;
    this.length = length;
    this.propertyId = propertyId;
  }

  public int getFormat() {
    return format;
  }

  public int getLength() {
    return length;
  }

  public DeviceProperty getPropertyId() {
    return propertyId;
  }
}
