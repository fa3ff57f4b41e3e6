/*
 * A UI task that turns the control-mode switch back on.
 */
package app.device;

/**
 * Enables the settings screen's control-mode switch once its initial state has been set, so that
 * setting it from code is not taken as a toggle by the user.
 */
public final class EnableButtonTask implements Runnable {
    public final SettingsFragment fragment;

    public EnableButtonTask(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // The switch may not exist yet, for example before the fragment's view is created, so a
        // null switch is skipped.
        if (fragment.controlModeSwitch != null) {
            fragment.controlModeSwitch.setEnabled(true);
        }
    }
}
