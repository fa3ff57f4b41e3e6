/*
 * Makes the controller's dialogView visible. If the view is still null, running this does nothing.
 */
package app.device;

import android.view.View;

public class ShowViewRunnable implements Runnable {
  public final ScreenController owner;

  @Override
  public void run() {
    if (owner.dialogView != null) owner.dialogView.setVisibility(View.VISIBLE);
  }

  public ShowViewRunnable(ScreenController bScreenController) {
    owner = bScreenController;
  }
}
