/*
 * Builds a FirmwareUpdateFragment, gives it the settings fragment's device, and shows it through
 * the host activity's fragment manager.
 */
package app.device;

import app.device.settings.FirmwareUpdateFragment;

/**
 * Opens the online firmware update dialog for the settings screen's device.
 */
public class FirmwareUpdateShowTask implements Runnable {
    public final SettingsFragment fragment;

    public FirmwareUpdateShowTask(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        FirmwareUpdateFragment updateFragment = new FirmwareUpdateFragment();
        updateFragment.deviceInfo = fragment.device;
        // The dialog's own button is the way out; it shows once the update has ended.
        updateFragment.setCancelable(false);
        // getActivity() returns null when the settings fragment is detached, so this must run
        // while it is attached or it throws NullPointerException.
        updateFragment.show(fragment.getActivity().getSupportFragmentManager(), "FirmwareUpdateFragment");
    }
}
