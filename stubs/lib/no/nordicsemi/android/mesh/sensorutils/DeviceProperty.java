// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.sensorutils;

import java.util.Arrays;

/**
 * A mesh device property id (16 bits), with helpers to name it and to read its value.
 */
public final class DeviceProperty {
  private final int propertyId;

  private DeviceProperty(int propertyId) {
    this.propertyId = propertyId;
  }

  /**
   * Any id, masked to 16 bits, makes a new instance, equal to others by id, whereas the library's
   * DeviceProperty is an enum of defined properties.
   */
  public static DeviceProperty from(int propertyId) {
    return new DeviceProperty(propertyId & 0xFFFF);
  }

  public int getPropertyId() {
    return propertyId;
  }

  /** Hex name of the property, e.g. "Property 0x004D"; this stand-in has no name table. */
  public static String getPropertyName(DeviceProperty property) {
    return String.format("Property 0x%04X", property.getPropertyId());
  }

  /**
   * The value at data[offset..offset+length). Throws IllegalArgumentException when the length
   * runs past the end of data.
   */
  public static DevicePropertyCharacteristic getCharacteristic(DeviceProperty property, byte[] data, int offset, int length) {
    if (offset < 0 || length < 0 || offset + length > data.length) {
      throw new IllegalArgumentException("Characteristic length " + length + " exceeds the remaining " + (data.length - offset) + " bytes");
    }
    return new DevicePropertyCharacteristic(property, Arrays.copyOfRange(data, offset, offset + length));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DeviceProperty && ((DeviceProperty) o).propertyId == propertyId;
  }

  @Override
  public int hashCode() {
    return propertyId;
  }
}
