/*
 * Holds fan state for one slot of a SensorDevice. parseFlags keeps only the top four bits of a
 * 16-bit flag word as speedMode, and setMaxSpeedLevel only logs the request.
 */
package app.ble.scan;

import android.util.Log;

public class FanController {
    public String tag = FanController.class.toString();
    public SensorDevice device;
    public int slot;

    public int speedLevel;
    public byte speedMode;

    public void setMaxSpeedLevel(final int level) {
        Log.d(tag, device.serialNumber + " set Max Speed Level=" + level);
    }

    public FanController(SensorDevice _device, int _slot) {
        device = _device;
        slot = _slot;
    }

    public void parseFlags(short flags) {
        int speedReady = flags & 0x01;
        int pmNotReady = flags & 0x02;
        int is220v1Fan = flags & 0x04;
        int is220v2Fan = flags & 0x08;
        int isOffLine = flags & 0x10;
        int stickerSn = flags & 0x20;
        // Bits 12 to 15 become speedMode, always 0 to 15 even for a negative short: 0xA003 gives
        // 0xA000 >> 12 = 10.
        speedMode = (byte) ((flags & 0xF000) >> 12);


    }
}
