package app.device;

import android.util.Log;

import app.device.settings.CommandPacket;

import com.cynorix.isd.uno_next.DeviceActivity;

import java.util.Arrays;

/**
 * The reply callback of a raw command sent by DeviceActivity.sendPacketWithCallback: it logs the
 * reply held by the packet and runs the follow-up on the UI thread.
 */
public class DeviceUpdateRunnable implements Runnable {
    public final DeviceActivity activity;
    public final CommandPacket packet;
    public final Runnable next;

    public DeviceUpdateRunnable(DeviceActivity activity, CommandPacket packet, Runnable next) {
        this.activity = activity;
        this.packet = packet;
        this.next = next;
    }

    @Override
    public void run() {
        Log.d(DeviceActivity.TAG, "raw command reply: " + Arrays.toString(packet.reply));
        if (next != null) {
            activity.runOnUiThread(next);
        }
    }
}
