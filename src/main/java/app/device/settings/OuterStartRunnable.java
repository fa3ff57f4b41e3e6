/*
 * Calls the static verifyVersion on the fragment reached through the step's task.
 */
package app.device.settings;

public final class OuterStartRunnable implements Runnable {
   public final UpdateStep outer;

   @Override
   public final void run() {
      FirmwareUpdateFragment.verifyVersion(this.outer.task.fragment);
   }

   public OuterStartRunnable(UpdateStep outer) {
      this.outer = outer;
   }
}
