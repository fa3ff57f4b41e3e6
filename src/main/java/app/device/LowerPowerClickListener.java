/*
 * Handles a choice in a low-power dialog. When the picked index matches the device variant, it
 * builds a three-byte command, sends it through the shared DeviceActivity instance and clears the
 * owner activity's pending low-power flag. Otherwise it only logs.
 */
package app.device;

import android.content.DialogInterface;
import android.util.Log;

import app.device.settings.CommandPacket;

import com.cynorix.isd.uno_next.DeviceActivity;

import java.util.Arrays;

public class LowerPowerClickListener implements DialogInterface.OnClickListener {

    public final EngineeringMenuCallback owner;

    public LowerPowerClickListener(EngineeringMenuCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Item 0 counts when isLiteHasFeature is true and item 1 when it is false; any other index
        // only logs.
        if( (owner.activity.device.isLiteHasFeature() &&
             which == 0) ||
                (!owner.activity.device.isLiteHasFeature() &&
                        which == 1)){
            Log.e(DeviceActivity.TAG, "Lower Power Did Send Command");
            byte[] packet = new byte[3];
            packet[0] = 0x27;
            packet[1] = (byte) 0x00;
            packet[2] = (byte) 0x05;
            final CommandPacket command = new CommandPacket();
            command.packet = packet;
            // When run, the callback only logs the reply bytes held by the command.
            command.callback = new Runnable() {
                @Override
                public void run() {
                    Log.e(DeviceActivity.TAG, "Data is Callback!" + Arrays.toString(command.reply));
                }
            };
            DeviceActivity.instance.sendRawRequest(command);
            owner.activity.lowPowerPending = false;
        }
        else
            Log.e(DeviceActivity.TAG,"Lower Power Did NOT Send Command");
    }
}
