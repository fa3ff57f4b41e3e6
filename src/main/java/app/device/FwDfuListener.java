/*
 * Receives mcumgr firmware-upgrade callbacks for FwDfuActivity. Progress goes to the activity's
 * progress bar on the UI thread, and each state name goes to the status text. Cancel, failure and
 * completion are passed on to the activity's progressListener. When the upgrade starts, the
 * progress dialog is shown if none exists yet. Progress can span two images, whose sizes the
 * activity holds in firstPartSize and secondPartSize.
 */
package app.device;

import android.util.Log;
import android.view.View;

import com.cynorix.isd.uno_next.FwDfuActivity;
import com.cynorix.isd.uno_next.R;
import io.runtime.mcumgr.dfu.FirmwareUpgradeCallback;
import io.runtime.mcumgr.dfu.FirmwareUpgradeController;
import io.runtime.mcumgr.dfu.FirmwareUpgradeManager;
import io.runtime.mcumgr.exception.McuMgrException;

public class FwDfuListener implements FirmwareUpgradeCallback {
  public final FwDfuActivity activity;

  @Override public void onUploadProgressChanged(int bytesSent, int imageSize, long timestamp) {
    Log.e(FwDfuActivity.LOG_TAG, "onUploadProgressChanged: " + bytesSent + "/" + imageSize);
    // View updates are posted with runOnUiThread instead of being made on the callback's own
    // thread.
    activity.runOnUiThread(() -> {
      // A callback can arrive while the activity is finishing; the UI is left untouched then.
      if (activity.isFinishing()) return;
      float totalBytesUploaded;
      // firstPartSize 0 means a single image, so the percentage uses imageSize alone; for example,
      // 512 of 2048 bytes gives 25. Multiplying by 100.0 makes the product a double, so large byte
      // counts cannot overflow int.
      if (activity.firstPartSize == 0) {
        totalBytesUploaded = (float) (bytesSent * 100.0 / imageSize);
      } else {
        // while the first part is uploading only its own bytes count, afterwards the first part is added
        totalBytesUploaded = (float) ((imageSize == activity.firstPartSize ? (double) bytesSent : bytesSent + activity.firstPartSize)
            * 100.0 / (activity.secondPartSize + activity.firstPartSize));
      }
      // The indeterminate loader is hidden and the bar switches to a 0..100 determinate mode.
      activity.loader.setVisibility(View.GONE);
      activity.progressBar.setVisibility(View.VISIBLE);
      activity.progressBar.setIndeterminate(false);
      activity.progressBar.setMax(100);
      // The cast truncates the percentage. For example, with parts of 1000 and 3000 bytes, 500
      // bytes into the first part gives 500*100/4000 = 12.5, shown as 12. 1500 bytes into the
      // second part gives (1500+1000)*100/4000 = 62.5, shown as 62.
      activity.progressBar.setProgress((int) totalBytesUploaded);
    });
  }

  @Override public void onUpgradeCanceled(FirmwareUpgradeManager.State state) {
    Log.e(FwDfuActivity.LOG_TAG, "onUpgradeCanceled");
    // A cancel is reported as an abort with an empty string argument.
    activity.progressListener.onDfuAborted("");
  }

  @Override public void onStateChanged(FirmwareUpgradeManager.State prevState, FirmwareUpgradeManager.State newState) {
    Log.e(FwDfuActivity.LOG_TAG, "onStateChanged to:" + newState.name());
    activity.statusText.setText(newState.name());
    // Completion is reported once, by onUpgradeCompleted (a DfuCompleteRunnable 30 s after RESET
    // reported it a second time, before a 40 s swap had ended).
  }

  @Override public void onUpgradeFailed(FirmwareUpgradeManager.State stateWhenFailed, McuMgrException error) {
    Log.e(FwDfuActivity.LOG_TAG, "onUpgradeFailed:" + error.getMessage(), error);
    // Only the exception message carries detail; the other arguments are an empty string and
    // zeros.
    activity.progressListener.onError("", 0, 0, error.getMessage());
    // d.e.c.s.a.g_2.c0(0): an obfuscated call that matches no served library; the error dialog
    // above already reports the failure.
  }

    @Override
    public void onUpgradeCompleted() {
        Log.e(FwDfuActivity.LOG_TAG, "onUpgradeCompleted");
        activity.progressListener.onDfuCompleted("");
    }

    @Override
    public void onUpgradeStarted(FirmwareUpgradeController updateController) {
        Log.e(FwDfuActivity.LOG_TAG, "onUpgradeStarted");
        // Returns before creating any dialog if the activity is already finishing.
        if (activity.isFinishing()) return;
        // The dialog is created only when none exists, so a repeated start reuses it.
        if (activity.dialog == null) {
            activity.showProgressDialog();
        }

        activity.statusText.setText(R.string.eng_dfu_status_starting);

    }

  public FwDfuListener(FwDfuActivity bFwDfuActivity) {
    activity = bFwDfuActivity;
  }
}
