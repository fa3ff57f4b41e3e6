/*
 * Sends the device info command through the fragment reached via outer.task.fragment.
 */
package app.device.settings;

public final class OuterTaskRunnable implements Runnable {
   public final UpdateStep outer;

   @Override
   public final void run() {
      this.outer.task.fragment.sendDeviceInfoCommand();
   }

   public OuterTaskRunnable(UpdateStep outer) {
      this.outer = outer;
   }
}
