/*
 * Carries calibration values, with no logic, between the engineering screens, the service and
 * device state.
 */
package app.device.list;

/**
 * Plain holder for sensor calibration values; it has no behavior. A device keeps the values read
 * back from it (offsets, deltas, coefficients), the engineering screens fill a new one with a
 * calibration command, and a calibration response carries co2, tempRaw and tempDelta.
 */
public class CalibrationData {
    // Command sent from the engineering screens
    public int command;
    /**
     * In the shown code, value carries the typed O3 or TVOC number for commands 13 and 9. The
     * PM2.5 target goes in pmTarget for command 8.
     */
    public int type;
    public int value;
    public short co2Target;
    public short tempTarget;
    public int pmTarget;
    public short humidityValue;
    public short coValue;

    // Calibration response
    public short co2;
    public short tempRaw;
    public short tempDelta;

    // Values read back from the device
    public int co2Offset;
    public int temperatureOffset;
    public int deltaTemperature;
    public int co2Asc;
    public int pmCoefficient;
    public int tvocBaseline;
    public short tvocCoefficient;
    public short hchoCoefficient;
    public short coDelta;
    public short humidityDelta;
    public short o3Delta;
}
