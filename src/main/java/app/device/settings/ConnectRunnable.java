/*
 * Posted task that, when run, makes the holder's firmware-update fragment send its device info
 * command.
 */
package app.device.settings;

public final class ConnectRunnable implements Runnable {

    public final UploadStateListener holder;

    public ConnectRunnable(UploadStateListener firmwareUpdateFragment) {
        holder = firmwareUpdateFragment;
    }

    @Override
    public final void run() {
        holder.fragment.sendDeviceInfoCommand();
    }
}
