/*
 * Task bound to a DfuStep that, when run, makes the step's owning fragment check for a timeout.
 */
package app.device.settings;

public final class DfuStepNextRunnable implements Runnable {

    public final FirmwareUpdateFragment.DfuStep step;

    public DfuStepNextRunnable(FirmwareUpdateFragment.DfuStep step) {
        this.step = step;
    }

    @Override
    public final void run() {
        this.step.fragment.checkTimeout();
    }
}
