package app.device;

/**
 * Calls the owner's onDelayedStart when run.
 */
public final class DelayedStartRunnable implements Runnable {
    public final ScheduleFragment.Listener fragment;

    public DelayedStartRunnable(ScheduleFragment.Listener fragment) {
        this.fragment = fragment;
    }

    public final void run() {
        fragment.owner.onDelayedStart();
    }
}
