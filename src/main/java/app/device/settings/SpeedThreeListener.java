package app.device.settings;

import android.view.View;

/**
 * Speed button handler that sets the fragment's level to 3 and refreshes the toggle state and
 * preview image to match.
 */
public final class SpeedThreeListener implements View.OnClickListener {
    public final MaxSpeedFragment fragment;

    public SpeedThreeListener(MaxSpeedFragment maxSpeedFragment) {
        fragment = maxSpeedFragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.speedLevel = 3;
        fragment.refreshSpeedSelection();
    }
}
