package app.device;

/**
 * Releases the schedule controller's service when run.
 */
public final class ServiceReleaseRunnable implements Runnable {
    public final ScheduleFragment fragment;

    public ServiceReleaseRunnable(ScheduleFragment fragment) {
        this.fragment = fragment;
    }

    public final void run() {
        fragment.controller.service.release();
    }
}
