// Stand-in for the mcumgr library (io.runtime.mcumgr), written from the app's calls; the real
// library is served by no registry here.
package io.runtime.mcumgr.dfu;

import io.runtime.mcumgr.exception.McuMgrException;

/**
 * Events of a firmware upgrade, all given on the main thread.
 */
public interface FirmwareUpgradeCallback {
    void onUpgradeStarted(FirmwareUpgradeController controller);

    void onStateChanged(FirmwareUpgradeManager.State prevState, FirmwareUpgradeManager.State newState);

    void onUpgradeCompleted();

    void onUpgradeFailed(FirmwareUpgradeManager.State state, McuMgrException error);

    void onUpgradeCanceled(FirmwareUpgradeManager.State state);

    /** Bytes of the current image sent so far, of imageSize. */
    void onUploadProgressChanged(int bytesSent, int imageSize, long timestamp);
}
