/*
 * Checks that buildPacket writes its arguments after a '#' byte, with each number stored as two
 * bytes, low byte first.
 */
package app.device.settings;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandPacketTest {

    @Test
    public void buildPacketWritesHashFrameWithLittleEndianArguments() {
        CommandPacket packet = new CommandPacket();
        packet.buildPacket(0x1234, 600, 0, 0x10021);
        // 600 is 0x0258, written as 0x58 0x02; 0x10021 keeps only its low 16 bits, written as 0x21
        // 0x00.
        assertArrayEquals(new byte[]{'#', 0, 0x34, 0x12, 0x58, 0x02, 0, 0, 0x21, 0x00}, packet.packet);
    }
}
