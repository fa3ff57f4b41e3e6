/*
 * Dialog button handler that runs the fragment's onSaved callback. The field is read at click
 * time, and a null value means nothing happens.
 */
package app.device.settings;

import android.content.DialogInterface;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {
   public final IaqLedFragment target;

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      Runnable onSaved = this.target.onSaved;
      if(onSaved != null) {
         onSaved.run();
      }

   }

   public DialogConfirmListener(IaqLedFragment target) {
      this.target = target;
   }
}
