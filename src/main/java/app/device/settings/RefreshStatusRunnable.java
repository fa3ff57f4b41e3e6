/*
 * A posted task that refreshes the fragment's status subtitle. It is skipped once the fragment is
 * being removed.
 */
package app.device.settings;

public final class RefreshStatusRunnable implements Runnable {
    public final FirmwareUpdateFragment owner;

    @Override
    public final void run() {
        FirmwareUpdateFragment owner = this.owner;
        if (!owner.isRemoving()) {
            (owner).refreshStatusText();
        }
    }

    public RefreshStatusRunnable(FirmwareUpdateFragment owner) {
        this.owner = owner;
    }
}
