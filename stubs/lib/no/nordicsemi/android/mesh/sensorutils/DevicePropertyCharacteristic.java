// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.sensorutils;

/**
 * The raw value of a device property. toString gives a value of up to 4 bytes as an unsigned
 * little-endian number, longer values as hex.
 */
public class DevicePropertyCharacteristic {
  private final DeviceProperty property;
  private final byte[] value;

  public DevicePropertyCharacteristic(DeviceProperty property, byte[] value) {
    this.property = property;
    this.value = value;
  }

  public DeviceProperty getDeviceProperty() {
    return property;
  }

  public byte[] getValue() {
    return value;
  }

  @Override
  public String toString() {
    if (value.length > 0 && value.length <= 4) {
      long number = 0;
      for (int i = value.length - 1; i >= 0; i--) {
        number = (number << 8) | (value[i] & 0xFF);
      }
      return Long.toString(number);
    }
    StringBuilder hex = new StringBuilder("0x");
    for (byte b : value) {
      hex.append(String.format("%02X", b));
    }
    return hex.toString();
  }
}
