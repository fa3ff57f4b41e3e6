/*
 * Restarts the update by passing the fragment's firmware field to startUpdate, reading that field
 * when the runnable runs.
 */
package app.device.settings;

public final class OuterRefreshRunnable implements Runnable {
   public final UpdateCallback outer;

   @Override
   public final void run() {
      FirmwareUpdateFragment fragment = this.outer.fragment;
      fragment.startUpdate(fragment.firmware);
   }

   public OuterRefreshRunnable(UpdateCallback outer) {
      this.outer = outer;
   }
}
