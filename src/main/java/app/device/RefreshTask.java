/*
 * Base for the settings switch listeners, which share the settings fragment they act on.
 */
package app.device;

import android.widget.CompoundButton;

/**
 * The settings screen's control-mode switch listener. It keeps its fragment, so the tasks it
 * schedules after a toggle (ResumeRunnable, HideConnectingRunnable) reach the screen through it.
 */
public abstract class RefreshTask implements CompoundButton.OnCheckedChangeListener {
    /**
     * Fixed at construction, so every task created from one listener updates the same fragment.
     */
    public final SettingsFragment controller;

    public RefreshTask(SettingsFragment controller) {
        this.controller = controller;
    }
}
