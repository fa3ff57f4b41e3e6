/*
 * DFU progress listener base that keeps the firmware update fragment it reports to.
 */
package app.device.settings;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;

/**
 * Listens to the Nordic DFU service while the update screen runs a main firmware update.
 */
public class UpdateTask extends DfuProgressListenerAdapter {
    /**
     * Gives the callbacks access to the screen they update.
     */
    public final FirmwareUpdateFragment fragment;

    public UpdateTask(FirmwareUpdateFragment fragment) {
        this.fragment = fragment;
    }
}
