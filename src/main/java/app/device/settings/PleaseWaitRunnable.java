/*
 * Sets the subtitle to the please-wait text followed by the counts from CountLabelFormatter for
 * the device and firmware, then logs that more firmware remains.
 */
package app.device.settings;

import app.device.CommonUtils;

import com.cynorix.isd.uno_next.R;

public final class PleaseWaitRunnable implements Runnable {
   public final FirmwareUpdateFragment target;

   @Override
   public final void run() {
      FirmwareUpdateFragment fragment = this.target;
      fragment.subtitleView.setText(CommonUtils.getStringRes(R.string.please_wait) + CountLabelFormatter.INSTANCE.formatCounts(fragment.deviceInfo, fragment.firmware));
      fragment.appendLog("There are More firmware ware need to Update");
   }

   public PleaseWaitRunnable(FirmwareUpdateFragment target) {
      this.target = target;
   }
}
