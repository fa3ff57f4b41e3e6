/*
 * Shows a one-button alert dialog whose title and message are read from CommonUtils.dialogTitle
 * and CommonUtils.dialogMessage at run time, so they must be set before this runnable is posted.
 * Confirming and cancelling the dialog both run the optional callback and then close the dialog.
 */
package app.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.cynorix.isd.uno_next.R;

public class ConfirmDialogRunnable implements Runnable {
    public final Activity activity;
    public final Runnable callback;

    public ConfirmDialogRunnable(Activity activity, Runnable callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void run() {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);

        dlgAlert.setTitle(CommonUtils.dialogTitle);
        dlgAlert.setMessage(CommonUtils.dialogMessage);
        // The callback runs before dismiss; with a null callback the button only closes the
        // dialog.
        dlgAlert.setPositiveButton(CommonUtils.getStringRes(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.run();
                }
                dialog.dismiss();
            }
        });
        // Cancelling, for example with Back, also runs the callback, so the caller gets the same
        // continuation either way.
        dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.run();
                }
                dialog.cancel();
            }
        });

        // If show() throws, the error is only logged and the callback never runs, since it is
        // reached only through the dialog listeners.
        try {
            dlgAlert.show();
        } catch (Exception e) {
            String TAG = "Common";
            Log.e(TAG, "MSG Box can't display");
        }
    }
}
