/*
 * Shows a MaxSpeedFragment for the activity reached through owner.owner, with the activity's
 * device as the fragment's firmware. The fragment gets a RefreshCallbackTask, built from this
 * controller and the fragment, as its onConfirm.
 */
package app.device;

import com.cynorix.isd.uno_next.DeviceActivity;

import app.device.settings.MaxSpeedFragment;

public final class MaxSpeedRunnable implements Runnable {
    public final ActivityRefreshTask owner;

    @Override
    public final void run() {
        DeviceActivity activity;
        int stringRes;
        ActivityRefreshTask maxSpeedController = owner;
        MaxSpeedFragment fragment = new MaxSpeedFragment();
        activity = maxSpeedController.owner.activity;
        // The firmware field receives the whole device object, not a version value.
        fragment.firmware = activity.device;
        stringRes = MaxSpeedFragment.DEFAULT_FLAG;
        fragment.show(activity.getSupportFragmentManager(), "MaxSpeedFragment");
        // The listener is set after show, so the fragment must not call it during that call.
        fragment.onConfirm = new RefreshCallbackTask(maxSpeedController, fragment);
    }


    public MaxSpeedRunnable(ActivityRefreshTask bMaxSpeedController) {
        owner = bMaxSpeedController;
    }

}
