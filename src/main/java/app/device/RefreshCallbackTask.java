/*
 * When run, copies the fragment's speed level into a local and cancels pending polls on the owner
 * activity, reached through the task.
 */
package app.device;

import app.device.settings.MaxSpeedFragment;

public class RefreshCallbackTask implements Runnable{

    public final MaxSpeedFragment fragment;
    public final ActivityRefreshTask task;

    public RefreshCallbackTask(ActivityRefreshTask task, MaxSpeedFragment fragment){
        this.task = task;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        int readSpeed = fragment.speedLevel;
        task.owner.activity.cancelPendingPolls();
    }
}
