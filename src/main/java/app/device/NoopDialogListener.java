/*
 * A dialog button listener that does nothing and ignores the activity passed to its constructor.
 * Closing the dialog is left to AlertDialog's default dismiss on a button press.
 */
package app.device;

import android.content.DialogInterface;

import com.cynorix.isd.uno_next.DeviceActivity;

public class NoopDialogListener implements DialogInterface.OnClickListener {

  public NoopDialogListener(DeviceActivity bDeviceActivity) {
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
  }
}
