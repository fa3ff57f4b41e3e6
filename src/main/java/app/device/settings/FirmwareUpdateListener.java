/*
 * Button handler that stores a new CommandPacket in the fragment's pendingCommand and builds it
 * with zeros. It then attaches IaqRawCallback and sends the packet through
 * DeviceActivity.instance, which it dereferences without a null check.
 */
package app.device.settings;

import android.content.DialogInterface;

import com.cynorix.isd.uno_next.DeviceActivity;

public final class FirmwareUpdateListener implements DialogInterface.OnClickListener {
   public final IaqLedFragment target;

   @Override
   public final void onClick(DialogInterface dialog, int which) {
     IaqLedFragment iaqLedFragment = this.target;
     iaqLedFragment.pendingCommand = new CommandPacket();
     iaqLedFragment.pendingCommand.buildPacket(0, 0, 0, 0);
     CommandPacket command = iaqLedFragment.pendingCommand;
     command.callback = new IaqRawCallback(iaqLedFragment);
     DeviceActivity.instance.sendRawRequest(command);
   }

   public FirmwareUpdateListener(IaqLedFragment target) {
      this.target = target;
   }
}
