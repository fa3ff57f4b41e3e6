/*
 * Worker thread type that keeps the firmware update fragment it downloads for.
 */
package app.device.settings;

/**
 * Downloads the selected firmware's binary for the update screen.
 */
public abstract class UpdateCallback extends Thread {
    public final FirmwareUpdateFragment fragment;

    public UpdateCallback(FirmwareUpdateFragment fragment) {
        this.fragment = fragment;
    }
}
