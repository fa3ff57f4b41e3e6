/*
 * Handles the reply to a raw filter command. It parses the reply bytes into the shared device
 * object and then hands control to an optional follow-up.
 */
package app.device;

import android.util.Log;

import app.device.settings.CommandPacket;

import com.cynorix.isd.uno_next.DeviceActivity;

import java.util.Arrays;

/**
 * The reply callback of a raw command sent by DeviceActivity.sendPacketWithCallback (the ERV
 * filter command 0x1F): it takes the filter state from the reply held by the packet into the
 * device, so the follow-up (the filter dialog) shows it, and runs the follow-up on the UI thread.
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
        // Parsing comes before the follow-up, so the follow-up reads the updated filter state from
        // activity.device.
        activity.device.parseFilterEnable(packet.reply);
        // With a null follow-up, only the device state is updated. Otherwise the follow-up runs
        // through runOnUiThread and may touch views.
        if (next != null) {
            activity.runOnUiThread(next);
        }
    }
}
