/*
 * Shows the tail of the fragment's log text in its debug view, ending every line, including the
 * last, with a newline.
 */
package app.device.settings;

import app.util.StrBuilder;

public final class LogTailRunnable implements Runnable {
   public final FirmwareUpdateFragment target;

   @Override
   public final void run() {
      FirmwareUpdateFragment fragment = this.target;
      String[] lines = fragment.logText.split("\n");
      // With 25 lines, first is 5 and indices 5 to 24 are shown; with 3 lines, first is 0.
      int first = Math.max(0, lines.length - 20);
      String text = "";

      // Show only the last 20 lines of the log
      for(int index = first; index < lines.length; ++index) {
         text = StrBuilder.appendAndBuild(StrBuilder.begin(text), lines[index], "\n");
      }

      fragment.debugView.setText(text);
   }

   public LogTailRunnable(FirmwareUpdateFragment target) {
      this.target = target;
   }
}
