package app.device.settings;

import android.content.DialogInterface;

/**
 * OK handler that only runs onConfirm; the packet is sent by the button listener set in
 * MaxSpeedFragment.onResume.
 */
public final class MaxSpeedOkListener implements DialogInterface.OnClickListener {
    public final MaxSpeedFragment fragment;

    public MaxSpeedOkListener(MaxSpeedFragment maxSpeedFragment) {
        fragment = maxSpeedFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int index) {
        Runnable runnable = fragment.onConfirm;
        if(runnable!=null)runnable.run();

    }
}
