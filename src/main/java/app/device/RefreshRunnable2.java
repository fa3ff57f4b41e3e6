package app.device;

public final class RefreshRunnable2 implements Runnable {
    public final RefreshTask task;

    public RefreshRunnable2(RefreshTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.controller.hideConnecting();
    }
}
