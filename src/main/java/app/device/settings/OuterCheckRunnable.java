package app.device.settings;

public final class OuterCheckRunnable implements Runnable {
   public final UpdateTask outer;

   @Override
   public final void run() {
      FirmwareUpdateFragment fragment = this.outer.fragment;
      // Refreshes the status text only while the fragment is not being removed.
      if(!fragment.isRemoving()) {
         fragment.refreshStatusText();
      }

   }

   public OuterCheckRunnable(UpdateTask outer) {
      this.outer = outer;
   }
}
