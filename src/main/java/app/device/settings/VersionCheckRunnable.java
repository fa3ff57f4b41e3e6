/*
 * Task that runs the fragment's static version verification and then, in that order, sends another
 * device info command.
 */
package app.device.settings;

public final class VersionCheckRunnable implements Runnable {

    public final UploadStateListener holder;

    public VersionCheckRunnable(UploadStateListener firmwareUpdateFragment) {
        holder = firmwareUpdateFragment;
    }

    @Override
    public final void run() {
        FirmwareUpdateFragment.verifyVersion(holder.fragment);
        holder.fragment.sendDeviceInfoCommand();
    }
}
