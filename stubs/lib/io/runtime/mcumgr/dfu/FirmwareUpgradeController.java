// Stand-in for the mcumgr library (io.runtime.mcumgr), written from the app's calls; the real
// library is served by no registry here.
package io.runtime.mcumgr.dfu;

/**
 * Handle on a running firmware upgrade, given to {@link FirmwareUpgradeCallback#onUpgradeStarted}.
 */
public interface FirmwareUpgradeController {
    /** Stops the upgrade; the callback then gets onUpgradeCanceled. */
    void cancel();

    boolean isInProgress();
}
