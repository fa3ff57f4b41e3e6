/*
 * Forwards mcumgr upgrade events to the fragment. Upload progress becomes a percentage posted to
 * the fragment's handler. Cancel and failure call failUpdate. Completion schedules ConnectRunnable
 * at 6 s and VersionCheckRunnable at 8 s. When the fragment has recorded two image sizes,
 * per-image progress is combined into one percentage across both images.
 */
package app.device.settings;

import android.util.Log;

import io.runtime.mcumgr.dfu.FirmwareUpgradeCallback;
import io.runtime.mcumgr.dfu.FirmwareUpgradeController;
import io.runtime.mcumgr.dfu.FirmwareUpgradeManager;
import io.runtime.mcumgr.exception.McuMgrException;

public class UploadStateListener implements FirmwareUpgradeCallback {
    public final FirmwareUpdateFragment fragment;

    public UploadStateListener(FirmwareUpdateFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onUploadProgressChanged(int sent, int total, long timestamp) {
        Log.e("FirmwareUpdateFragment", "onUploadProgressChanged: " + sent + "/" + total);
        fragment.handler.post(new Runnable() {
            public void run() {
                if (fragment.isRemoving()) {
                    return;
                }

                // With a single image, the percentage is sent over total; for example, 512 of 2048
                // gives 25.
                float progress = 0;
                if (fragment.firstPartSize == 0) {
                    progress = (float) (sent * 100.0 / total);
                } else {
                    // two images: report progress over their combined size
                    int fullPart = fragment.firstPartSize + fragment.secondPartSize;
                    // An upload whose total equals the first image's size counts as the first
                    // image. Anything else counts as the second image, placed after the first.
                    // With sizes 300000 and 100000, 150000 sent of the first gives 37, and 50000
                    // sent of the second gives 87.
                    if (total == fragment.firstPartSize) {
                        progress = (float) (sent * 100.0 / fullPart);
                    } else {
                        progress = (float) ((fragment.firstPartSize + sent) * 100.0 / fullPart);
                    }
                }
                fragment.setProgress((int) progress);
            }
        });


    }

    @Override
    public void onUpgradeCanceled(FirmwareUpgradeManager.State state) {
        Log.e("FirmwareUpdateFragment", "onUpgradeCanceled");
        // Calls failUpdate on the callback's own thread, not through the handler.
        fragment.failUpdate();
    }

    @Override
    public void onStateChanged(FirmwareUpgradeManager.State prevState, FirmwareUpgradeManager.State newState) {
        Log.e("FirmwareUpdateFragment", "onStateChanged to:" + newState.name());

        if (newState.name().equalsIgnoreCase("RESET")) {
            // The version is checked once, after onUpgradeCompleted (a second check from here
            // started the next update twice).
            Log.i("FirmwareUpdateFragment", "device reset, waiting for the upgrade to complete");
        }
    }

    @Override
    public void onUpgradeFailed(FirmwareUpgradeManager.State state, McuMgrException error) {
        Log.e("FirmwareUpdateFragment", "onUpgradeFailed:" + error.getMessage(), error);

        fragment.failUpdate();
    }

    @Override
    public void onUpgradeCompleted() {
        Log.e("FirmwareUpdateFragment", "onUpgradeCompleted");


        // The version check runs 2 s after the connect step.
        fragment.handler.postDelayed(new ConnectRunnable(this), 6000);

        fragment.handler.postDelayed(new VersionCheckRunnable(this), 8000);
    }

    @Override
    public void onUpgradeStarted(FirmwareUpgradeController imageData) {
        Log.e("FirmwareUpdateFragment", "onUpgradeStarted");
        // Skips the subtitle refresh once the fragment is being removed.
        if (fragment.isRemoving()) {
            return;
        }

        fragment.refreshStatusText();
    }
}
