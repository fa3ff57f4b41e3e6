package app.device;

import com.cynorix.isd.uno_next.DeviceActivity;

import app.device.settings.MaxSpeedFragment;

public final class MaxSpeedRunnable implements Runnable {
    public final MaxSpeedHost.MaxSpeedController owner;

    @Override
    public final void run() {
        DeviceActivity activity;
        int stringRes;
        MaxSpeedHost.MaxSpeedController maxSpeedController = owner;
        MaxSpeedFragment fragment = new MaxSpeedFragment();
        activity = maxSpeedController.host.activity;
        fragment.device = activity.device;
        // stringRes is assigned but never read.
        stringRes = MaxSpeedFragment.DEFAULT_FLAG;
        fragment.r0(activity.F(), "MaxSpeedFragment");
        // The listener is set after r0, so the fragment must not call it during that call.
        fragment.listener = new MaxSpeedHost.MaxSpeedController.RefreshCallbackTask(maxSpeedController, fragment);
    }


    public MaxSpeedRunnable(MaxSpeedHost.MaxSpeedController bMaxSpeedController) {
        owner = bMaxSpeedController;
    }

}
