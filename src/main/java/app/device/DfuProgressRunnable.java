/*
 * Refreshes the firmware-update progress dialog from DeviceActivity's DFU fields while holding the
 * activity's lock, the same lock DeviceClickListener takes when it tears an update down. When no
 * update is in progress, it dismisses the dialog and clears every view reference. Otherwise it
 * shows a spinner until dfuUri is set, then a written/total byte counter and a scaled progress
 * bar.
 */
package app.device;

import android.view.View;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;

public class DfuProgressRunnable implements Runnable {

    public final DeviceActivity activity;

    public DfuProgressRunnable(DeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        synchronized (activity) {
            // Once progressDialog is null, further runs do nothing.
            if (activity.progressDialog != null)
                if (!activity.dfuInProgress) {
                    activity.progressDialog.dismiss();
                    activity.progressDialog = null;
                    activity.progressBar = null;
                    activity.progressLoader = null;
                    activity.progressMsg = null;
                    activity.progressCancelButton = null;
                } else {
                    if (activity.dfuUri == null) {
                        activity.progressLoader.setVisibility(View.VISIBLE);
                        activity.progressBar.setVisibility(View.GONE);
                        activity.progressMsg.setText(activity.getText(R.string.dfu_status_initializing));
                    } else {
                        activity.progressLoader.setVisibility(View.GONE);
                        activity.progressBar.setVisibility(View.VISIBLE);
                        activity.progressMsg.setText(activity.dfuWritten + "/" + activity.dfuFileSize);
                        // Worked example: a 3,000,000,000-byte file gives 3,000,000,000 /
                        // 2,147,483,647 = 1, which is raised to s = 2, so max becomes
                        // 1,500,000,000 and the written count is halved the same way; files within
                        // int range keep s = 1.
                        long s = 1;
                        // Scale values down so they fit into the progress bar's int range
                        if (activity.dfuFileSize > Integer.MAX_VALUE) {
                            s = (int) (activity.dfuFileSize / Integer.MAX_VALUE);
                            if (s <= 1) {
                                s = 2;
                            }
                        }
                        activity.progressBar.setMax((int) (activity.dfuFileSize / s));
                        activity.progressBar.setProgress((int) (activity.dfuWritten / s));
                    }
                }
        }
    }
}
