// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.sensorutils;

/**
 * One value of a Sensor Status: its marshalled property id and the raw value bytes.
 */
public class MarshalledSensorData {
  private final MarshalledPropertyId marshalledPropertyId;
  private final byte[] rawValues;

  public MarshalledSensorData(MarshalledPropertyId marshalledPropertyId, byte[] rawValues) {
    this.marshalledPropertyId = marshalledPropertyId;
    this.rawValues = rawValues;
  }

  public MarshalledPropertyId getMarshalledPropertyId() {
    return marshalledPropertyId;
  }

  public byte[] getRawValues() {
    return rawValues;
  }
}
