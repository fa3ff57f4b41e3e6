/*
 * Appends "countdown waiting..." and a count to the fragment's log. The count is fixed at
 * construction, so each countdown step needs its own instance.
 */
package app.device.settings;

public final class CountdownRunnable implements Runnable {
   public final FirmwareUpdateFragment target;
   public final int count;

   @Override
   public final void run() {
      FirmwareUpdateFragment fragment = this.target;
      int remaining = this.count;

      fragment.appendLog("countdown waiting..." + remaining);
   }

   public CountdownRunnable(FirmwareUpdateFragment target, int count) {
      this.target = target;
      this.count = count;
   }
}
