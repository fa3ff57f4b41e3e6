/*
 * Can be posted from a worker thread or timer; it holds only the fragment.
 */
package app.device;

/**
 * Refreshes the ERV control screen's timer display from any thread: the update itself runs on
 * the UI thread through HideParentRunnable.
 */
public final class ErvViewUpdater implements Runnable {
    public final AppController fragment;

    public ErvViewUpdater(AppController fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // A fragment with no activity has nothing to post to, so the update is dropped.
        if (fragment.activity != null) {
            fragment.activity.runOnUiThread(new HideParentRunnable(this));
        }
    }
}
