package app.device.settings;

import android.view.View;

/**
 * Speed button handler that sets the fragment's level to 2 and refreshes the toggle state and
 * preview image to match.
 */
public final class SpeedTwoListener implements View.OnClickListener {
    public final MaxSpeedFragment fragment;

    public SpeedTwoListener(MaxSpeedFragment maxSpeedFragment) {
        fragment = maxSpeedFragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.speedLevel = 2;
        fragment.refreshSpeedSelection();
    }
}
