/*
 * Task bound to a DfuStep that polls the device by making the step's fragment send its device info
 * command.
 */
package app.device.settings;

public final class DfuStepPollRunnable implements Runnable {

    public final FirmwareUpdateFragment.DfuStep step;

    public DfuStepPollRunnable(FirmwareUpdateFragment.DfuStep step) {
        this.step = step;
    }

    @Override
    public final void run() {
        step.fragment.sendDeviceInfoCommand();
    }
}
