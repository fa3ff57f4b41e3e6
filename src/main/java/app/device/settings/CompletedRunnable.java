/*
 * Shows that a firmware update has finished: it sets the subtitle to the completed text, shows the
 * cancel button and clears the warning text. It touches views, so it must run on the main thread.
 */
package app.device.settings;

import android.view.View;

import com.cynorix.isd.uno_next.R;

public final class CompletedRunnable implements Runnable {
   public final FirmwareUpdateFragment target;

   @Override
   public final void run() {
      FirmwareUpdateFragment fragment = this.target;
      fragment.subtitleView.setText(R.string.eng_dfu_status_completed);
      fragment.cancelButton.setVisibility(View.VISIBLE);
      fragment.warningView.setText("");
   }

   public CompletedRunnable(FirmwareUpdateFragment target) {
      this.target = target;
   }
}
