/*
 * When run, calls onDelayedStart on the owner of the given ErvThresholdFragment.Listener.
 */
package app.device;

public final class DelayedStartRunnable implements Runnable {
    public final ErvThresholdFragment.Listener fragment;

    public DelayedStartRunnable(ErvThresholdFragment.Listener fragment) {
        this.fragment = fragment;
    }

    public final void run() {
        fragment.owner.onDelayedStart();
    }
}
