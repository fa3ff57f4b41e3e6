/*
 * Holds one raw device request: the bytes to send, the reply bytes received for it, and an
 * optional callback that runs once the reply is ready.
 */
package app.device.settings;

public class CommandPacket {

    public byte flag = 0;
    public byte[] packet;
    public byte[] reply;

    public Runnable callback;

    /**
     * Does nothing when no callback was set.
     */
    public void invokeCallback(){
        if (this.callback != null) {
            this.callback.run();
        }
    }

    /**
     * Builds a fixed 10-byte packet with byte 0 set to '#' and byte 1 left at 0, then cmd, arg1,
     * arg2 and arg3 at two bytes each, low byte first. Only the low 16 bits of each value are
     * kept, so cmd 0x0123 becomes bytes 0x23, 0x01.
     */
    public void buildPacket(int cmd, int arg1, int arg2, int arg3) {
        this.packet = new byte[]{'#',0,0,0,0,0,0,0,0,0};
        this.packet[2] = (byte) (cmd & 0xFF);
        this.packet[3] = (byte) ((cmd & 0xFF00) >> 8);
        this.packet[4] = (byte) (arg1 & 0xFF);
        this.packet[5] = (byte) ((arg1 & 0xFF00) >> 8);
        this.packet[6] = (byte) (arg2 & 0xFF);
        this.packet[7] = (byte) ((arg2 & 0xFF00) >> 8);
        this.packet[8] = (byte) (arg3 & 0xFF);
        this.packet[9] = (byte) ((arg3 & 0xFF00) >> 8);
    }
}
