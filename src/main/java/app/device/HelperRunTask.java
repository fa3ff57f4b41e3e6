/*
 * Wraps the static updateViewForState call so it can be posted, passing the fragment held from
 * construction.
 */
package app.device;

/**
 * Redraws the bind screen for its current state; posted to the UI thread whenever the activity
 * changes the state of the bind fragment.
 */
public class HelperRunTask implements Runnable {
    public final BindFragment fragment;

    public HelperRunTask(BindFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        BindFragment.updateViewForState(fragment);
    }
}
