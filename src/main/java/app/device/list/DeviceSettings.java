/*
 * Plain public fields for one device's identity, model, state flags and level; it has no behaviour
 * of its own.
 */
package app.device.list;

public class DeviceSettings {
    public String firmwareName;
    public String serialNumber;
    public String address;
    public String deviceName;

    public short model;

    public boolean connected;
    public boolean enabled;
    public boolean locked;
    public boolean updating;

    public int level;
}
