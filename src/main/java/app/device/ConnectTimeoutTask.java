/*
 * Runnable for a failed server connection: it logs an error, then shows a confirmation dialog
 * titled with the app name.
 */
package app.device;

import android.util.Log;

import com.cynorix.isd.uno_next.R;

public final class ConnectTimeoutTask implements Runnable {
    public final AppController owner;

    public ConnectTimeoutTask(AppController appController) {
        this.owner = appController;
    }

    @Override
    public final void run() {
        AppController appController = this.owner;
        Log.e(AppController.TAG, "Set Block time out");
        // The dialog's action is a ShowParentRunnable for the same controller, and the final false
        // is passed straight to showConfirmDialog.
        CommonUtils.showConfirmDialog(appController.getActivity(), appController.getString(R.string.app_name), appController.getString(R.string.fail_to_connect_to_server), new ShowParentRunnable(appController), false);
    }
}
