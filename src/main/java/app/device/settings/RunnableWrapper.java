/*
 * Runs the wrapped runnable when it is non-null; with null, run does nothing.
 */
package app.device.settings;

public final class RunnableWrapper implements Runnable {
   public final Runnable wrapped;

   @Override
   public final void run() {
      Runnable task = this.wrapped;
      int noneCode = FirmwareUpdateFragment.NONE_CODE;
      if(task != null) {
         task.run();
      }

   }

   public RunnableWrapper(Runnable wrapped) {
      this.wrapped = wrapped;
   }
}
